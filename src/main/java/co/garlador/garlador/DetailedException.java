package co.garlador.garlador;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A failure with a code naming where it happened (for example "encode-h264") and details that go
 * with it into the report.
 */
class DetailedException extends Exception {
    private final String code;
    private final Map<String, Object> details = new LinkedHashMap<>();

    DetailedException(@NonNull String code, @NonNull String message) {
        this(code, message, null);
    }

    DetailedException(@NonNull String code, @NonNull String message, @Nullable Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    void addDetail(@NonNull String key, @Nullable Object value) {
        details.put(key, value);
    }

    @Override
    public String getMessage() {
        String message = code + ": " + super.getMessage();
        return details.isEmpty() ? message : message + " " + details;
    }

    /**
     * Reports this failure, with its code and details, to the SDK's log.
     */
    void report() {
        Logger.reportError(this);
    }
}
