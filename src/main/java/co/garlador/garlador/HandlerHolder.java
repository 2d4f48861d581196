package co.garlador.garlador;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Fields in an interface are static and final, so the reference is shared, and it is changed by
 * setting its value.
 */
interface HandlerHolder {

    /* Shared handler reference, empty until one is set. */
    AtomicReference<Handler> mainHandler = new AtomicReference<>(null);
}
