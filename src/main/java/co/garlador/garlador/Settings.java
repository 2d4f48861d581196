package co.garlador.garlador;

import androidx.annotation.Nullable;

/**
 * Settings shared by the SDK's components: the listener that share results are reported to.
 */
class Settings {
    @Nullable
    private volatile BaseEventListener baseEventListener;

    @Nullable
    BaseEventListener getBaseEventListener() {
        return baseEventListener;
    }

    void setBaseEventListener(@Nullable BaseEventListener baseEventListener) {
        this.baseEventListener = baseEventListener;
    }
}
