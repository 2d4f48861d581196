package co.garlador.garlador;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request, with the headers set on it so far, and its response to the SDK's debug log.
 */
class LoggingInterceptor implements Interceptor {

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        long startNanos = System.nanoTime();
        log("--> %s %s\n%s", request.method(), request.url(), request.headers());
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            log("<-- HTTP FAILED %s %s: %s", request.method(), request.url(), e.getMessage());
            throw e;
        }
        log("<-- %d %s %s (%d ms)", response.code(), request.method(), request.url(),
                (System.nanoTime() - startNanos) / 1000000);
        return response;
    }

    void log(String format, Object... args) {
        Logger.debug(format, args);
    }
}
