/*
 * Maps a request and its OkHttp Response to another Request; the shared NONE instance always
 * answers null.
 */
package co.garlador.garlador;

import okhttp3.Request;
import okhttp3.Response;

public interface RequestHandler {
    RequestHandler NONE = new RequestHandler() {
        @Override
        public Request handle(Request oldRequest, Response response) {
            return null;
        }
    };

    Request handle(Request request, Response response);
}
