package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * Kept so that code reaching the public fields by name still finds them after shrinking.
 */
@Keep
public final class PreviewFrame {
    // The absolute path to the image on the device.
    @NonNull
    public final String path;
    // The delay in milliseconds before showing the next frame in the preview sequence.
    public final long delayMs;

    PreviewFrame(@NonNull String path, long delayMs) {
        this.path = path;
        this.delayMs = delayMs;
    }
}
