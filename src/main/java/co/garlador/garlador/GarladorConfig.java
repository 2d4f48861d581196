package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Object that contains Garlador global config options.
 */
public final class GarladorConfig {

    /**
     * All fields may stay null; each getter returns null when the option was never set.
     */
    private String wrapperName;
    private String wrapperVersion;
    private BaseEventListener baseEventListener;

    /**
     * Instantiate a GarladorConfig.
     */
    @Keep
    public GarladorConfig() {
    }

    /**
     * This should only be specified if the SDK is started from a non-native wrapper.
     *
     * @param wrapperName    name of the wrapper.
     * @param wrapperVersion specifies which version of the wrapper was used.
     */
    @Keep
    public GarladorConfig wrapper(@NonNull String wrapperName, @NonNull String wrapperVersion) {
        // Both values are set together, so either both are present or neither was given.
        this.wrapperName = wrapperName;
        this.wrapperVersion = wrapperVersion;
        return this;
    }

    /**
     * Specify an event listener.
     *
     * @param eventListener sets what actions will be run when events happen.
     */
    @Keep
    public GarladorConfig eventListener(@NonNull EventListener eventListener) {
        // Setting an event listener replaces any base event listener set earlier, since both write
        // one field; the last call wins.
        this.baseEventListener = eventListener;
        return this;
    }

    /**
     * Specify a base event listener.
     *
     * @param baseEventListener sets what actions will be run when events happen.
     */
    @Keep
    public GarladorConfig baseEventListener(@NonNull BaseEventListener baseEventListener) {
        this.baseEventListener = baseEventListener;
        return this;
    }

    @Nullable
    String getWrapperName() {
        return wrapperName;
    }

    @Nullable
    String getWrapperVersion() {
        return wrapperVersion;
    }

    @Nullable
    BaseEventListener getBaseEventListener() {
        return baseEventListener;
    }
}
