/*
 * Coordinates recordings on its own handler thread: it picks, restores or creates the current
 * recording, starts and stops its capture loop, and saves, loads or deletes state through
 * RecordingStorage. queueFrame passes a view, config and snapshot flag through a pool of three
 * CaptureParams and a queue to FrameCaptureTask, which calls processFrame on the handler.
 * processFrame switches to the matching recording, captures one frame and deletes media built from
 * earlier frames. currentRecording changes only in switchRecording and deleteRecording. enabled
 * decides whether a finished recording is kept when switching away, and capturing tracks whether
 * the capture loop is running.
 */
package co.garlador.garlador;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

class RecordingManager {
    /**
     * Static, so every manager and every Recording share one capturer; getScreenCapture creates it
     * lazily.
     */
    protected static ViewCapturer screenCapture;
    private final AtomicBoolean enabled;
    private final AtomicBoolean capturing;
    private final Context context;
    private final RecordingStorage storage;
    /**
     * paramsQueue and pool both hold at most three, and only three CaptureParams exist, so one
     * object moves from pool to queue and back in FrameCaptureTask's finally.
     */
    private final ArrayBlockingQueue<CaptureParams> paramsQueue;
    private final ArrayBlockingQueue<CaptureParams> pool;
    private final FrameCaptureTask captureTask;
    /**
     * Volatile; methods read it once into a local so the checks and the calls that follow use the
     * same reference.
     */
    private volatile Recording currentRecording;
    @NonNull
    private volatile RecordingConfig defaultConfig;
    private Handler handler;
    private EventManager eventManager;
    private SessionStore sessionStore;

    public RecordingManager(Context context) {
        this.enabled = new AtomicBoolean(false);
        this.capturing = new AtomicBoolean(false);
        this.handler = AppUtils.createHandler("RecordingManager");
        this.captureTask = new FrameCaptureTask();
        this.paramsQueue = new ArrayBlockingQueue<CaptureParams>(3);
        this.pool = new ArrayBlockingQueue<CaptureParams>(3);
        this.defaultConfig = new RecordingConfig();
        DependencyManager locator = DependencyManager.getInstance();
        this.context = context.getApplicationContext();
        this.storage = locator.getRecordingStorage();
        this.eventManager = locator.getEventQueue();
        this.sessionStore = locator.getSessionStore();
        initPool();
    }

    private void initPool() {
        for (int i = 0; i < 3; i++) {
            pool.add(new CaptureParams());
        }
    }

    void setConfig(@Nullable RecordingConfig config) {
        if (config == null) {
            defaultConfig = new RecordingConfig();
            return;
        }
        defaultConfig = config;
    }

    @NonNull
    RecordingConfig getConfig() {
        return defaultConfig;
    }

    void updateOverflow(int scoreChange) {
        Recording recording = currentRecording;
        // Score changes are dropped unless a capture loop is running for an existing recording.
        if (!capturing.get() || recording == null) {
            return;
        }
        recording.getOverflowStrategy().registerScoreChange(scoreChange);
    }

    @NonNull
    Recording getOrCreateRecording(@Nullable RecordingConfig config) {
        if (config == null) {
            config = new RecordingConfig();
        }
        // An existing recording, in memory or in storage, wins. Otherwise a new one is built from
        // the config, but it is neither made current nor saved here.
        Recording recording = findRecording(config.getRecordingId());
        if (recording != null) {
            return recording;
        }
        recording = config.createRecorder(context);
        Logger.logWarning("Created new recording " + recording);
        return recording;
    }

    @Nullable
    Recording findRecording(@Nullable String id) {
        if (id == null) {
            // A null id becomes the empty string, the identifier a null config maps to elsewhere.
            id = "";
        }
        final Recording currentRecording = this.currentRecording;
        if (currentRecording != null && currentRecording.getIdentifier().equals(id)) {
            Logger.logWarning("Getting in-memory recording");
            return currentRecording;
        }

        final Recording storedRecording = storage.load(id);
        if (storedRecording != null) {
            Logger.logWarning("Getting restored recording " + storedRecording);
            return storedRecording;
        }
        return null;
    }

    public void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
    }

    public boolean isEnabled() {
        return enabled.get();
    }

    /**
     * Returns the frame count, or 0 when no recording exists.
     */
    public int getNumberOfFrames(@Nullable final String identifier) {
        final Recording recording = findRecording(identifier);
        if (recording == null) {
            return 0;
        }
        return recording.getFrameCount();
    }

    public int getFrameRate(@Nullable String id) {
        if (id == null) {
            id = "";
        }
        // When no recording with this id exists, a new one is created just to read its initial
        // frame rate, which equals the configured target rate.
        return getOrCreateRecording(new RecordingConfig().id(id)).getFrameRate();
    }

    void startCapture(View view, @NonNull RecordingConfig config) {
        Recording recording = currentRecording;
        // When this recording is already capturing, the call does nothing, so repeated starts do
        // not launch a second DelayedCapture loop.
        if (recording != null && recording.matchesConfig(config) && capturing.get()) {
            return;
        }
        if (!enabled.get()) {
            AppUtils.ensureDirectories(context);
        }
        recording = switchRecording(config);
        recording.scheduleCapture(view);
        capturing.set(true);
        // Clearing the media id after starting means processFrame finds no earlier media to delete
        // for this recording.
        recording.clearMediaId();
    }

    void scheduleCapture(final View view, RecordingConfig config) {
        // A null config falls back to the default config current at scheduling time, not at run
        // time.
        final RecordingConfig newConfig = config == null ? defaultConfig : config;
        post(new Runnable() {
            @Override
            public void run() {
                startCapture(view, newConfig);
            }
        });
    }

    void processFrame(@Nullable View view, @Nullable RecordingConfig config, boolean isSnapshot) {
        Recording recording = switchRecording(config);
        recording.captureFrame(view, isSnapshot);

        String mediaId = recording.getMediaId();
        // The id is read and then cleared, so the files below are deleted once per media id.
        recording.clearMediaId();

        // A new frame was captured, so media generated earlier is stale and gets deleted.
        if(mediaId == null) {
            return;
        }

        for(MediaFormat format : MediaFormat.values()) {
            File mediaFile = format.createFile(context, recording.getIdentifier(), mediaId);
            boolean result = AppUtils.deleteFile(mediaFile);
            if(!result) {
                Logger.logFormat(
                        "Unable to delete %s file for recording. Share media may be stale. File path: %s",
                        format.extension,
                        mediaFile.getAbsolutePath()
                );
            }
        }
    }

    void queueFrame(@Nullable View view, @Nullable RecordingConfig config, boolean isSnapshot) {
        CaptureParams params = pool.poll();
        // The pool is empty only while three captures are already queued, and the frame is then
        // dropped.
        if (params == null) {
            Logger.logFormat("Failed to set parameters for frame capture, skipping frame");
            return;
        }
        params.set(view, config, isSnapshot);
        // add cannot overflow, because the queue never holds more than the three pooled objects.
        paramsQueue.add(params);
        post(captureTask);
    }

    /**
     * Returns the recording matching config and makes it current. A matching unfinished one is
     * kept as is. A matching finished one is deleted and replaced. Any other current recording is
     * paused, then saved or deleted.
     */
    private Recording switchRecording(@Nullable RecordingConfig config) {
        // Pause the current recording unless it is the requested, unfinished one.
        Recording currentRecording = this.currentRecording;
        if (currentRecording != null) {
            if (currentRecording.matchesConfig(config)) {
                if (!currentRecording.isFinished()) {
                    return currentRecording;
                }
                Logger.logWarning("Pausing and deleting current finished recording");
                currentRecording.release();
                storage.delete(currentRecording);
            } else {
                // Just pause it.
                Logger.logWarning("Pausing current recording");
                currentRecording.release();
                // If this recording is finished, and the SDK is not enabled, then it is deleted.
                boolean shouldSave = !currentRecording.isFinished() || enabled.get();
                if (shouldSave) {
                    Logger.logWarning("Persisting the paused recording to disk");
                    storage.save(currentRecording);
                } else {
                    storage.delete(currentRecording);
                }
            }
        }

        String identifier = config != null ? config.getRecordingId() : "";
        // Load existing recording if exists.
        Recording loaded = storage.load(identifier);
        // An unfinished stored recording is resumed, while a finished one is deleted and a fresh
        // recording is built below.
        if (loaded != null) {
            if (!loaded.isFinished()) {
                Logger.logInfo("Restored recording %s", loaded);
                this.currentRecording = loaded;
                return loaded;
            }

            Logger.logInfo("Deleting finished recording %s", loaded);
            storage.delete(loaded);
        }

        // The new recording is built from the default config merged with the requested one, so a
        // null config yields the defaults.
        loaded = defaultConfig
        .merge(config)
        .createRecorder(context);
        Logger.logInfo("Loaded new recording %s", loaded);

        this.currentRecording = loaded;
        return loaded;
    }

    void finishCurrent() {
        Recording recording = this.currentRecording;
        if (recording == null) {
            return;
        }

        // currentRecording stays set after finishing, so the next switchRecording with the same id
        // sees it finished, deletes it and starts a new one.
        recording.finish();
        storage.save(recording);
        capturing.set(false);
    }

    void finishAsync() {
        post(new Runnable() {
            @Override
            public void run() {
                finishCurrent();
            }
        });
    }

    public void pauseCurrent() {
        Recording recording = this.currentRecording;
        if (recording == null) {
            return;
        }

        // Pausing releases without setting a finish date, so the saved recording stays unfinished
        // and switchRecording restores it later.
        recording.release();
        storage.save(recording);
        capturing.set(false);
    }

    void pauseAsync() {
        post(new Runnable() {
            @Override
            public void run() {
                pauseCurrent();
            }
        });
    }

    public void deleteRecording(@Nullable String id) {
        if (id == null) {
            id = "";
        }
        final String finalId = id;
        // Runs on the handler, so the deletion is ordered after captures already posted there. A
        // matching current recording is finished and dropped before its files are removed.
        post(new Runnable() {
            @Override
            public void run() {
                final Recording currentRecording = RecordingManager.this.currentRecording;
                if (currentRecording != null && finalId.equals(currentRecording.getIdentifier())) {
                    currentRecording.finish();
                    RecordingManager.this.currentRecording = null;
                }
                storage.delete(finalId);
            }
        });
    }

    @Nullable
    PreviewData getPreview(@Nullable String id, String sharingUrlPath) {
        if (id == null) {
            id = "";
        }
        return buildPreview(getOrCreateRecording(new RecordingConfig().id(id)), sharingUrlPath);
    }

    @Nullable
    PreviewData buildPreview(@NonNull Recording recording, String sharingUrlPath) {
        PreviewData previewData = PreviewData.create(context, recording);
        // No preview is returned for a recording without frames; otherwise an ActivityEvent for
        // the current session is recorded first.
        if (previewData.getNumberOfFrames() == 0) {
            return null;
        }

        final ActivityEvent activity = ActivityEvent.create(sessionStore.getSessionId());
        eventManager.addEvent(activity);

        return previewData;
    }

    static ViewCapturer getScreenCapture() {
        if (screenCapture == null) {
            // The default capturer is a DefaultScreenCapture with scale 0 unless setScreenCapture
            // installed another one before this call.
            screenCapture = new DefaultScreenCapture(0);
        }
        return screenCapture;
    }

    static void setScreenCapture(ViewCapturer screenCapture) {
        RecordingManager.screenCapture = screenCapture;
    }

    void post(Runnable runnable) {
        handler.post(runnable);
    }

    private class CaptureParams {
        private View view;
        private RecordingConfig config;
        private boolean isSnapshot;

        /**
         * The setter and the getters share the object's monitor, so the handler thread reads the
         * view, config and flag stored by queueFrame as one set.
         */
        synchronized void set(@Nullable View view, @Nullable RecordingConfig config, boolean isSnapshot) {
            this.view = view;
            this.config = config;
            this.isSnapshot = isSnapshot;
        }

        public synchronized View getView() {
            return view;
        }

        public synchronized RecordingConfig getConfig() {
            return config;
        }

        public synchronized boolean isSnapshot() {
            return isSnapshot;
        }
    }

    private class FrameCaptureTask implements Runnable {

        @Override
        public void run() {
            CaptureParams params = null;
            try {
                // Each post of this task follows one add to the queue, so normally one set of
                // parameters is waiting.
                params = paramsQueue.poll();
                if (params == null) {
                    Logger.logWarning("No params available for capture, skipping frame");
                    return;
                }
                processFrame(params.getView(), params.getConfig(), params.isSnapshot());
            } finally {
                if (params != null) {
                    // Clearing the fields drops the View reference before the object goes back to
                    // the pool, and finally returns it even when processFrame throws.
                    params.set(null, null, false);
                    pool.add(params);
                }
            }
        }
    }
}
