package co.garlador.garlador;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sets a fixed list of headers on every request.
 */
class HeaderInterceptor implements Interceptor {
    private final Map<String, String> headers;

    private HeaderInterceptor(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        return chain.proceed(builder.build());
    }

    static class Builder {
        private final Map<String, String> headers = new LinkedHashMap<>();

        Builder addHeader(@NonNull String name, @NonNull String value) {
            headers.put(name, value);
            return this;
        }

        HeaderInterceptor build() {
            return new HeaderInterceptor(new LinkedHashMap<>(headers));
        }
    }
}
