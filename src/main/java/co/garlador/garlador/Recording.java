/*
 * Holds one recording's settings and state, which are serialized under the JsonField names, and
 * drives frame capture for it. scheduleCapture posts a DelayedCapture on a shared static handler,
 * and it calls captureFrame at the target rate. captureFrame takes one of three pooled FrameTasks
 * and posts it to the ViewCapturer; the task captures a frame, hands it to the overflow strategy
 * and returns itself to the pool. Width and height follow the capturer through the SizeListener
 * callback. release stops scheduled and pending captures, and finish also stamps the finish date.
 */
package co.garlador.garlador;

import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class Recording implements ViewCapturer.SizeListener {
    /**
     * This handler is static and shared by every Recording, so removeCallbacksAndMessages(null) in
     * release clears callbacks posted by any recording.
     */
    private static final transient Handler handler;

    @JsonField(name = "width")
    private int width;
    @JsonField(name = "height")
    private int height;

    @JsonField(name = "cropRect")
    private final Rect cropRect;
    @JsonField(name = "identifier")
    private final String identifier;
    @JsonField(name = "targetFrameRate")
    private final int targetFrameRate;
    @JsonField(name = "frameRate")
    private int frameRate;
    @JsonField(name = "lastFrameDelay")
    private final int lastFrameDelay;
    @JsonField(name = "targetPlaybackFrameRate")
    private final int targetPlaybackFrameRate;
    @JsonField(name = "maxFrames")
    private final int maxFrames;
    @JsonField(name = "peakLocation")
    private double peakLocation;

    @JsonField(name = "overflowStrategy")
    private final BaseOverflowStrategy overflowStrategy;
    @JsonField(name = "lastFrameOverlay")
    private final FrameOverlay lastFrameOverlay;

    @JsonField(name = "dateCreated")
    private Date dateCreated;
    @JsonField(name = "dateFinished")
    private Date dateFinished;
    @JsonField(name = "mediaId")
    private String mediaId;

    /**
     * Transient fields are left out of the JSON, so a recording read back by RecordingStorage
     * needs setScreenCapture before it can capture.
     */
    private transient ViewCapturer screenCapture;

    private final transient ArrayBlockingQueue<FrameTask> freeTasks;
    private final transient Object lock;
    private final transient FpsMeter fpsMeter;

    static {
        handler = AppUtils.createHandler("CaptureScheduler");
    }

    Recording(@NonNull ImmutableRecordingConfig recordingConfig) {
        this(recordingConfig, true);
    }

    Recording(@NonNull ImmutableRecordingConfig recordingConfig, boolean start) {
        // A capacity of three caps the number of captures in flight at three; fillTaskQueue fills
        // it.
        freeTasks = new ArrayBlockingQueue<FrameTask>(3);
        lock = new Object();

        identifier = recordingConfig.getRecordingId();
        cropRect = recordingConfig.getRegion();
        targetFrameRate = recordingConfig.getFrameRate();
        frameRate = targetFrameRate;
        targetPlaybackFrameRate = recordingConfig.getPlaybackFrameRate();
        lastFrameDelay = recordingConfig.getLastFrameDelay();
        maxFrames = recordingConfig.getMaxFrames();
        // FpsMeter keeps frameHistorySize minus one samples, so the average spans maxFrames - 1
        // intervals.
        fpsMeter = new FpsMeter(maxFrames);
        peakLocation = recordingConfig.getPeakLocation();
        overflowStrategy = recordingConfig.overflowStrategy;
        lastFrameOverlay = recordingConfig.getFrameOverlay();

        // Registering as listener and then reading the current size sets width and height even
        // when no size change is ever reported.
        setScreenCapture(RecordingManager.getScreenCapture());
        onSizeChanged(screenCapture.getWidth(), screenCapture.getHeight());
        fillTaskQueue();
        if (start) {
            start();
        }
    }

    private void start() {
        this.dateCreated = new Date();
        this.dateFinished = null;
        // start stamps the creation date, clears the finish date and lets the overflow strategy
        // apply its options to this recording.
        overflowStrategy.applyOptions(this);
    }

    public void captureFrame(@Nullable View view, boolean isSnapshot) {
        // poll returns null when all three tasks are in flight, and the frame is dropped rather
        // than blocking the caller.
        FrameTask task = freeTasks.poll();
        if (task == null) {
            Logger.logWarning("No available runnables, discarding frame");
            return;
        }

        task.setFrame(view, isSnapshot);
        screenCapture.post(task);
    }

    public List<File> awaitFiles(long maxWaitMs) {
        waitForCaptures(maxWaitMs);
        return overflowStrategy.getRecordedFiles();
    }

    boolean hasLastFrameOverlay() {
        return lastFrameOverlay != null;
    }

    /**
     * Waits for any pending and executing captures to finish by inserting a dummy request at the
     * end of the queue and waiting for that to execute.
     * <p>
     * This method can be accessed from differents threads, but should not be accessed from the
     * capture thread itself.
     * </p>
     *
     * @param maxWaitMs maximum amount of time to wait for pending writes to finish.
     */
    void waitForCaptures(long maxWaitMs) {
        final CountDownLatch latch = new CountDownLatch(1);
        // The marker is posted through the same capturer as the FrameTasks, so it runs only after
        // the tasks queued before it.
        screenCapture.post(new Runnable() {
            @Override
            public void run() {
                latch.countDown();
            }
        });
        try {
            // A timeout is only logged, and an interruption returns at once; either way the caller
            // goes on without the pending captures done.
            if (!latch.await(maxWaitMs, TimeUnit.MILLISECONDS)) {
                Logger.logWarning("Timed out while waiting for outstanding captures to finish");
            }
        } catch (InterruptedException ignored) {

        }
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getMaxFrames() {
        return maxFrames;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getTargetPlaybackFrameRate() {
        return targetPlaybackFrameRate;
    }

    /**
     * The last frame delay as configured, without the fallback of getLastFrameDelayMs for zero.
     */
    public int getLastFrameDelay() {
        return lastFrameDelay;
    }

    public int getLastFrameDelayMs() {
        // A zero delay falls back to one playback frame; for example, a playback rate of 10 fps
        // gives 1000 / 10 = 100 ms.
        if (lastFrameDelay == 0) {
            return 1000 / computePlaybackFrameRate();
        }
        return lastFrameDelay;
    }

    public double getPeakLocation() {
        return peakLocation;
    }

    public BaseOverflowStrategy getOverflowStrategy() {
        return overflowStrategy;
    }

    public int getOriginalFrameRate() {
        return targetFrameRate;
    }

    public int getFrameCount() {
        return overflowStrategy.getFrameCount();
    }

    public boolean hasFrames() {
        return getFrameCount() > 0;
    }

    @Nullable
    public Rect getCropRect() {
        return cropRect;
    }

    public void setScreenCapture(ViewCapturer screenCapture) {
        this.screenCapture = screenCapture;
        this.screenCapture.setListener(this);
    }

    void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    void setDateFinished(Date dateFinished) {
        this.dateFinished = dateFinished;
    }

    public boolean isFinished() {
        return dateFinished != null;
    }

    private void markFinished() {
        this.dateFinished = new Date();
    }

    public void scheduleCapture(View view) {
        // A zero delay runs the first capture as soon as the handler reaches it, and
        // DelayedCapture then reschedules itself.
        this.postDelayed(new DelayedCapture(view), 0);
    }

    private void fillTaskQueue() {
        // Tops the pool up to its capacity of three, which is the most captureFrame can have in
        // flight.
        while (freeTasks.size() < 3) {
            freeTasks.add(new FrameTask(this));
        }
    }

    void postDelayed(Runnable runnable, long delayMs) {
        handler.postDelayed(runnable, delayMs);
    }

    public void finish() {
        release();
        markFinished();
    }

    public void release() {
        // Removing the handler's callbacks stops the DelayedCapture loop, and cancelPending drops
        // captures already queued on the capturer.
        handler.removeCallbacksAndMessages(null);
        screenCapture.cancelPending();
        if (screenCapture instanceof OpenGLScreenCapture) {
            Logger.logWarning("Resetting capture buffers");
            JNI.resetCaptureBuffers();
        }
    }

    /**
     * Needs API 18 or newer, a known size and a positive frame count.
     */
    public boolean isReady() {
        // JELLY_BEAN_MR2 is API level 18.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && getHeight() > 0
                && getWidth() > 0
                && getFrameCount() > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Recording that = (Recording) o;
        // Equality and hashCode use only the identifier, so a recording loaded from storage equals
        // the in-memory one with the same id.
        return this.identifier.equals(that.identifier);
    }

    public boolean matchesConfig(@Nullable RecordingConfig config) {
        if(config == null) {
            // A null config matches only the recording whose identifier is the empty string, the
            // same id RecordingManager uses for a null id.
            return getIdentifier().equals("");
        }
        return getIdentifier().equals(config.getRecordingId());
    }

    public int getRecordingScore() {
        return overflowStrategy.getRecordingScore();
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    @Override
    public String toString() {
        return "Recording{" +
                "screenCapture=" + screenCapture.getClass().getName() +
                ", overflowStrategy=" + overflowStrategy.getName() +
                ", identifier='" + identifier + '\'' +
                ", originalFrameRate=" + targetFrameRate +
                ", lastFrameDelay=" + lastFrameDelay +
                ", originalPlaybackFrameRate=" + targetPlaybackFrameRate +
                ", maxFrames=" + maxFrames +
                ", peakLocation=" + peakLocation +
                ", lastFrameOverlay=" + lastFrameOverlay +
                ", dateFinished=" + dateFinished +
                ", dateCreated=" + dateCreated +
                '}';
    }

    @Override
    public void onSizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getFrameRate() {
        return frameRate;
    }

    void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
        // Seeding the meter's average makes the next measured rate blend with this value rather
        // than start from the first interval alone.
        fpsMeter.averageFps = frameRate;
    }

    public int computePlaybackFrameRate() {
        // A frame rate of zero returns the configured playback rate unchanged.
        if (getFrameRate() == 0) {
            return getTargetPlaybackFrameRate();
        }

        int targetFrameRate = getOriginalFrameRate();
        double adjustmentFactor = getFrameRate() / (double) targetFrameRate;
        // Playback speed scales with how far capture fell behind; for example, a target of 30 fps,
        // a measured 15 and a playback target of 20 give a factor of 0.5 and 10 fps. A measured 1
        // of 30 with a playback target of 10 floors to 0, and the clamp raises it to 1.
        int playbackFrameRate = (int) Math.floor(getTargetPlaybackFrameRate() * adjustmentFactor);
        playbackFrameRate = Math.max(playbackFrameRate, 1);

        Logger.logInt("targetFrameRate", targetFrameRate);
        Logger.logValue("adjustmentFactor", adjustmentFactor);
        Logger.logInt("playbackFrameRate", playbackFrameRate);

        return playbackFrameRate;
    }

    @Nullable
    public FrameOverlay getLastFrameOverlay() {
        return lastFrameOverlay;
    }

    @Nullable
    Date getDateCreated() {
        return dateCreated;
    }

    @Nullable
    Date getDateFinished() {
        return dateFinished;
    }

    public String getMediaId() {
        synchronized (lock) {
            return mediaId;
        }
    }

    /**
     * Sets the media ID for this recording, which identifies the media files generated from it.
     *
     * @param mediaId the id to associate with this recording, or null to generate a random one.
     */
    public void setMediaId(@Nullable String mediaId) {
        if (mediaId == null) {
            // A null argument is replaced with a random UUID string before the lock is taken.
            // Every read and write of mediaId goes through lock.
            mediaId = UUID.randomUUID().toString();
        }
        synchronized (lock) {
            this.mediaId = mediaId;
        }
    }

    void clearMediaId() {
        synchronized (lock) {
            this.mediaId = null;
        }
    }

    /**
     * A reusable capture request: setFrame stores the view and the last-frame flag under the
     * task's own lock, and run copies both out under the same lock so it works on a matching pair.
     */
    private class FrameTask implements Runnable {
        private final Object lock = new Object();
        private final Recording recording;
        private View view;
        private boolean lastFrame;

        FrameTask(Recording recording) {
            this.recording = recording;
        }

        @Override
        public void run() {
            long start = System.nanoTime();
            final View view;
            final boolean lastFrame;
            synchronized (lock) {
                view = this.view;
                lastFrame = this.lastFrame;
            }

            // The overflow strategy decides whether this frame is taken, and the last-frame flag
            // is passed so it can treat a final snapshot differently.
            if (recording.overflowStrategy.accepts(lastFrame)) {
                if(recording.screenCapture instanceof OpenGLScreenCapture) {
                    if(recording.screenCapture.isPrepared()) {
                        // For an OpenGL capturer that is already prepared, the native semaphore is
                        // signalled before capture is called.
                        JNI.signalCaptureSemaphore();
                    }
                }
                Frame frame = recording.screenCapture.capture(view, recording.cropRect);
                if (frame != null) {
                    recording.overflowStrategy.addFrame(frame);
                    // Timelapse frames skip the FPS meter, so frameRate keeps its configured or
                    // seeded value; a measured rate of zero is also ignored.
                    if (!(recording.overflowStrategy instanceof TimelapseStrategy)) {
                        final int measuredFrameRate = fpsMeter.measureNow();
                        if (measuredFrameRate > 0) {
                            frameRate = measuredFrameRate;
                        }
                    }
                }
            }

            // The task goes back to the pool whether or not the strategy took a frame, which frees
            // a slot for captureFrame.
            recording.freeTasks.add(this);
            Logger.logTiming("Recording.captureFrame", start);
        }

        public void setFrame(@Nullable View view, boolean lastFrame) {
            synchronized (lock) {
                this.view = view;
                this.lastFrame = lastFrame;
            }
        }
    }

    /**
     * Captures one frame and reposts itself every 1000 / targetFrameRate ms using integer
     * division, so 30 fps gives 33 ms. The catch covers the repost too, so a RuntimeException is
     * logged and the loop stops. Otherwise it runs until release removes the handler's callbacks.
     */
    private class DelayedCapture implements Runnable {

        private final View view;

        public DelayedCapture(View view) {
            this.view = view;
        }

        @Override
        public void run() {
            try {
                captureFrame(view, false);
                postDelayed(this, 1000 / targetFrameRate);
            } catch (RuntimeException e) {
                Logger.logWarning(e);
            }
        }
    }
}
