package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class SessionController implements LifecycleCallbacks.ForegroundListener {
    private final EventManager eventQueue;
    private final RecordingManager recordingManager;
    private final SessionStore sessionStore;
    private final SharedPreferences prefs;
    private boolean sentStartedEvent;

    SessionController(@NonNull Context context) {
        // Initializes the dependencies if needed, so this class can be created before anything
        // else.
        final DependencyManager dependencies = DependencyManager.init(context);
        eventQueue = dependencies.getEventQueue();
        recordingManager = dependencies.getRecordingManager();
        sessionStore = dependencies.getSessionStore();
        prefs = dependencies.getPrefs();
    }

    @Override
    public void onForegrounded() {
        startSession(null, false);
    }

    @Override
    public void onPaused() {
        recordingManager.pauseAsync();
    }

    @Override
    public void onResumed() {

    }

    @Override
    public void onBackgrounded() {
        // The ended event uses the current id before it is cleared, so it is paired with its own
        // session.
        final SessionEndedEvent sessionEndedEvent = SessionEndedEvent.create(sessionStore.getSessionId());
        eventQueue.addEvent(sessionEndedEvent);
        // Flushed right away because the app is going to the background.
        eventQueue.flush();
        sessionStore.clearSessionId();
        sentStartedEvent = false;
        recordingManager.pauseAsync();
        // The offset is saved so a later launch can restore local time.
        prefs.edit().putLong("garlador-local-time-offset", TimeSource.localTimeOffset()).apply();
    }

    /**
     * Queues a session started event, unless one was already sent for this session.
     *
     * @param referralUrl The url the app was opened with, may be null.
     * @param force Set to true to queue the event even if one was already sent.
     */
    void startSession(@Nullable Uri referralUrl, boolean force) {
        if (force || !this.sentStartedEvent) {
            final SessionStartedEvent sessionStartedEvent = SessionStartedEvent.create(sessionStore.getSessionId(), referralUrl);
            this.eventQueue.addEvent(sessionStartedEvent);
        }
        // Marked as sent even when nothing was queued, so only force or backgrounding allows a new
        // event.
        this.sentStartedEvent = true;
    }
}
