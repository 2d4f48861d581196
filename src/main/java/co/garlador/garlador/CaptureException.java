package co.garlador.garlador;

/**
 * Thrown when a capturer cannot prepare a capture yet; the capture is tried again later.
 */
class CaptureException extends Exception {
    CaptureException(String message) {
        super(message);
    }
}
