package co.garlador.garlador;

import android.content.Context;
import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.Reference;
import java.util.Locale;

/**
 * Holds recording settings where null fields mean defaults. The getters apply those defaults: 10
 * fps capture, 12 fps playback, 1000 ms last-frame delay, peak at 0.7, 50 frames and the LATEST
 * overflow strategy.
 */
class ImmutableRecordingConfig {

    private static final OverflowStrategy DEFAULT_OVERFLOW_STRATEGY = OverflowStrategy.LATEST;

    String recordingId;
    Rect region;
    Integer frameRate;
    Integer playbackFrameRate;
    Reference<OverflowStrategy> overflowStrategyRef;
    Integer maxFrames;
    Integer lastFrameDelay;
    Double peakLocation;
    Integer lastFrameOverlay;
    String lastFrameOverlayAsset;
    FrameOverlay frameOverlay;
    volatile Boolean cachedEnabled;

    @Keep
    @NonNull
    public String getRecordingId() {
        return recordingId == null ? "" : recordingId;
    }

    @Nullable
    Rect getRegion() {
        return region;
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
        // Returns the default only when there is no reference. A reference that has been cleared
        // yields null.
        return overflowStrategyRef == null ? DEFAULT_OVERFLOW_STRATEGY : overflowStrategyRef.get();
    }

    @Keep
    public int getMaxFrames() {
        return maxFrames == null ? 50 : maxFrames;
    }

    @Keep
    public int getLastFrameOverlay() {
        // Unboxing a null lastFrameOverlay here throws NullPointerException.
        return lastFrameOverlay;
    }

    @Keep
    @Nullable
    public String getLastFrameOverlayAsset() {
        return lastFrameOverlayAsset;
    }

    /**
     * Built lazily and cached. A drawable resource takes precedence over an asset name, and with
     * neither set the result is null and is rebuilt on each call.
     */
    @Nullable
    FrameOverlay getFrameOverlay() {
        if (frameOverlay != null) return frameOverlay;
        FrameOverlay frameOverlay = null;
        if (lastFrameOverlay != null) {
            frameOverlay = new BitmapFrameOverlay(lastFrameOverlay);
        } else if (lastFrameOverlayAsset != null) {
            frameOverlay = new AssetFrameOverlay(lastFrameOverlayAsset);
        }
        this.frameOverlay = frameOverlay;
        return this.frameOverlay;
    }

    @Override
    public String toString() {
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

    private BaseOverflowStrategy baseStrategy;

    Recording createRecorder(Context context) {
        // Stores the strategy built for this config before the recording is created from it.
        baseStrategy = BaseOverflowStrategy.create(context, getOverflowStrategy());
        return new Recording(this);
    }

}
