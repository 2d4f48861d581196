/*
 * Holds recording settings in nullable package fields, and each public getter substitutes a fixed
 * default when a field is unset. getFrameOverlay builds an overlay once, from the resource id or
 * else the asset name, and caches it. createRecorder builds the overflow strategy and then hands
 * this config to a new Recording.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.Reference;
import java.util.Locale;

class ImmutableRecordingConfig {

    private static final OverflowStrategy DEFAULT_OVERFLOW_STRATEGY = OverflowStrategy.LATEST;

    String recordingId;
    Rect cropRect;
    Integer frameRate;
    Integer playbackFrameRate;
    Boolean playbackFrameRateSet;
    /**
     * The default strategy is used only when the reference itself is null; a set reference
     * supplies the value through get().
     */
    Reference<OverflowStrategy> overflowStrategyRef;
    Integer maxFrames;
    Integer lastFrameDelay;
    Double peakLocation;
    Integer lastFrameOverlayRes;
    String lastFrameOverlayAsset;
    FrameOverlay lastFrameOverlay;
    volatile Boolean cachedEnabled;

    @Keep
    @NonNull
    public String getRecordingId() {
        // Unset ids read as an empty string, never null.
        return recordingId == null ? "" : recordingId;
    }

    @Nullable
    Rect getRegion() {
        return cropRect;
    }

    @Keep
    public int getFrameRate() {
        return frameRate == null ? 10 : frameRate;
    }

    @Keep
    public int getPlaybackFrameRate() {
        return playbackFrameRate == null ? 12 : playbackFrameRate;
    }

    @Keep
    public int getLastFrameDelay() {
        return lastFrameDelay == null ? 1000 : lastFrameDelay;
    }

    @Keep
    public double getPeakLocation() {
        return peakLocation == null ? 0.7 : peakLocation;
    }

    @Keep
    @NonNull
    public OverflowStrategy getOverflowStrategy() {
        return overflowStrategyRef == null ? DEFAULT_OVERFLOW_STRATEGY : overflowStrategyRef.get();
    }

    @Keep
    public int getMaxFrames() {
        return maxFrames == null ? 50 : maxFrames;
    }

    @Keep
    public int getLastFrameOverlay() {
        // 0 stands for no resource, as in the serialized recording.
        return lastFrameOverlayRes == null ? 0 : lastFrameOverlayRes;
    }

    @Keep
    @Nullable
    public String getLastFrameOverlayAsset() {
        return lastFrameOverlayAsset;
    }

    @Nullable
    FrameOverlay getFrameOverlay() {
        // The resource id takes precedence when both are set. If neither is set, null is cached,
        // so the check below runs again on every call.
        if (lastFrameOverlay != null) return lastFrameOverlay;
        FrameOverlay frameOverlay = null;
        if (lastFrameOverlayRes != null) {
            frameOverlay = new BitmapFrameOverlay(lastFrameOverlayRes);
        } else if (lastFrameOverlayAsset != null) {
            frameOverlay = new AssetFrameOverlay(lastFrameOverlayAsset);
        }
        this.lastFrameOverlay = frameOverlay;
        return this.lastFrameOverlay;
    }

    @Override
    public String toString() {
        // Prints the getters' values, so defaults appear in place of unset fields, and printing
        // may build and cache the frame overlay.
        return String.format(Locale.ENGLISH,
                "RecordingConfig(id=\"%s\", maxFrames=%d, lastFrameDelay=%dms, frameRate=%dfps, " +
                        "playbackFrameRate=%dfps, overflowStrategy=\"%s\", %s)",
                getRecordingId(),
                getMaxFrames(),
                getLastFrameDelay(),
                getFrameRate(),
                getPlaybackFrameRate(),
                getOverflowStrategy(),
                getFrameOverlay() == null ?
                        "lastFrameOverlay=null" :
                        getFrameOverlay().toString());
    }

    /**
     * Stays null until createRecorder runs.
     */
    BaseOverflowStrategy overflowStrategy;

    Recording createRecorder(Context context) {
        // Built before the Recording is constructed, so it is in place when this config is handed
        // over.
        overflowStrategy = BaseOverflowStrategy.create(context, getOverflowStrategy());
        return new Recording(this);
    }

}
