package co.garlador.garlador;

public interface RequestHandler {
    /**
     * A shared handler that returns null for every request and response.
     */
    RequestHandler NONE = new RequestHandler() {
        @Override
        public HttpRequest handle(Request oldRequest, HttpResponse response) {
            return null;
        }
    };

    HttpRequest handle(Request request, HttpResponse response);
}
