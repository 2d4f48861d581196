/*
 * Holds one process-wide set of shared services, each built on first request and then returned
 * unchanged. init must run once with a context before getInstance, which throws otherwise; later
 * init calls return the existing instance and ignore their context. Every getter takes only the
 * lock of its own service, so building one service does not block requests for another. The API
 * client is not built on demand: createApiClient must be called with its settings before
 * getApiClient, which throws until then.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

class DependencyManager {
    /**
     * One lock per service field. A constructor runs while its lock is held, so a constructor that
     * calls another getter, as SessionController's does, nests that getter's lock inside this one.
     */
    private final Object apiClientLock = new Object();
    private final Object cachedPackageManagerLock = new Object();
    private final Object eventQueueLock = new Object();
    private final Object gsonLock = new Object();
    private final Object recordingManagerLock = new Object();
    private final Object recordingStorageLock = new Object();
    private final Object referralManagerLock = new Object();
    private final Object sessionControllerLock = new Object();
    private final Object sessionStoreLock = new Object();
    private final Object prefsLock = new Object();
    private final Object clockProviderLock = new Object();
    private final Object shareManagerLock = new Object();
    private final Object imageCodecLock = new Object();
    private final Object settingsLock = new Object();
    /**
     * The context from the first init call, handed to every service built here except the session
     * controller, which uses the context passed to its getter.
     */
    private final Context context;
    private ApiClient apiClient;
    private CachedPackageManager cachedPackageManager;
    private EventManager eventQueue;
    private Gson gson;
    private RecordingManager recordingManager;
    private RecordingStorage recordingStorage;
    private ReferralManager referralManager;
    private SessionController sessionController;
    private SessionStore sessionStore;
    private SharedPreferences prefs;
    private TimeSource clockProvider;
    private ShareManager shareManager;
    private ImageCodec imageCodec;
    private Settings settings;
    /**
     * Guarded by the class monitor through the static synchronized init and getInstance.
     */
    private static DependencyManager instance;

    private DependencyManager(Context context) {
        this.context = context;
    }

    /**
     * Creates the singleton on the first call only; a later call with another context still
     * returns the first instance bound to the first context.
     */
    @NonNull
    static synchronized DependencyManager init(Context context) {
        if (instance == null) {
            instance = new DependencyManager(context);
        }
        return instance;
    }

    @NonNull
    static synchronized DependencyManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("The DependencyManager must be initialized with a context");
        }
        return instance;
    }

    /**
     * Only the first call builds the client; the arguments of later calls are ignored and the
     * existing client is returned.
     */
    @NonNull
    ApiClient createApiClient(@NonNull String apiKey, @NonNull String apiSecret, @NonNull DeviceIdentifier deviceId, @NonNull String baseUrl, @NonNull String applicationName, @NonNull String applicationVersion, @Nullable String wrapperName, @Nullable String wrapperVersion) {
        synchronized (this.apiClientLock) {
            if (this.apiClient == null) {
                this.apiClient = new ApiClient(apiKey, apiSecret, deviceId, baseUrl, applicationName, applicationVersion, wrapperName, wrapperVersion);
            }
            return this.apiClient;
        }
    }

    /**
     * Throws IllegalStateException until createApiClient has run, so callers depend on that order.
     */
    @NonNull
    ApiClient getApiClient() {
        synchronized (this.apiClientLock) {
            if (this.apiClient == null) {
                throw new IllegalStateException("APIClient is null!");
            }
            return this.apiClient;
        }
    }

    /**
     * Built through CachedPackageManager.create with the stored context rather than through a
     * constructor.
     */
    @NonNull
    CachedPackageManager getCachedPackageManager() {
        synchronized (this.cachedPackageManagerLock) {
            if (this.cachedPackageManager == null) {
                this.cachedPackageManager = CachedPackageManager.create(this.context);
            }
            return this.cachedPackageManager;
        }
    }

    @NonNull
    EventManager getEventQueue() {
        synchronized (this.eventQueueLock) {
            if (this.eventQueue == null) {
                this.eventQueue = new EventManager(this.context);
            }
            return this.eventQueue;
        }
    }

    @NonNull
    Gson getGson() {
        synchronized (this.gsonLock) {
            // Adapters added with registerTypeAdapter match only the exact class given, so a field
            // declared as a subclass such as BitmapFrameOverlay is not handled by the FrameOverlay
            // serializer. The Date and Uri adapters are factories, which choose for themselves
            // which types they handle. The overflow strategy serializer receives the stored
            // context.
            if (this.gson == null)
                this.gson = new GsonBuilder()
                        .registerTypeAdapterFactory(new DateTypeAdapterFactory())
                        .registerTypeAdapterFactory(new UriTypeAdapterFactory())
                        .registerTypeAdapter(RingBuffer.class, new RingBufferSerializer())
                        .registerTypeAdapter(Share.class, new ShareSerializer())
                        .registerTypeAdapter(NotificationEvent.class, new NotificationEventDeserializer())
                        .registerTypeAdapter(Recording.class, new RecordingSerializer())
                        .registerTypeAdapter(FrameOverlay.class, new FrameOverlay.Serializer())
                        .registerTypeAdapter(BaseOverflowStrategy.class, new BaseOverflowStrategy.Serializer(this.context))
                        .registerTypeAdapter(InstrumentedAction.class, new InstrumentedActionSerializer())
                        .create();

            return this.gson;
        }
    }

    @NonNull
    RecordingManager getRecordingManager() {
        synchronized (this.recordingManagerLock) {
            if (this.recordingManager == null)
                this.recordingManager = new RecordingManager(this.context);

            return this.recordingManager;
        }
    }

    @NonNull
    RecordingStorage getRecordingStorage() {
        synchronized (this.recordingStorageLock) {
            if (this.recordingStorage == null)
                this.recordingStorage = new RecordingStorage(this.context);

            return this.recordingStorage;
        }
    }

    @NonNull
    ReferralManager getReferralManager() {
        synchronized (this.referralManagerLock) {
            if (this.referralManager == null)
                this.referralManager = new ReferralManager();

            return this.referralManager;
        }
    }

    /**
     * The context argument is used only when the controller does not exist yet; later calls return
     * the first controller whatever context they pass.
     */
    @NonNull
    SessionController getSessionController(@NonNull Context context) {
        synchronized (this.sessionControllerLock) {
            if (this.sessionController == null)
                this.sessionController = new SessionController(context);

            return this.sessionController;
        }
    }

    @NonNull
    SessionStore getSessionStore() {
        synchronized (this.sessionStoreLock) {
            // SessionToken is the SessionStore implementation handed out to every caller.
            if (this.sessionStore == null)
                this.sessionStore = new SessionToken();

            return this.sessionStore;
        }
    }

    @NonNull
    SharedPreferences getPrefs() {
        synchronized (this.prefsLock) {
            if (this.prefs == null) {
                // Every caller shares this one private preferences file.
                prefs = this.context.getSharedPreferences("garlador-shared-preferences", Context.MODE_PRIVATE);
            }
            return prefs;
        }
    }

    @NonNull
    TimeSource getClockProvider() {
        synchronized (this.clockProviderLock) {
            if (this.clockProvider == null) {
                this.clockProvider = new TimeSource();
            }
            return clockProvider;
        }
    }

    @NonNull
    ShareManager getShareManager() {
        synchronized (this.shareManagerLock) {
            if (this.shareManager == null) {
                this.shareManager = new ShareManager(this.context);
            }
            return this.shareManager;
        }
    }

    @NonNull
    ImageCodec getImageCodec() {
        synchronized (this.imageCodecLock) {
            if (this.imageCodec == null) {
                this.imageCodec = new NativeImageCodec();
            }
            return this.imageCodec;
        }
    }

    @NonNull
    Settings getSettings() {
        synchronized (this.settingsLock) {
            if (this.settings == null) {
                this.settings = new Settings();
            }
            return this.settings;
        }
    }

    void startServices() {
        // Creating the package cache schedules its initial refresh of the share targets.
        getCachedPackageManager();
    }
}
