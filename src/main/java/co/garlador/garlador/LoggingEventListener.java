package co.garlador.garlador;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.EventListener;

/**
 * Logs the start, end and failure of each call through the given {@link LoggingInterceptor}.
 */
class LoggingEventListener extends EventListener {
    private final LoggingInterceptor logger;
    private long startNanos;

    LoggingEventListener(@NonNull LoggingInterceptor logger) {
        this.logger = logger;
    }

    @Override
    public void callStart(Call call) {
        startNanos = System.nanoTime();
        logger.log("callStart %s %s", call.request().method(), call.request().url());
    }

    @Override
    public void callEnd(Call call) {
        logger.log("callEnd %s (%d ms)", call.request().url(), (System.nanoTime() - startNanos) / 1000000);
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        logger.log("callFailed %s (%d ms): %s", call.request().url(),
                (System.nanoTime() - startNanos) / 1000000, ioe.getMessage());
    }
}
