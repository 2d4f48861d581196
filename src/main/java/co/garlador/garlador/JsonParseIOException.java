/*
 * Checked IOException subtype that carries only a message; being final, it cannot be subclassed.
 */
package co.garlador.garlador;

import java.io.IOException;

public final class JsonParseIOException extends IOException {
    private static final long serialVersionUID = 1L;

    public JsonParseIOException(final String message) {
        super(message);
    }
}
