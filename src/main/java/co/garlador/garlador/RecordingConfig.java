package co.garlador.garlador;

import android.graphics.Rect;

import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.SoftReference;

/**
 * Builder used by callers; each setter mutates this instance and returns it so calls can be
 * chained.
 */
public final class RecordingConfig extends ImmutableRecordingConfig {
    @NonNull
    ImmutableRecordingConfig merge(@Nullable RecordingConfig other) {
        ImmutableRecordingConfig merged = new ImmutableRecordingConfig();
        if (other == null) {
            merged.cropRect = cropRect;
            merged.frameRate = frameRate;
            merged.playbackFrameRate = playbackFrameRate;
            merged.lastFrameDelay = lastFrameDelay;
            merged.lastFrameOverlayRes = lastFrameOverlayRes;
            merged.lastFrameOverlayAsset = lastFrameOverlayAsset;
            merged.maxFrames = maxFrames;
            // The soft reference itself is shared, not the strategy, so clearing it affects both
            // configs.
            merged.overflowStrategyRef = overflowStrategyRef;
            merged.peakLocation = peakLocation;
            merged.recordingId = recordingId;
        } else {
            merged.cropRect = other.cropRect != null ? other.cropRect : cropRect;
            merged.frameRate = other.frameRate != null ? other.frameRate : frameRate;
            merged.playbackFrameRate = other.playbackFrameRate != null
                ? other.playbackFrameRate
                : playbackFrameRate;
            merged.lastFrameDelay = other.lastFrameDelay != null ? other.lastFrameDelay : lastFrameDelay;
            merged.lastFrameOverlayRes = other.lastFrameOverlayRes != null
                ? other.lastFrameOverlayRes
                : lastFrameOverlayRes;
            merged.lastFrameOverlayAsset = other.lastFrameOverlayAsset != null
                ? other.lastFrameOverlayAsset
                : lastFrameOverlayAsset;
            merged.maxFrames = other.maxFrames != null ? other.maxFrames : maxFrames;
            merged.overflowStrategyRef = other.overflowStrategyRef != null
                ? other.overflowStrategyRef : overflowStrategyRef;
            merged.peakLocation = other.peakLocation != null ? other.peakLocation : peakLocation;
            merged.recordingId = other.recordingId != null ? other.recordingId : recordingId;
        }
        return merged;
    }

    /**
     * Sets the id of the recording. <code>null</code> is stored as the empty string.
     *
     * @param recordingId The id of the recording
     * @return The recording configuration
     */
    @Keep
    public RecordingConfig id(@Nullable String recordingId) {
        // An id is never stored as null, so merge always sees it as set once this is called.
        this.recordingId = recordingId != null ? recordingId : "";
        return this;
    }

    @Keep
    public RecordingConfig lastFrameDelay(@IntRange(from = 0) int lastFrameDelay) {
        // Negative delays are raised to 0 rather than rejected.
        if (lastFrameDelay < 0) {
            Logger.warn("Attempted to set last frame delay less than 0, setting to 0");
            lastFrameDelay = 0;
        }
        this.lastFrameDelay = lastFrameDelay;
        return this;
    }

    @Keep
    public RecordingConfig maxFrames(@IntRange(from = 2) int maxFrames) {
        // Anything below 2 becomes 2, so at least two frames are kept.
        if (maxFrames < 2) {
            Logger.warn("Attempted to set max frames to less than 2, setting to 2");
            this.maxFrames = 2;
        } else {
            this.maxFrames = maxFrames;
        }
        return this;
    }

    @Keep
    public RecordingConfig playbackFrameRate(@IntRange(from = 1) int playbackFrameRate) {
        // Marks the rate as explicit before the range check, so even a clamped value stops
        // frameRate from deriving it later.
        playbackFrameRateSet = true;
        // Values below 1 are raised to 1, e.g. 0 or -5 both become 1.
        if (playbackFrameRate < 1) {
            Logger.warn("Attempted to set playback frame rate less than 1, setting to 1");
            this.playbackFrameRate = 1;
        } else {
            this.playbackFrameRate = playbackFrameRate;
        }
        return this;
    }

    @Keep
    public RecordingConfig peakLocation(@FloatRange(from = 0, to = 1) double peakLocation) {
        // Clamps into [0, 1]: -0.3 becomes 0 and 1.5 becomes 1.
        if (peakLocation < 0) {
            Logger.warn("Attempted to set peak location to less than 0, setting to 0");
            this.peakLocation = 0d;
        } else if (peakLocation > 1) {
            Logger.warn("Attempted to set peak location to more than 1, setting to 1");
            this.peakLocation = 1d;
        } else {
            this.peakLocation = peakLocation;
        }
        return this;
    }

    /**
     * Set the frame rate to record the game at. Values below 1 are raised to 1. Unless a playback
     * frame rate was set explicitly, the playback frame rate is derived from this value.
     *
     * @param frameRate The frame rate, in Hz.
     * @return The recording configuration
     */
    @Keep
    public RecordingConfig frameRate(int frameRate) {
        if (frameRate < 1) {
            Logger.warn("Attempted to set frame rate less than 1, setting to 1");
            this.frameRate = 1;
        } else {
            this.frameRate = frameRate;
        }
        // Must run after frameRate is stored, since the derived playback rate reads it.
        updatePlaybackFrameRate();
        return this;
    }

    /**
     * Set a cropping rectangle to only capture a region of the screen.
     *
     * @param rect The rect to crop the screen to.
     * @return The recording configuration
     */
    RecordingConfig setCropRect(@Nullable Rect rect) {
        this.cropRect = rect;
        return this;
    }

    /**
     * Set the overflow strategy to use when the buffer is full.
     *
     * <b>Note:</b> The strategy is held in memory through a soft reference only, so it is not
     * stored to disk and may be cleared. Set it again if it has become <code>null</code>.
     *
     * @param overflowStrategy The strategy to use when buffer overflows
     * @return The recording configuration
     */
    @Keep
    public RecordingConfig overflowStrategy(OverflowStrategy overflowStrategy) {
        // Only a soft reference is held, so the strategy may be cleared under memory pressure.
        this.overflowStrategyRef = new SoftReference<>(
            overflowStrategy
        );
        return this;
    }

    /**
     * Sets the base overflow strategy. For internal use.
     *
     * @param overflowStrategy The strategy to use when buffer overflows
     * @return The recording configuration
     */
    RecordingConfig setOverflowStrategy(BaseOverflowStrategy overflowStrategy) {
        this.overflowStrategy = overflowStrategy;
        return this;
    }

    /**
     * Set the asset to load the overlay drawn over the last frame from.
     *
     * @param lastFrameOverlayAsset The asset to load the image from.
     * @return The recording configuration
     */
    @Keep
    public RecordingConfig lastFrameOverlayAsset(String lastFrameOverlayAsset) {
        this.lastFrameOverlayAsset = lastFrameOverlayAsset;
        return this;
    }

    /**
     * Set the overlay to draw over the last frame.
     *
     * @param lastFrameOverlayRes The resource ID of the drawable
     * @return The recording configuration
     */
    @Keep
    public RecordingConfig lastFrameOverlay(@DrawableRes int lastFrameOverlayRes) {
        this.lastFrameOverlayRes = lastFrameOverlayRes;
        return this;
    }

    /**
     * Sets the overlay drawn over the last frame. For internal use.
     *
     * @param lastFrameOverlay Overlay drawn over the last frame in the recording
     * @return The recording configuration
     */
    RecordingConfig setLastFrameOverlay(FrameOverlay lastFrameOverlay) {
        this.lastFrameOverlay = lastFrameOverlay;
        return this;
    }

    /**
     * Derives the playback rate as 1.2 times the recording rate unless one was set explicitly.
     * Example: 10 Hz gives round(12.0) = 12, 25 Hz gives round(30.0) = 30.
     */
    private void updatePlaybackFrameRate() {
        if (playbackFrameRateSet != null) {
            return;
        }
        playbackFrameRate = Math.round(1.2f * frameRate);
    }
}
