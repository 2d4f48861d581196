/*
 * Plays a sequence of image files as an animation inside an ImageView. On construction a
 * background loader thread finds the first readable frame, sizes two reusable bitmaps from it and
 * shows that frame. After start(), SwapFrameTask on the main thread takes the decoded drawable
 * from pendingDrawable, displays it, schedules the next swap after the frame's delay and asks the
 * loader to decode the following frame. pendingDrawable is handed between the two threads under
 * frameLock, running gates the swap chain, and losing window focus stops playback while
 * remembering whether to resume. destroy() stops playback and quits the loader's looper.
 */
package co.garlador.garlador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.widget.ImageView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

@SuppressLint("AppCompatCustomView")
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GifImageView extends ImageView implements Animatable {

    /**
     * Frame source. Its cursor is moved by getNextFrame and rewind on the loader thread, and read
     * through getCurrentFrame on the main thread.
     */
    @NonNull
    private final PreviewData previewData;

    /**
     * Both tasks are single reused instances, so stop() can remove the posted swapFrameTask by
     * identity.
     */
    private final Runnable loadFrameTask = new LoadFrameTask();
    private final Runnable swapFrameTask = new SwapFrameTask();

    private final Handler mainHandler;

    /**
     * Written from both threads: start/stop on the main thread, and decodeNextFrame clears it on
     * the loader thread at the end of the frames.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Holds the start() time until the first swap consumes it. Both the initial 0 and the consumed
     * value -1 fail the "> 0" check in SwapFrameTask, so nothing is logged for them.
     */
    private final AtomicLong firstFrameTimeNs = new AtomicLong();

    /**
     * Every decode and dimension read runs on this handler's single thread, so decodeOptions and
     * useFrameBufferA are only touched there.
     */
    private final Handler frameLoaderHandler = AppUtils.createNamedHandler("GifImageViewFrameLoader");

    /**
     * inBitmap asks the decoder to reuse a bitmap's memory; alternating A and B lets the swap show
     * one bitmap while the loader fills the other.
     */
    private final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    private Bitmap frameBufferA;
    private Bitmap frameBufferB;
    private boolean useFrameBufferA = true;

    /**
     * currentDrawable is only set on the main thread. pendingDrawable is the latest decoded frame
     * waiting for a swap, and null when nothing new has been decoded.
     */
    private Drawable currentDrawable;
    private Drawable pendingDrawable;

    private final Object frameLock = new Object();

    /**
     * Whether playback was running when focus was lost; it decides whether regaining focus
     * restarts it.
     */
    private boolean resumeOnFocus = false;

    public GifImageView(@NonNull Context context, @NonNull PreviewData previewData) {
        super(context);
        this.previewData = previewData;
        // The frame loader posts to the main handler, so it must exist first.
        mainHandler = new Handler(context.getMainLooper());
        // Loading begins right away, so the first frame can appear before start() is ever called.
        prepareFramesAsync();
    }

    @Keep
    @Override
    public void start() {
        final long beginTimeNs = System.nanoTime();
        try {
            // With zero frames nothing is scheduled and running stays false.
            if (getNumberOfFrames() == 0) {
                Logger.warn("No frames to show");
                return;
            }
            // Recorded before the post so the first swap finds the timestamp.
            firstFrameTimeNs.set(beginTimeNs);
            running.set(true);
            // The first swap shows the frame that showFirstFrame decoded second, then keeps the
            // chain going.
            mainHandler.post(swapFrameTask);
            Logger.timing("GifImageView.start", beginTimeNs);
        } catch (RuntimeException e) {
            Logger.warn(e);
        }
    }

    @Keep
    @Override
    public void stop() {
        final long beginTimeNs = System.nanoTime();
        try {
            // A repeated stop() returns here without logging.
            if (!running.get()) {
                return;
            }
            running.set(false);
            // The pending swap is dropped, so that a later start() runs a single chain of swaps.
            mainHandler.removeCallbacks(swapFrameTask);
            Logger.timing("GifImageView.stop", beginTimeNs);
        } catch (RuntimeException e) {
            Logger.warn(e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            if (resumeOnFocus) {
                start();
            }
        } else {
            // Read before stop() clears running, otherwise the earlier state would be lost.
            resumeOnFocus = running.get();
            stop();
        }
    }

    @Keep
    public int getNumberOfFrames() {
        return previewData.getNumberOfFrames();
    }

    @Keep
    public void destroy() {
        final long beginTimeNs = System.nanoTime();
        try {
            // Stopping first removes the pending swap, so no new loader task is posted after the
            // loader queue is cleared below.
            stop();

            // A null token makes removeCallbacksAndMessages drop every pending loader task.
            // quitSafely then lets the task already running finish before the thread exits.
            frameLoaderHandler.removeCallbacksAndMessages(null);
            frameLoaderHandler.getLooper().quitSafely();

            Logger.timing("GifImageView.destroy", beginTimeNs);
        } catch (RuntimeException e) {
            Logger.warn(e);
        }
    }

    private void scheduleNextFrame() {
        // When running is false no swap is posted, which ends the chain of swaps.
        if (!running.get()) return;

        // A null currentDrawable means no new frame was ready, so the previous image stays on
        // screen.
        if (currentDrawable != null) setImageDrawable(currentDrawable);

        // The swap chain continues only through this delayed post of the same task.
        mainHandler.postDelayed(swapFrameTask, previewData.getCurrentFrame().delayMs);

        // Decoding of the following frame is posted after the swap is scheduled, so it runs during
        // that delay.
        postToFrameLoader(loadFrameTask);
    }

    /**
     * Runs on the loader thread, called from LoadFrameTask and showFirstFrame.
     */
    private void decodeNextFrame() {
        final long beginTimeNs = System.nanoTime();
        try {
            // The buffer is picked first, then the flag flips, so consecutive decodes use A, B, A,
            // B.
            decodeOptions.inBitmap = useFrameBufferA ? frameBufferA : frameBufferB;
            useFrameBufferA = !useFrameBufferA;
            final PreviewFrame frame = previewData.getNextFrame();
            if (frame == null) {
                // Reached end of animation
                running.set(false);
                return;
            }
            final Bitmap bitmap = DependencyManager.getInstance()
                    .getImageCodec()
                    .decode(frame.path, decodeOptions);
            if (bitmap == null) {
                // Frame decoding failed, skip
                Logger.debug("Unable to decode frame, skipping");
                Logger.timing("GifImageView.loadFileBytesUnsuccessful", beginTimeNs);
                // pendingDrawable is left unchanged, so the next swap takes null and keeps showing
                // the previous frame.
                return;
            }
            final Drawable drawable = new BitmapDrawable(getContext().getResources(), bitmap);
            // The lock pairs with the swap's read-and-clear, so each decoded drawable is taken by
            // one swap or replaced before any swap takes it.
            synchronized (frameLock) {
                pendingDrawable = drawable;
            }
            Logger.timing("GifImageView.loadFileBytes", beginTimeNs);
        } catch (RuntimeException e) {
            Logger.warn(e);
        }
    }

    @Keep
    @Override
    public boolean isRunning() {
        return running.get();
    }

    @Keep
    public void setRepeat(boolean repeat) {
        previewData.setRepeat(repeat);
    }

    /**
     * Looks for the first frame with readable dimensions to size the buffers. It gives up after
     * as many tries as there are frames, also when getNextFrame keeps returning frames. Unreadable
     * frames are skipped, and playback starts at the readable one.
     */
    private void prepareFramesAsync() {
        postToFrameLoader(new Runnable() {
            @Override
            public void run() {
                BitmapFactory.Options firstFrameDimensions = null;
                int tries = 0;
                while (true) {
                    final PreviewFrame firstFrame = previewData.getNextFrame();
                    // The check runs after getNextFrame, so at most as many frames as
                    // getNumberOfFrames are examined. Example with 3 frames: iterations with tries
                    // 0, 1 and 2 examine a frame, and the fourth breaks at tries 3. With zero
                    // frames it breaks at once.
                    if (tries >= previewData.getNumberOfFrames()) {
                        // Attempted to decode all frames without success
                        break;
                    }
                    tries += 1;
                    // A null frame still counts as a try.
                    if (firstFrame == null) continue;
                    firstFrameDimensions = readFrameDimensions(firstFrame);
                    // Sizes below 1 mean the header could not be read.
                    if (firstFrameDimensions.outHeight < 1 || firstFrameDimensions.outWidth < 1) {
                        Logger.info("Unable to decode frame from %s, ignoring", firstFrame.path);
                        firstFrameDimensions = null;
                        continue;
                    }
                    break;
                }
                // If no frame was readable, no buffers are allocated and nothing is shown.
                if (firstFrameDimensions != null) {
                    allocateBuffers(firstFrameDimensions);
                    // showFirstFrame decodes the next frame, so step back to the readable one.
                    previewData.rewind();
                    showFirstFrame();
                }
            }
        });
    }

    /**
     * Runs on the loader thread. The first decode fills pendingDrawable for the main-thread task
     * below. The second decode must wait until that task has taken the frame, or it would
     * overwrite it.
     */
    private void showFirstFrame() {
        decodeNextFrame();
        final CountDownLatch latch = new CountDownLatch(1);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (frameLock) {
                        currentDrawable = pendingDrawable;
                        pendingDrawable = null;
                        // Counted down inside the lock after pendingDrawable is cleared, so the
                        // loader's next decode cannot have its result cleared by this task.
                        latch.countDown();
                    }
                    setImageDrawable(currentDrawable);
                } catch (RuntimeException e) {
                    Logger.warn(e);
                }
            }
        });
        // Wait for the first frame to be displayed before decoding the next one.
        if (getNumberOfFrames() > 1) {
            try {
                // The boolean result is ignored: after 2 seconds the loader decodes anyway, even
                // if the main thread has not yet taken the first frame.
                latch.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Logger.warn("Interrupted while waiting for first frame to be displayed");
                // The interrupt flag is restored, and the second frame is not decoded.
                Thread.currentThread().interrupt();
                return;
            }
            // This second frame is what start()'s first swap displays. With a single frame it is
            // skipped, so that swap takes null and keeps the first frame.
            decodeNextFrame();
        }
    }

    /**
     * All loader work goes through this one handler, so tasks run one at a time in posting order.
     */
    void postToFrameLoader(@NonNull Runnable runnable) {
        frameLoaderHandler.post(runnable);
    }

    private void allocateBuffers(@NonNull BitmapFactory.Options dimensions) {
        // Both buffers use the full size of the first readable frame, while inSampleSize 2 decodes
        // frames at half width and height: an 800x600 frame decodes to 400x300.
        frameBufferA = Bitmap.createBitmap(dimensions.outWidth, dimensions.outHeight, Bitmap.Config.RGB_565);
        frameBufferB = Bitmap.createBitmap(dimensions.outWidth, dimensions.outHeight, Bitmap.Config.RGB_565);
        decodeOptions.inBitmap = frameBufferA;
        decodeOptions.inSampleSize = 2;
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    @NonNull
    private static BitmapFactory.Options readFrameDimensions(@NonNull PreviewFrame frame) {
        final long beginTimeNs = System.nanoTime();
        // inJustDecodeBounds reads only the file header into outWidth and outHeight; no pixels are
        // returned.
        final BitmapFactory.Options result = new BitmapFactory.Options();
        result.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(frame.path, result);
        Logger.timing("GifImageView.getFrameDimensions", beginTimeNs);
        return result;
    }

    private class LoadFrameTask implements Runnable {

        @Override
        public void run() {
            // Posted once per swap by scheduleNextFrame.
            decodeNextFrame();
        }

    }

    /**
     * This task performs every frame swap. The latency is logged only on the
     * first run after start(), because getAndSet(-1) consumes the timestamp.
     */
    private class SwapFrameTask implements Runnable {

        @Override
        public void run() {
            final long firstFrameNs = firstFrameTimeNs.getAndSet(-1);

            try {
                if (firstFrameNs > 0) {
                    Logger.beginSection("preview-first-frame");
                    Logger.setStartTime(firstFrameNs);
                }
                synchronized (frameLock) {
                    // Taking and clearing pendingDrawable together keeps one decoded frame from
                    // being shown by two swaps.
                    currentDrawable = pendingDrawable;
                    pendingDrawable = null;
                }
                scheduleNextFrame();
            } catch (RuntimeException e) {
                Logger.warn(e);
            } finally {
                // Ends the section only when this run began it.
                if (firstFrameNs > 0) Logger.endSection();
            }
        }

    }

}
