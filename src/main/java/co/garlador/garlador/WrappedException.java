package co.garlador.garlador;

/**
 * Carries an exception thrown by the host app's code out of the SDK.
 */
class WrappedException extends RuntimeException {
    WrappedException(Throwable cause) {
        // The host app's exception stays reachable through getCause().
        super(cause);
    }
}
