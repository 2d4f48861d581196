/*
 * Turns a recording's saved frame files into an animated GIF through GifWriter. One RGBA buffer of
 * width x height x 4 bytes is reused for every frame: each file is decoded, the last frame may get
 * the recording's overlay, and the pixels are copied into the buffer for the writer. With a
 * dynamic color table, a sampling pass analyzes frames before the encoding pass adds them.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class GifEncoder extends MediaEncoder {

    private final ImageCodec decoder;

    GifEncoder() {
        this.decoder = DependencyManager.getInstance().getImageCodec();
    }

    @Override
    File encodeFrames(@NonNull Context context, @NonNull Recording recording, @NonNull List<File> frames) {
        final int width = recording.getWidth();
        final int height = recording.getHeight();

        if (!recording.hasLastFrameOverlay()) {
            Logger.putParam("lastFrameOverlay", null);
        }

        final int size = width * height * 4;
        // A recording whose width or height is still zero yields no GIF, and the method returns
        // before any output file or writer is created.
        if (size == 0) {
            Logger.warn("Got recording without dimensions, not creating GIF");
            Logger.putParam("error", "recording-size-uninitialized");
            return null;
        }
        final ByteBuffer buffer = ByteBuffer.allocate(size);
        final BitmapFactory.Options options = createBitmapOptions(width, height);

        final File output = this.getFormat().createTempFile(context, recording.getIdentifier(), recording.getMediaId());
        final GifWriter gifWriter = new GifWriter(width, height, output.getPath());

        if (gifWriter.colorTable == GifColorTable.DYNAMIC) {
            int i;
            final long fastGifAnalyzeStart = System.nanoTime();
            // First do a fast pass over the frames to figure out the color space of the complete gif
            final int frameCount = recording.hasLastFrameOverlay() ? frames.size() - 1 : frames.size();
            // Only every third frame is sampled, and the last frame is left out when it carries an
            // overlay. With 10 frames and an overlay, indices 0, 3 and 6 are analyzed, then the
            // overlaid last frame is analyzed on its own so that its overlay colors reach the
            // table.
            for (i = 0; i < frameCount; i += 3) {
                byte[] frameBytes = loadFrame(frames.get(i), buffer, options);
                if (frameBytes != null) {
                    gifWriter.analyzeFrame(frameBytes);
                    Logger.debug("Analyzed frame %d", i);
                }
            }
            final long gifFirstPassDone = System.nanoTime();
            if (recording.hasLastFrameOverlay()) {
                final File frame = frames.get(frames.size() - 1);
                Bitmap bitmap = decoder.decode(frame.getAbsolutePath(), options);
                if (bitmap == null) {
                    Logger.warn("Could not decode last frame %s in gif, skipping analysis", frame.getAbsolutePath());
                } else {
                    byte[] pixels = copyFrameBytes(buffer, recording.getLastFrameOverlay().applyOverlay(context, bitmap));
                    gifWriter.analyzeFrame(pixels);
                }
            }
            Logger.putTiming("lastFrameAnalyze", gifFirstPassDone);
            Logger.putTiming("gifFirstPass", fastGifAnalyzeStart);
        }

        // Then encode every frame
        final int delay = 1000 / recording.computePlaybackFrameRate();
        int successfulFrames = 0;
        for (int i = 0; i < frames.size(); i++) {
            final File file = frames.get(i);
            final Bitmap bitmap = decoder.decode(file.getAbsolutePath(), options);
            if (bitmap != null) {
                final boolean lastFrame = i == frames.size() - 1;
                final Bitmap frame = lastFrame && recording.hasLastFrameOverlay() ? recording.getLastFrameOverlay().applyOverlay(context, bitmap) : bitmap;
                final int delayTime = lastFrame ? recording.getLastFrameDelayMs() : delay;
                try {
                    gifWriter.addFrameWithDelay(copyFrameBytes(buffer, frame), delayTime);
                    successfulFrames++;
                } catch (RuntimeException gifError) {
                    Logger.debug("Failed to add frame to gif: %s", Logger.describe(gifError));

                }
            } else {
                Logger.debug("Could not decode frame %s in gif, skipping", file.getPath());

            }
        }
        Logger.putCount("failedFrames", frames.size() - successfulFrames);
        // finish runs even when no frame succeeded, and the result is discarded unless at least
        // one frame was added and the file persisted.
        boolean persisted = gifWriter.finish();
        Logger.putFlag("success", persisted);

        if (successfulFrames < 1 || !persisted) {
            return null;
        }
        return output;
    }

    @Override
    boolean shouldUpload(@NonNull Context context, @NonNull String recordingId, @Nullable String mediaId) {
        final File container = MediaFormat.MP4.createFile(context, recordingId, mediaId);

        if (container.exists() && container.length() > 0) {
            return false;
        }

        final File file = this.getFormat().createFile(context, recordingId, mediaId);
        return file.exists() && file.length() > 0;

    }

    @Nullable
    private byte[] loadFrame(@NonNull File file, @NonNull ByteBuffer buffer, @NonNull BitmapFactory.Options options) {
        final Bitmap bitmap = decoder.decode(file.getAbsolutePath(), options);
        if (bitmap == null) {
            Logger.debug("Failed to load frame %s", file.getPath());
            return null;
        }
        return copyFrameBytes(buffer, bitmap);
    }

    /**
     * Returns the buffer's backing array itself, so each result is overwritten by the next copy
     * and must be used first. Rewinding starts every copy at offset 0, and the cast to Buffer
     * calls the rewind method that older Android runtimes provide.
     */
    private byte[] copyFrameBytes(@NonNull ByteBuffer buffer, @NonNull Bitmap bitmap) {
        ((Buffer) buffer).rewind();
        bitmap.copyPixelsToBuffer(buffer);
        return buffer.array();
    }

    @Override
    MediaFormat getFormat() {
        return MediaFormat.GIF;
    }

    @Override
    @NonNull
    Handler getHandler() {
        return AppUtils.createBackgroundHandler("GIFEncoder");
    }

}
