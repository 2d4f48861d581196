/*
 * Unchecked JSON error, a JsonParseException subtype, built from a message, a cause, or both.
 */
package co.garlador.garlador;

import com.google.gson.JsonParseException;

public final class ValueException extends JsonParseException {
    private static final long serialVersionUID = 1;

    public ValueException(String message) {
        super(message);
    }

    public ValueException(String message, Throwable cause) {
        super(message, cause);
    }

    public ValueException(Throwable cause) {
        super(cause);
    }

}
