package co.garlador.garlador;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Base class for encoders that turn the frames of a {@link Recording} into a media file.
 */
abstract class MediaEncoder {

    private volatile static List<MediaEncoder> encoders;

    /**
     * Calls the abstract getHandler during construction, before subclass fields are set, so an
     * implementation must not depend on its own instance state.
     */
    @NonNull private final Handler handler = getHandler();

    /**
     * Returns a list of supported encoders.
     */
    public static synchronized List<MediaEncoder> getEncoders() {
        return getEncoders(null);
    }

    /**
     * Returns a list of supported encoders.
     */
    public static synchronized List<MediaEncoder> getEncoders(@Nullable Context context) {
        // Encoders are created once and reused.
        if (encoders != null) {
            return encoders;
        }

        // Returns without caching, so every call on older platforms repeats this check and gets an
        // empty list.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return Collections.emptyList();
        }
        List<MediaEncoder> result = new ArrayList<>(2);

        // Default dimensions, replaced by the display size when a context is given.
        int width = 800;
        int height = 640;

        if (context != null) {
            // Retrieve current display dimensions for the encoder.
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                width = size.x; // Display width
                height = size.y; // Display height
            }
        } else {
            // Encoding still proceeds with the 800 by 640 defaults; the error is only reported.
            Logger.reportError(new IllegalStateException("Context shouldn't be null for the first call to MediaEncoder.getEncoders()"));
        }

        Mp4Encoder videoEncoder = null;
        boolean added = false;
        try {
            videoEncoder = new Mp4Encoder();
            // Configuring here probes whether the device can encode video at all; a failure leaves
            // it out of the list.
            videoEncoder.createCodec(videoEncoder.createMediaFormat(width, height, false), 10).release();
            result.add(videoEncoder);
            added = true;
        } catch (DetailedException e) {
            e.report();
        } catch (RuntimeException e) {
            Logger.reportError(e);
        } finally {
            // Release a video encoder that could not be set up
            if (!added && videoEncoder != null) {
                videoEncoder.release();
            }
        }

        // The basic encoder is always present, so from API 18 on the list is never empty, with the
        // video encoder first when it works.
        result.add(new GifEncoder());

        encoders = result;
        return encoders;
    }

    /**
     * Encodes the recording's frames on the encoder's handler, falling back to the configured
     * fallback image if encoding fails.
     *
     * <p>If encoding is successful, the encoded media is moved into the cache and uploaded
     * when needed.
     */
    void encode(
            @NonNull final Context context,
            @NonNull final Recording recording,
            @NonNull final ImmutableShareConfig shareConfig,
            @NonNull final Share share,
            @NonNull final ApiClient apiClient,
            @Nullable final CyclicBarrier encoderBarrier) {
        // Taken before posting so the trace also covers time spent waiting in the handler queue.
        final long startTime = System.nanoTime();
        post(new Runnable() {
            @Override
            public void run() {
                // Target file for the encoded media
                File file = getFormat().createFile(context, recording.getIdentifier(), recording.getMediaId());

                // An existing file counts as finished media; it is neither re-encoded nor uploaded
                // again.
                boolean cached = file.exists();

                File encodedFile = null;
                if (!cached) { // Only encode when no cached media exists
                    // Trace the encoding time
                    Logger.beginTrace("encode");
                    Logger.setTraceStartTime(startTime);

                    // Fetch frames from the recording.
                    try {
                        // Delete a possibly half made media at the target location.
                        if (!AppUtils.deleteIfExists(file)) {
                            Logger.warn("Unable to delete existing media file at %s. This may result in a stale version of the media being shared", file.getAbsolutePath());
                        }

                        // Waits for the recording's frame files using the argument 200.
                        List<File> frames = recording.awaitFiles(200);
                        Logger.setTraceAttribute("referralCode", share.getReferralCode());
                        Logger.setTraceMetric("frames", frames.size());
                        Logger.setTraceMetric("height", recording.getHeight());
                        Logger.setTraceMetric("width", recording.getWidth());
                        Logger.setTraceMetric("targetFrameRate", recording.getOriginalFrameRate());
                        Logger.setTraceFormat("format", getFormat());

                        // Encode the frames into a temporary file
                        encodedFile = encodeFrames(context, recording, frames);
                    } catch (RuntimeException e) {
                        Logger.reportError(e);
                    } finally {
                        Logger.endTrace();
                    }

                    // A null result means encodeFrames failed or threw; the fallback image stands
                    // in for the media.
                    if (encodedFile == null) {
                        useFallbackImage(context, shareConfig);
                        // If we used the fallback image, we still need wait for the barrier
                        awaitBarrier(encoderBarrier);
                        return;
                    }

                    // Move media to cache
                    moveToCache(context, encodedFile, recording.getIdentifier(), recording.getMediaId());
                } else {
                    Logger.debug("Found cached media file for media id %s, reusing", recording.getMediaId());
                }

                // The video encoder skips the barrier here so it uploads first and waits
                // afterwards; every other encoder must pass the barrier before uploading. A false
                // result from a broken or interrupted barrier skips the upload entirely.
                if (MediaEncoder.this instanceof Mp4Encoder || awaitBarrier(encoderBarrier)) {
                    // Other encoders wait for the barrier before uploading, the video encoder after.

                    if (cached) {
                        Logger.info("Not uploading media since a cached version was found");
                    } else {
                        // Upload the media if it should be uploaded
                        if (shouldUpload(context, recording.getIdentifier(), recording.getMediaId())) {
                            apiClient.uploadGif(context, getFormat(), file, share);
                        }
                    }

                    if (MediaEncoder.this instanceof Mp4Encoder) {
                        awaitBarrier(encoderBarrier);
                    }
                }
            }
        });
    }

    private boolean awaitBarrier(CyclicBarrier encoderBarrier) {
        if (encoderBarrier == null) {
            return true;
        }

        try {
            encoderBarrier.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Logger.info("Interrupted while waiting for other encoders to finish");
            // Restores the interrupt flag that await cleared, so code later on this thread can
            // still see it.
            Thread.currentThread().interrupt();
            return false;
        } catch (BrokenBarrierException e) {
            Logger.info("Barrier was broken while waiting for other encoders to finish");
            return false;
        } catch (TimeoutException e) {
            Logger.info("Timed out while waiting for other encoders to finish");
        }
        return true;
    }

    void useFallbackImage(Context context, ImmutableShareConfig shareConfig) {
        Logger.info("Failed to add frames or failed to persist. Attempting to use fallback image.");
        int defaultImage = shareConfig.getFallbackImage();
        String defaultImageAsset = shareConfig.getFallbackImageAsset();
        File fallbackFile = null;
        // The resource id wins when both a resource and an asset are configured.
        if (defaultImage != 0 || defaultImageAsset != null) {
            if (defaultImage != 0) {
                fallbackFile = AppUtils.fileFromResource(context, defaultImage);
            } else {
                fallbackFile = AppUtils.fileFromAsset(context, defaultImageAsset);
            }
        }

        if (fallbackFile == null) {
            return;
        }

        // Move the fallback image next to the recording's media
        File encodedFile = new File(getFormat().createFile(context, shareConfig.getRecordingId(), null).getParentFile(), "fallback");
        renameFile(fallbackFile, encodedFile);
    }

    private void moveToCache(Context context, File encodedFile, String recordingId, String mediaId) {
        File outFile = getFormat().createFile(context, recordingId, mediaId);
        renameFile(encodedFile, outFile);
    }

    /**
     * On rename failure the source is deleted, so the media is lost rather than left as a stray
     * temp file.
     */
    private void renameFile(File file, File outFile) {
        if (file.renameTo(outFile)) {
            return;
        }

        // fall back on failure to rename, but check for
        // success when deleting the original
        Logger.debug("Failed to rename temp media: %s", file.getAbsolutePath());
        if (!file.delete()) {
            Logger.debug("Unable to delete temp media at %s", file.getAbsolutePath());
        }
    }

    BitmapFactory.Options createBitmapOptions(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding with these options writes into this bitmap instead of allocating one, so the
        // decoded image must fit its width, height and ARGB_8888 config.
        options.inBitmap = bitmap; // Reuses bitmap
        return options;
    }

    abstract MediaFormat getFormat();

    void post(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Returns the file containing the encoded media.
     */
    abstract File encodeFrames(@NonNull Context context, @NonNull Recording recording, @NonNull List<File> files);

    /**
     * Should this media be uploaded?
     *
     * @param context Context used to determine if we should upload.
     * @param recordingId Id of the recording the media belongs to.
     * @return true if the media should be uploaded
     */
    abstract boolean shouldUpload(@NonNull Context context, @NonNull String recordingId, @Nullable String mediaId);

    /**
     * @return handler on which encoding runs
     */
    @NonNull
    abstract Handler getHandler();

    /**
     * Drops pending callbacks and stops the handler's looper.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    void release() {
        // A null token removes every pending callback and message on this handler, including
        // queued encode runnables.
        handler.removeCallbacksAndMessages(null);
        // quitSafely lets messages already due run before the looper stops; it needs API 18,
        // matching the annotation.
        handler.getLooper().quitSafely();
    }
}
