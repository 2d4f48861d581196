package co.garlador.garlador;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Entry point of the Garlador SDK: recording, sharing and deep link handling.
 */
public class Garlador {

    /**
     * Singleton instance of the Garlador SDK
     */
    private static volatile Garlador instance = null;

    /**
     * If a deeplink is received before start, it is handled when <code>start()</code> is called
     */
    private static Uri pendingDeepLink = null;
    /**
     * Set by <code>Garlador.resetIdentity()</code>; causes a new device id to be generated on next start.
     */
    private static boolean identityReset;
    private final Object lock = new Object();
    /**
     * Application context
     */
    private final Context appContext;
    private final RecordingManager recorder;
    private final EventManager eventManager;
    private final ShareEventHandler eventTracker;
    /**
     * Handles when sessions begin and end.
     */
    private final SessionController sessionController;
    /**
     * Retries pending uploads.
     */
    private final RetryPolicy retryPolicy;
    private final ShareManager shareManager;
    private final ReferralManager referralManager;
    private final ApiClient apiClient;
    private ReferralCode referralCode;

    /**
     * The physical creation of the Garlador component.
     *
     * @param context     The context.
     * @param apiKey      Used to authenticate HTTP requests
     * @param config      The user specified config
     */
    Garlador(@NonNull Context context, @NonNull String apiKey, @NonNull GarladorConfig config) {
        Logger.setPackageName(context.getPackageName());
        Logger.init();

        // Parse the API key.
        ApiKeyPair keyPair = ApiKeyPair.parse(apiKey);

        //Grab application context
        appContext = context.getApplicationContext();

        //Initiates container to store important objects that can be accessed from anywhere.
        DependencyManager globals = DependencyManager.init(appContext);

        SharedPreferences prefs = globals.getPrefs();

        referralManager = globals.getReferralManager();

        final DeviceIdentifier deviceId = new DeviceIdentifier(context);

        // A reset requested through resetIdentity() before this construction is applied exactly
        // once here, and the flag is cleared so later instances keep the new id.
        if (identityReset) {
            deviceId.regenerate();
            identityReset = false;
        }

        // The stored clock offset is restored before the API client is created, with 0 meaning no
        // correction when nothing was saved yet.
        TimeSource.setOffset(prefs.getLong("garlador-local-time-offset", 0));

        //Grab name and version of the app
        String name = appContext.getPackageName();
        // "NA" is sent as the version when the package manager cannot find this package.
        String version = "NA";
        try {
            version = appContext.getPackageManager().getPackageInfo(name, 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        //Creates the object that is used to contact the servers.
        apiClient = globals.createApiClient(keyPair.getApiKey(), keyPair.getSecret(), deviceId,
                "https://api.sharing.example",
                name, version,
                config.getWrapperName(), config.getWrapperVersion());

        eventTracker = new ShareEventHandler(keyPair.getDefaultSharingPath(), referralManager, prefs, config.getBaseEventListener());
        // The tracker is attached as the client's referral listener right after both exist, so
        // responses from the first request can already reach it.
        apiClient.setReferralListener(eventTracker);

        Logger.setApiClient(apiClient);

        eventManager = globals.getEventQueue();
        globals.startServices();
        //The recorder is used to capture frames
        recorder = globals.getRecordingManager();

        //The shareManager handles shares.
        shareManager = globals.getShareManager();

        // On each retry, failed media uploads are retried before unfinished shares are uploaded,
        // and the stored events are sent last.
        retryPolicy = new RetryPolicy(appContext, new RetryPolicy.Listener() {
            @Override
            public void onRetry() {
                shareManager.retryMediaUploads();
                shareManager.uploadUnfinishedShares();
                eventManager.scheduleSend();
            }
        });
        apiClient.setRetryPolicy(retryPolicy);

        // Will add an ActivityLifecycleCallback which will listen for application entries and exits.
        sessionController = globals.getSessionController(appContext);
        // The cast assumes getApplicationContext() returns the Application, which holds for
        // contexts of a normal app process.
        final LifecycleCallbacks callbacks =
                new LifecycleCallbacks(sessionController);
        ((Application) appContext).registerActivityLifecycleCallbacks(callbacks);

        // If the <code>Garlador</code> component was created in an <code>Activity</code> we need
        // to manually trigger the lifecycle methods we may have missed.
        if (context instanceof Activity) {
            // Creation from an Activity happens after that Activity's own create, start and resume
            // callbacks already fired, so they are replayed by hand to let the session begin.
            final Activity activity = (Activity) context;
            // A null bundle is passed because no saved state is available at this point.
            callbacks.onActivityCreated(activity, null);
            callbacks.onActivityStarted(activity);
            callbacks.onActivityResumed(activity);
        }

        // Retrieve host application version for submitting with session event.
        final String hostVersion = getHostVersion(context);
        // The host version is only set when it was found; otherwise any earlier value is kept.
        if (hostVersion != null) {
            SessionEvent.setHostVersion(hostVersion);
        }

        // Listen for the share target selected by the user.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            appContext.registerReceiver(new ShareSelectedReceiver(shareManager),
                    new IntentFilter("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED"));
        }

        // The same listener given to the event tracker is also stored in the settings, where
        // setShareListener() can later replace it.
        globals.getSettings().setBaseEventListener(config.getBaseEventListener());
    }

    /**
     * Starts the <code>RetryPolicy</code> and posts the install info tasks.
     */
    private void runStartupTasks() {
        // The retry policy is started before install info is posted, so uploads triggered by it
        // can be retried.
        retryPolicy.start();
        apiClient.postOnHandler(new Runnable() {
            @Override
            public void run() {
                AppUtils.sendInstallInfo(AppUtils.getInstallInfo(appContext));
            }
        });

        // This work runs on the share controller's queue, not on the caller's thread.
        shareManager.post(new Runnable() {
            @Override
            public void run() {
                // Installation is only marked when keeping completed recordings is disabled.
                if (!recorder.isEnabled()) {
                    AppUtils.markInstalled(appContext.getApplicationContext());
                }
                AppUtils.sendInstallInfo(AppUtils.getInstallInfo(appContext));
            }
        });
    }

    /**
     * Looks up the version of the host application.
     *
     * @param context The current application context
     * @return The version name of the host application, or null if it could not be found
     */
    @Nullable
    private String getHostVersion(@NonNull Context context) {
        final PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The Log.w overload taking a throwable is used here, so the "%s" is printed as is and
            // not formatted.
            Log.w("Garlador", "Could not retrieve host application version: %s", e);
            return null;
        }
    }

    /**
     * Starts the Garlador SDK using the given API key. This should be used as early in
     * your application lifecycle as possible.
     *
     * @param context The current application context
     * @param token   API key that is used to authenticate requests
     * @return The object created or null if there was a problem.
     */
    @Keep
    @Nullable
    public static Garlador start(@NonNull Context context, @NonNull String token) {
        return start(context, token, new GarladorConfig());
    }

    /**
     * Starts the Garlador SDK using the given API key.
     *
     * @param context       The current application context
     * @param token         API key that is used to authenticate requests
     * @param eventListener Callback for multiple events
     * @return The object created or null if there was a problem.
     * @deprecated Use <code>start(Context, String, GarladorConfig)</code>
     */
    @Deprecated
    @Keep
    @Nullable
    public static Garlador start(@NonNull Context context, @NonNull String token,
                                 @Nullable OnEventsReceivedListener eventListener) {
        return start(context, token, eventListener, null, null);
    }

    /**
     * Starts the Garlador SDK using the given API key. This should be used as early in
     * your application lifecycle as possible.
     *
     * @param context        The current application context
     * @param token          API key that is used to authenticate requests
     * @param eventListener  Callback for multiple events
     * @param wrapperName    Name of the wrapper, if the SDK is not used natively.
     * @param wrapperVersion The wrapper version.
     * @return The object created or null if there was a problem.
     * @deprecated Use <code>start(Context, String, GarladorConfig)</code>
     */
    @Keep
    @Nullable
    @Deprecated
    public static Garlador start(@NonNull Context context, @NonNull final String token,
                                 @Nullable final OnEventsReceivedListener eventListener,
                                 @Nullable String wrapperName, @Nullable String wrapperVersion) {
        // The deprecated overload builds a config and forwards to start(Context, String,
        // GarladorConfig); a wrapper is only set when both name and version are given.
        GarladorConfig config = new GarladorConfig();

        if (wrapperName != null && wrapperVersion != null) {
            config.wrapper(wrapperName, wrapperVersion);
        }

        if (eventListener != null) {
            // Setting this static flag affects every ShareEventHandler, not just this configuration.
            ShareEventHandler.legacyListenerSet = true;
            config.eventListener(new EventListener() {
                @Override
                public void linkClicked(@NonNull LinkClickedEvent event) {
                    // Each new-style event is adapted into a one-element list for the old
                    // listener; "" + path turns a null path into the text "null".
                    Event translated = new Event(EventType.LINK_CLICKED, false, new Event.ParsedLink("" + event.getUrl().getPath(), event.getReferralCode()));
                    eventListener.onEventsReceived(Collections.singletonList(translated));
                }

                @Override
                public void receivedShareOpened(@NonNull ReceivedShareOpenedEvent event) {
                    Share share = event.getShare();
                    String path = null;
                    ReferralCode referralCode = null;
                    // Events without a share are still delivered, with a null referral code and
                    // the path "null".
                    if (share != null) {
                        path = share.getUrl().getPath();
                        referralCode = share.getReferralCode();
                    }
                    Event translated = new Event(EventType.RECEIVED_SHARE_OPENED, event.isFirstSession(), new Event.ParsedLink("" + path, referralCode));
                    translated.setShare(share);
                    translated.setCreatedAt(event.getCreatedAt());
                    // The sender id is carried in the event's data map under "senderUserId".
                    translated.getData().put("senderUserId", event.getSenderUserId());
                    eventListener.onEventsReceived(Collections.singletonList(translated));
                }

                @Override
                public void sentShareOpened(@NonNull SentShareOpenedEvent event) {
                    Share share = event.getShare();
                    String path = null;
                    ReferralCode referralCode = null;
                    if (share != null) {
                        path = share.getUrl().getPath();
                        referralCode = share.getReferralCode();
                    }
                    Event translated = new Event(EventType.SENT_SHARE_OPENED, event.isFirstSession(), new Event.ParsedLink("" + path, referralCode));
                    translated.setShare(share);
                    translated.setCreatedAt(event.getCreatedAt());
                    // The receiver id is carried in the event's data map under "receiverUserId".
                    translated.getData().put("receiverUserId", event.getReceiverUserId());
                    eventListener.onEventsReceived(Collections.singletonList(translated));
                }
            });
        }

        return start(context, token, config);
    }

    /**
     * Starts the Garlador SDK using the given API key. This should be used as early as
     * possible in your application lifecycle.
     *
     * @param context The current application context
     * @param token   API key that is used to authenticate requests
     * @param config  Set of configuration values
     * @return The object created or null if there was a problem.
     */
    @Keep
    @Nullable
    public static Garlador start(@NonNull Context context, @NonNull String token, @Nullable GarladorConfig config) {
        final long startTime = System.nanoTime();
        try {
            // Double-checked locking: the unsynchronized read of the volatile instance skips the
            // monitor once started, and the second check inside the block stops two racing callers
            // from both constructing.
            if (instance == null) {
                boolean created = false;
                synchronized (Garlador.class) {
                    if (instance == null) {
                        // A null config is replaced by an empty one, so the constructor never has
                        // to check for it.
                        instance = new Garlador(context, token, config != null ? config : new GarladorConfig());
                        created = true;
                    }
                }
                // Startup tasks run outside the class lock and only for the caller that created
                // the instance, so they run once per process even if start() is called repeatedly.
                if (created) {
                    instance.runStartupTasks();
                }
            }

            // A Garlador link that arrived before start() is replayed here, on this and every
            // later start() call while it is still set, then cleared so it is delivered once.
            if (pendingDeepLink != null) {
                handleDeepLink(pendingDeepLink);
                pendingDeepLink = null;
            }

            Logger.logTiming("start", startTime);
            return instance;
        } catch (RuntimeException e) {
            Logger.logError(e);
            return instance;
        }
    }

    /**
     * Handles a deep link that may belong to Garlador.
     *
     * @param uri The uri that was clicked
     * @return If the deep link was handled
     */
    @Keep
    public static boolean handleDeepLink(@Nullable Uri uri) {
        final long startTime = System.nanoTime();
        try {
            // A null uri and a uri that is not recognised as Garlador's are both reported as not
            // handled and are never stored for later.
            if (uri == null) {
                return false;
            } else if (!AppUtils.isGarladorUri(uri)) {
                Log.d("Garlador", String.format(Locale.ENGLISH, "Ignoring apparently non-Garlador Uri: %s", uri.toString()));
                return false;
            }

            // Without an instance the link is kept for start() and false is returned; only the
            // most recent such link is kept, since a later one overwrites it.
            Garlador instance = getInstance();
            if (instance == null) {
                pendingDeepLink = uri;
                Logger.logDebug("Saving pre-start() url for later");
                return false;
            }

            Event.ParsedLink parsedLink = Event.fromUri(uri, instance.referralManager);

            LinkClickedEvent event = new LinkClickedEvent(Uri.parse(parsedLink.url), parsedLink.referralCode);
            // The referral code of the most recent handled link is remembered on the instance.
            instance.referralCode = parsedLink.referralCode;

            // The session is started with the clicked uri before the click event is tracked.
            instance.sessionController.startSession(uri, true);
            instance.eventTracker.onLinkClicked(event);
            Logger.logTiming("handleDeepLink", startTime);
            return true;
        } catch (RuntimeException e) {
            Logger.logError(e);
            return false;
        }
    }

    /**
     * Starts recording the given view.
     *
     * @param view The object to be recorded.
     */
    @Keep
    public void startRecording(@Nullable View view) {
        startRecording(view, null);
    }

    /**
     * Starts recording the given view.
     *
     * @param view   The object to be recorded.
     * @param config Used to override the default recording config.
     */
    @Keep
    public void startRecording(@Nullable View view, @Nullable RecordingConfig config) {
        // Recording requires JELLY_BEAN_MR2 or above
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logger.logInfo("Recording and encoding require at least API 18");
            return;
        }

        final long startTime = System.nanoTime();
        try {
            recorder.scheduleCapture(view, config);
            Logger.logTiming("startRecording", startTime);
        } catch (RuntimeException e) {
            Logger.logError(e);
        }
    }

    /**
     * Stops the current recording.
     */
    @Keep
    public void stopRecording() {
        // Recording requires JELLY_BEAN_MR2 or above
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logger.logInfo("Recording and encoding require at least API 18");
            return;
        }

        final long startTime = System.nanoTime();
        try {
            recorder.finishAsync();

            // A due refresh of the share targets is also triggered here on API levels above 25.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                shareManager.refreshPackagesIfDue();
            }

            Logger.logTiming("stopRecording", startTime);
        } catch (RuntimeException e) {
            Logger.logError(e);
        }
    }

    /**
     * Registers a score change of 1 for the current recording.
     */
    @Keep
    public void registerScoreChange() {
        registerScoreChange(1);
    }

    /**
     * Registers a score change for the current recording.
     *
     * @param scoreChange Score change since the previous frame
     */
    @Keep
    public void registerScoreChange(int scoreChange) {
        final long startTime = System.nanoTime();
        // This call has no exception guard, unlike the other recording calls, so a runtime failure
        // reaches the caller.
        recorder.updateOverflow(scoreChange);
        Logger.logTiming("registerScoreChange", startTime);
    }

    /**
     * Pauses recording and returns a <code>GifImageView</code> for the default recording.
     *
     * @return <code>GifImageView</code> that contains recorded clip
     */
    @Keep
    @Nullable
    public GifImageView renderPreviewOfGif() {
        // The empty id is passed on to the recorder, which decides which recording it selects.
        return renderPreviewOfGif("");
    }

    /**
     * Pauses recording and returns a <code>GifImageView</code> for the given recording.
     *
     * @param id Id of the recording
     * @return <code>GifImageView</code> containing recorded clip
     */
    @Keep
    @Nullable
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public GifImageView renderPreviewOfGif(@Nullable String id) {
        // Recording requires JELLY_BEAN_MR2 or above
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logger.logInfo("Recording and encoding require at least API 18");
            return null;
        }

        // Recording is paused before the preview is built, so the preview covers the frames
        // captured so far.
        pauseRecording();

        final long startTime = System.nanoTime();
        try {
            final PreviewData frames = getPreviewDataForRecording(id);
            // A missing preview gives null without logging timing.
            if (frames == null) {
                return null;
            }
            final GifImageView result = new GifImageView(appContext, frames);
            Logger.logTiming("renderPreviewOfGif", startTime);
            return result;
        } catch (RuntimeException e) {
            Logger.logError(e);
            return null;
        }
    }

    /**
     * Queries for the number of frames stored for the recording specified.
     *
     * @param id Id of the recording
     * @return number of frames for the recording, 0 on error.
     */
    @Keep
    public int getNumberOfFrames(@Nullable String id) {
        final long startTime = System.nanoTime();
        try {
            // This forwards to getNumberOfFrames and returns its value as the frame count; 0 is
            // returned on failure.
            return recorder.getNumberOfFrames(id);
        } catch (RuntimeException e) {
            Logger.logError(e);
            return 0;
        } finally {
            Logger.logTiming("getNumberOfFrames", startTime);
        }
    }

    /**
     * Queries for the score of the recording specified.
     *
     * @param id Id of the recording
     * @return score of the recording, or -1 if there is none.
     */
    @Keep
    public int getRecordingScore(@Nullable String id) {
        final long startTime = System.nanoTime();
        try {
            final Recording recording = recorder.findRecording(id);
            if (recording == null) {
                Logger.logInfo("No recording");
                return -1;
            }
            return recording.getRecordingScore();
        } catch (RuntimeException e) {
            Logger.logError(e);
            return -1;
        } finally {
            Logger.logTiming("getRecordingScore", startTime);
        }
    }

    /**
     * Queries for the frame rate of the recording specified.
     *
     * @param id Id of the recording
     * @return frame rate of the specified recording, 10 on error.
     */
    @Keep
    public int getFrameRate(@Nullable String id) {
        final long startTime = System.nanoTime();
        try {
            return recorder.getFrameRate(id);
        } catch (RuntimeException e) {
            Logger.logError(e);
            // 10 is the fallback frame rate returned when the lookup throws.
            return 10;
        } finally {
            Logger.logTiming("getFrameRate", startTime);
        }
    }

    /**
     * Generates a <code>PreviewData</code> instance that contains all the data needed
     * to preview a recording.
     *
     * @param id Id of the recording
     * @return a <code>PreviewData</code> instance, or <code>null</code>.
     */
    @Keep
    @Nullable
    public PreviewData getPreviewDataForRecording(@Nullable String id) {
        // Recording requires JELLY_BEAN_MR2 or above
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logger.logInfo("Recording and encoding require at least API 18");
            return null;
        }

        Logger.beginSection("preview");
        try {
            final String sharingUrlPath = eventTracker.getSharingUrlPath();
            return recorder.getPreview(id, sharingUrlPath);
        } catch (RuntimeException e) {
            Logger.logError(e);
            return null;
        } finally {
            Logger.endSection();
        }
    }

    /**
     * Sets the default recording config.
     *
     * @param config Base recording values
     */
    @Keep
    public void setDefaultRecordingConfig(@Nullable RecordingConfig config) {
        recorder.setConfig(config);
    }

    /**
     * Returns the default recording config.
     *
     * @return base recording values
     */
    @Keep
    @NonNull
    public RecordingConfig getDefaultRecordingConfig() {
        return recorder.getConfig();
    }

    /**
     * Sets the default share config.
     *
     * @param config Base share values.
     */
    @Keep
    public void setDefaultShareConfig(@Nullable ShareConfig config) {
        shareManager.setShareConfig(config);
    }

    /**
     * Returns the default share config.
     *
     * @return base share values
     */
    @Keep
    @NonNull
    public ShareConfig getDefaultShareConfig() {
        return shareManager.getShareConfig();
    }

    /**
     * Specifies if completed recordings should be kept.
     *
     * @param enabled Whether the recordings should be kept
     */
    @Keep
    public void setKeepCompletedRecordings(boolean enabled) {
        recorder.setEnabled(enabled);
    }

    /**
     * Adds a frame to the current recording.
     *
     * @param view The root view to capture.
     */
    @Keep
    public void captureFrame(@Nullable View view) {
        captureFrame(view, null, false);
    }

    /**
     * Adds a frame to the current recording.
     *
     * @param view   The root view to capture.
     * @param config Used to override the default recording config.
     */
    @Keep
    public void captureFrame(@Nullable View view, @Nullable RecordingConfig config) {
        captureFrame(view, config, false);
    }

    /**
     * Adds a frame to the current recording.
     *
     * @param view      The root view to capture.
     * @param config    Used to override the default recording config.
     * @param shouldEnd Whether the recording should stop.
     */
    @Keep
    public void captureFrame(@Nullable View view, @Nullable RecordingConfig config, boolean shouldEnd) {
        // Recording requires JELLY_BEAN_MR2 or above
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logger.logInfo("Recording and encoding require at least API 18");
            return;
        }

        final long startTime = System.nanoTime();
        try {
            recorder.queueFrame(view, config, shouldEnd);
            Logger.logTiming("captureFrame", startTime);
        } catch (RuntimeException e) {
            Logger.logError(e);
        }
    }

    /**
     * Pause the ongoing recording.
     */
    @Keep
    public void pauseRecording() {
        // Recording requires JELLY_BEAN_MR2 or above
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logger.logInfo("Recording and encoding require at least API 18");
            return;
        }

        final long startTime = System.nanoTime();
        try {
            recorder.pauseAsync();

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                shareManager.refreshPackagesIfDue();
            }

            Logger.logTiming("pauseRecording", startTime);
        } catch (RuntimeException e) {
            Logger.logError(e);
        }
    }

    /**
     * Deletes the specified recording.
     *
     * @param recordingId Id of the recording to be deleted.
     */
    @Keep
    public void deleteRecording(@Nullable String recordingId) {
        // Recording requires JELLY_BEAN_MR2 or above
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logger.logInfo("Recording and encoding require at least API 18");
            return;
        }

        final long startTime = System.nanoTime();
        try {
            recorder.deleteRecording(recordingId);
            Logger.logTiming("deleteRecording", startTime);
        } catch (RuntimeException e) {
            Logger.logError(e);
        }
    }

    /**
     * Sets the default color table for encoding GIFs.
     *
     * @param table color table to use when encoding GIFs.
     */
    @Keep
    public void setGifColorTable(@NonNull GifColorTable table) {
        // The table is stored in a static field, so it applies to every later GIF encode in the
        // process, not only this instance's.
        GifWriter.defaultColorTable = table;
    }

    /**
     * Pauses recording and starts the sharing flow.
     *
     * @param activity Activity that will be used to present the sharing screen
     */
    @Keep
    public void share(@NonNull Activity activity) {
        shareInternal(activity, null, null);
    }

    /**
     * Pauses recording and starts the sharing flow.
     *
     * @param activity Activity that will be used to present the sharing screen
     * @param config   Used to override the default share config.
     */
    @Keep
    public void share(@NonNull Activity activity, @Nullable ShareConfig config) {
        shareInternal(activity, config, null);
    }

    void shareInternal(@NonNull Activity activity, @Nullable ShareConfig config, @Nullable Bundle data) {
        Logger.beginSection("share");
        try {
            // Recording is paused before the share screen opens; the null argument means no preset
            // share target is passed.
            recorder.pauseAsync();
            final String sharingUrlPath = eventTracker.getSharingUrlPath();
            shareManager.share(activity, config, sharingUrlPath, null, data);
        } catch (RuntimeException e) {
            Logger.logError(e);
        } finally {
            Logger.endSection();
        }
    }

    /**
     * Shares the current recording using Messenger.
     *
     * @param activity Activity that will be used to present the sharing screen
     */
    @Keep
    public void shareToMessenger(@NonNull Activity activity) {
        shareToMessenger(activity, null);
    }

    /**
     * Shares the current recording using Twitter.
     *
     * @param activity Activity that will be used to present the sharing screen
     */
    @Keep
    public void shareToTwitter(@NonNull Activity activity) {
        shareToTwitter(activity, null);
    }

    /**
     * Shares the current recording using Messages.
     *
     * @param activity Activity that will be used to present the sharing screen
     */
    @Keep
    public void shareToMessages(@NonNull Activity activity) {
        shareToMessages(activity, null);
    }

    /**
     * Shares the current recording using Email.
     *
     * @param activity Activity that will be used to present the sharing screen
     */
    @Keep
    public void shareToMail(@NonNull Activity activity) {
        shareToMail(activity, null);
    }

    /**
     * Shares the current recording using Messenger.
     *
     * @param activity Activity that will be used to present the sharing screen
     */
    @Keep
    public void shareToMessenger(@NonNull Activity activity, @Nullable ShareConfig config) {
        Logger.beginSection("share");
        try {
            recorder.pauseAsync();
            final String sharingUrlPath = eventTracker.getSharingUrlPath();
            shareManager.shareToMessenger(activity, config, sharingUrlPath);
        } catch (RuntimeException e) {
            Logger.logError(e);
        } finally {
            Logger.endSection();
        }
    }

    /**
     * Shares the current recording using Twitter.
     *
     * @param activity Activity that will be used to present the sharing screen
     */
    @Keep
    public void shareToTwitter(@NonNull Activity activity, @Nullable ShareConfig config) {
        Logger.beginSection("share");
        try {
            recorder.pauseAsync();
            final String sharingUrlPath = eventTracker.getSharingUrlPath();
            shareManager.shareToTwitter(activity, config, sharingUrlPath);
        } catch (RuntimeException e) {
            Logger.logError(e);
        } finally {
            Logger.endSection();
        }
    }

    /**
     * Shares the current recording using Messages.
     *
     * @param activity Activity that will be used to present the sharing screen
     */
    @Keep
    public void shareToMessages(@NonNull Activity activity, @Nullable ShareConfig config) {
        Logger.beginSection("share");
        try {
            recorder.pauseAsync();
            final String sharingUrlPath = eventTracker.getSharingUrlPath();
            shareManager.shareToMessages(activity, config, sharingUrlPath);
        } catch (RuntimeException e) {
            Logger.logError(e);
        } finally {
            Logger.endSection();
        }
    }

    /**
     * Shares the current recording using Email.
     *
     * @param activity Activity that will be used to present the sharing screen
     */
    @Keep
    public void shareToMail(@NonNull Activity activity, @Nullable ShareConfig config) {
        Logger.beginSection("share");
        try {
            recorder.pauseAsync();
            final String sharingUrlPath = eventTracker.getSharingUrlPath();
            shareManager.shareToEmail(activity, config, sharingUrlPath);
        } catch (RuntimeException e) {
            Logger.logError(e);
        } finally {
            Logger.endSection();
        }
    }

    /**
     * Fetches all the sent shares.
     *
     * @param callback used to deliver shares.
     * @return a list of shares.
     */
    @Keep
    @NonNull
    public List<Share> getShares(@Nullable ShareCallback callback) {
        return getShares(callback, null);
    }

    /**
     * Fetches all the sent shares matching the filter.
     *
     * @param callback used to deliver shares.
     * @param filter   Used to filter out which shares should be delivered
     * @return a list of shares.
     */
    @Keep
    @NonNull
    public List<Share> getShares(@Nullable ShareCallback callback, @Nullable ShareFilter filter) {
        final long startTime = System.nanoTime();
        try {
            if (callback != null) {
                // The tag is only set when a callback is given, so results can be matched to this
                // call.
                ShareCallback.threadName.set(AppUtils.newThreadName("ShareCallback"));
            }
            final List<Share> result = shareManager.fetchShares(callback, filter);
            Logger.logTiming("getShares", startTime);
            return result;
        } catch (RuntimeException e) {
            Logger.logError(e);
            // On failure an empty, unmodifiable list is returned instead of null.
            return Collections.emptyList();
        }
    }

    /**
     * Removes all shares that match the filter.
     *
     * @param filter Selects the shares to remove
     */
    @Keep
    public void deleteShares(@NonNull ShareFilter filter) {
        final long startTime = System.nanoTime();
        try {
            shareManager.removeShares(filter);
            Logger.logTiming("deleteShares", startTime);
        } catch (RuntimeException e) {
            Logger.logError(e);
            return;
        }
    }

    /**
     * Sets a listener that is told when a share was completed, possibly completed or dismissed.
     * Passing null removes the listener.
     *
     * @deprecated Use an <code>EventListener</code> in <code>GarladorConfig</code> instead.
     */
    @Keep
    @Deprecated
    public void setShareListener(@Nullable final ShareListener listener) {
        // Passing null clears the listener stored in the settings, including one set from the
        // start config.
        if (listener == null) {
            DependencyManager.getInstance().getSettings().setBaseEventListener(null);
        } else {
            DependencyManager.getInstance().getSettings().setBaseEventListener(new EventListener() {
                @Override
                public void shareCompleted() {
                    listener.didCompleteShare();
                }

                @Override
                public void sharePossiblyCompleted() {
                    listener.didPossiblyCompleteShare();
                }

                @Override
                public void shareDismissed() {
                    listener.didDismissShare();
                }
            });
        }
    }

    /**
     * Resets the identity of the client: a new device id is generated on the next start.
     */
    @Keep
    public static void resetIdentity() {
        // Only takes effect on the next construction of Garlador; an already running instance
        // keeps its device id.
        identityReset = true;
    }

    // -----------------------------
    // region getters / setters
    // -----------------------------

    @Nullable
    Context getContext() {
        return appContext;
    }
    // endregion

    /**
     * Set how video frames are captured if you use automatic recording by calling
     * <code>startRecording(...)</code>. You can specify <code>VIEW</code>,
     * <code>OPENGLES2</code> or <code>OPENGLES3</code>, depending on
     * which version you use in your app.
     *
     * @param method The method of capture.
     */
    @Keep
    public void setCaptureMethod(CaptureMethod method) {
        // A waitDelta of 0 is passed when none is given.
        setCaptureMethod(method, 0);
    }

    /**
     * Set how video frames are captured if you use automatic recording by calling
     * <code>startRecording(...)</code>. You can specify <code>VIEW</code>,
     * <code>OPENGLES2</code> or <code>OPENGLES3</code>, depending on
     * which version you use in your app.
     *
     * @param method    The method of capture.
     * @param waitDelta Passed on to the screen capture.
     */
    @Keep
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void setCaptureMethod(CaptureMethod method, double waitDelta) {
        final long startTime = System.nanoTime();
        try {
            // Recording requires JELLY_BEAN_MR2 or above
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Logger.logInfo("Recording and encoding require at least API 18");
                return;
            }

            ViewCapturer viewCapturer;

            switch (method) {
                case VIEW:
                    viewCapturer = new DefaultScreenCapture(waitDelta);
                    break;
                case OPENGLES2:
                    viewCapturer = new OpenGLScreenCapture(2, waitDelta);
                    break;
                case OPENGLES3:
                    viewCapturer = new OpenGLScreenCapture(3, waitDelta);
                    break;
                // Unknown methods leave the current capture unchanged; a null method throws in the
                // switch and is logged.
                default:
                    return;
            }

            // The capturer is set statically on RecordingManager, so it applies to all recording,
            // not just this instance.
            RecordingManager.setScreenCapture(viewCapturer);

            Logger.logTiming("setCaptureMethod", startTime);
        } catch (RuntimeException e) {
            Logger.logError(e);
        }
    }

    /**
     * Fetches the current instance of Garlador.
     *
     * @return the current instance
     */
    @Keep
    @Nullable
    public static Garlador getInstance() {
        return instance;
    }

    // -----------------------------
    // region internal global callbacks
    // -----------------------------
    @Keep
    public void setOnUserIdReceivedListener(@NonNull OnUserIdReceivedListener onUserIdReceivedListener) {
        eventTracker.requestUserId(onUserIdReceivedListener);
    }
    // endregion

    /**
     * Listener for events received by the SDK.
     *
     * @deprecated Use an <code>EventListener</code> in <code>GarladorConfig</code> instead.
     */
    @Keep
    @Deprecated
    public interface OnEventsReceivedListener extends BaseCallback {
        /**
         * Called when events have been received.
         *
         * @param events New events.
         */
        void onEventsReceived(@NonNull List<Event> events);
    }

    // -----------------------------
    // region interfaces
    // -----------------------------

    /**
     * Receives the list of sent shares.
     */
    @Keep
    public interface ShareCallback extends BaseCallback {
        /**
         * Called with the sent shares.
         *
         * @param shares The list of previously sent shares
         */
        void shares(@NonNull List<Share> shares);
    }

    /**
     * Decides whether a <code>Share</code> is selected.
     */
    @Keep
    public interface ShareFilter {
        boolean accept(@NonNull Share element);
    }

    /**
     * Called when the user id has been received.
     */
    @Keep
    public interface OnUserIdReceivedListener extends BaseCallback {
        void onUserIdReceived(@NonNull String userId);
    }

    @Deprecated
    @Keep
    public interface ShareListener extends BaseCallback {
        void didCompleteShare();
        void didPossiblyCompleteShare();
        void didDismissShare();
    }

    // -----------------------------
    // region capture method options
    // -----------------------------

    /**
     * Determines how a view will be captured
     */
    @Keep
    public enum CaptureMethod {
        /**
         * Capture using the Android view rendering system.
         */
        VIEW,

        /**
         * Capture OpenGLES 2 view.
         */
        OPENGLES2,

        /**
         * Capture OpenGLES 3 view.
         */
        OPENGLES3,
    }
    // endregion


    // -----------------------------
    // region native render pipeline
    // -----------------------------
    @Keep
    public static void initRenderThread() {
        // Static so native render code can call it before start() has created an instance.
        JNI.initRenderThread();
    }

    @Keep
    public static void notifyRenderComplete() {
        JNI.notifyRenderComplete();
    }

    @Keep
    public static void setDebug(boolean debug) {
        Logger.setDebug(debug);
    }

    @Keep
    public static void submitDebugData(@Nullable String clipId) {
        Logger.submitDebugData(clipId);
    }
    // endregion
}
