package co.garlador.garlador;

import androidx.annotation.Keep;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Base of the callbacks the host app passes to the SDK.
 */
@Keep
public interface BaseCallback {
    /**
     * Name of the thread that delivers the latest requested callback, set before its work is
     * posted.
     */
    AtomicReference<String> threadName = new AtomicReference<>();
}
