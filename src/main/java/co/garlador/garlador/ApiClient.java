/*
 * ApiClient sends events, share uploads, share refreshes, GIF uploads and debug data to the
 * Garlador HTTP API. The constructor builds one OkHttpClient that signs each request, adds Accept
 * and User-Agent headers and logs traffic. Each operation builds its request on the calling thread
 * and then posts a runnable to the handler, where the call blocks until the response arrives.
 * Results go to whichever of the four listeners is set, and 5xx or I/O failures are passed to the
 * RetryPolicy. Both the listeners and the policy are read from those runnables, and calls do
 * nothing for any of them left null.
 */
package co.garlador.garlador;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Module for sending data to Garlador API. Handles asynchronous posting, and delegates further
 * handling of results to other modules.
 */
class ApiClient implements Logger.DebugDataSubmitter {
    /**
     * Callback for processing referral data
     */
    public interface ReferralListener {
        /**
         * Called with a referral code from an events response, or with the first 8 characters of a
         * share id after a share upload.
         */
        void onReferralCode(String referralCode);

        /**
         * Called when an events response carries a non-null userId.
         */
        void onUserIdChanged(String userId);

        /**
         * Called by dispatchNotificationEvents for notifications from both events responses and
         * share refreshes.
         */
        void onSentShareOpened(SentShareOpenedEvent shareOpenedEvent);

        void onReceivedShareOpened(ReceivedShareOpenedEvent shareOpenedEvent);
    }

    /**
     * Callback for processig shares
     */
    public interface SharesListener {
        /**
         * Receives the shares fetched by updateShares, which may be an empty list, or a
         * one-element list holding the share that uploadShare just sent.
         */
        void onSharesUpdated(List<Share> uploadedShares);

        /**
         * Called with a one-element list when a share upload gets a non-2xx status below 500, so
         * those failures are not retried.
         */
        void onSharesFailed(List<Share> failedShares);
    }

    /**
     * Notified when the events POST returns 5xx or throws IOException; a status from 300 to 499
     * reports neither success nor failure.
     */
    public interface EventsListener {
        void onEventsFailed(List<SessionEvent> failedEvents);
    }

    /**
     * The file passed in is the temporary upload copy, which may be null if copying threw, and it
     * is deleted right after this callback returns.
     */
    public interface GifUploadListener {
        void onGifUploadFailed(File file, Share share);
    }

    /**
     * Unix time when we last submitted debug data
     */
    private long lastDebugSubmitMillis;

    /**
     * Volatile because the handler runnables read it while setRetryPolicy writes it; when it is
     * null, every failure path skips scheduling.
     */
    private volatile RetryPolicy retryPolicy;

    /**
     * Serves both as the Content-Type of JSON request bodies and as the Accept header value.
     */
    private static final MediaType jsonMediaType =
            MediaType.parse("application/vnd.garlador.v2+json");
    /**
     * Lets Gson serialize the {"data": events, "metrics": ...} envelope as a plain map.
     */
    private static final Type eventsPayloadType =
            new TypeToken<Map<String, Object>>() {
            }.getType();
    /**
     * Serializes the {"data": share} envelope built in uploadShare.
     */
    private static final Type sharesPayloadType =
            new TypeToken<Map<String, Share>>() {
            }.getType();

    private final OkHttpClient httpClient;
    /**
     * The shared instance both serializes request bodies and parses EventsResponse, SharesResponse
     * and ShareDataResponse.
     */
    private final Gson gson = DependencyManager.getInstance().getGson();
    /**
     * Every network call runs on this handler through postOnHandler, never on the thread that
     * asked for it.
     */
    private final Handler handler;

    /**
     * These listeners are optional; each notify or handle method checks for null before calling.
     */
    private EventsListener eventsListener;
    private ReferralListener referralListener;
    private SharesListener sharesListener;
    private GifUploadListener gifListener;

    private final String baseUrl;

    /**
     * Builds the signing, header and logging chain once, so every request from this instance
     * shares the same credentials and User-Agent.
     */
    public ApiClient(
            String apiKey,
            String apiSecret,
            DeviceIdentifier deviceIdentifier,
            String baseUrl,
            @NonNull String applicationName,
            @NonNull String applicationVersion,
            @Nullable String wrapperName,
            @Nullable String wrapperVersion
    ) {
        this.handler = AppUtils.newHandler("APIClient");
        // The device id is added as the ext value of the credentials that sign each request.
        CredentialsBuilder.Builder credentialsBuilder =
                new CredentialsBuilder.Builder(apiKey, apiSecret)
                        .setExt(deviceIdentifier.getDeviceId());

        // Every MediaFormat mime type is registered with the credentials builder, so uploads of
        // any format are signed without a payload hash.
        for (MediaFormat format : MediaFormat.values()) {
            credentialsBuilder.skipPayloadHash(format.mimeType);
        }

        StringBuilder userAgent = new StringBuilder();
        // Format: "Garlador/4.1.0 App/Version Android/SDK (Model)", optionally followed by "
        // wrapper[/version]".
        userAgent.append("Garlador/")
                .append("4.1.0")
                .append(" ")
                .append(applicationName).append("/").append(applicationVersion)
                .append(" Android/").append(Build.VERSION.SDK_INT).append(" (").append(Build.MODEL).append(")");

        // A wrapper version is appended only when a wrapper name is given, e.g. name "bridge" and
        // version "2" add " bridge/2", and a version with no name is dropped.
        if (wrapperName != null) {
            userAgent.append(" ").append(wrapperName);
            if (wrapperVersion != null) {
                userAgent.append("/").append(wrapperVersion);
            }
        }

        HeaderInterceptor headerInterceptor = new HeaderInterceptor.Builder()
                .addHeader("Accept", jsonMediaType.toString())
                .addHeader("User-Agent", userAgent.toString())
                .build();

        LoggingInterceptor logging = new LoggingInterceptor();

        // OkHttp runs application interceptors in the order they are added, so the logging
        // interceptor sees the request after signing and header injection.
        this.httpClient = new OkHttpClient.Builder()
                .eventListener(new LoggingEventListener(logging))
                .addInterceptor(credentialsBuilder.build())
                .addInterceptor(headerInterceptor)
                .addInterceptor(logging)
                .build();

        // A JVM system property named garlador.api.url, when set, overrides the baseUrl argument.
        this.baseUrl = System.getProperty("garlador.api.url", baseUrl);
    }

    void setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    /**
     * The JSON body is built now, but the same events list is passed to handleEventsFailed later
     * if the request fails.
     */
    void sendEvents(final List<SessionEvent> events, boolean includeNotifications) {
        Map<String, Object> payload = new HashMap<>();

        payload.put("data", events);

        // Metrics are added only when Logger.collectMetrics returns a non-null map.
        Map<String, Object> metrics = Logger.collectMetrics();
        if (metrics != null) {
            payload.put("metrics", metrics);
        }

        String jsonPayload = gson.toJson(payload, eventsPayloadType);

        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        // Uri.Builder.path replaces any path in baseUrl with "events", while the other endpoints
        // append their path to baseUrl as a string.
        builder.path("events");
        // The parameter is sent only to turn notifications off; when it is absent, the request
        // uses the server default.
        if (!includeNotifications) {
            builder.appendQueryParameter("includeNotifications", "false");
        }
        final Request request = new Request.Builder()
                .url(builder.toString())
                .post(RequestBody.create(jsonMediaType, jsonPayload))
                .build();

        // Taken on the calling thread before queuing and passed to Logger.startTrace once the
        // runnable starts.
        final long startNanos = System.nanoTime();
        postOnHandler(new Runnable() {
            @Override
            public void run() {
                Logger.beginTrace("http");
                try {
                    Logger.startTrace(startNanos);
                    Response response = httpClient.newCall(request).execute();
                    // 5xx leads to the failure path and a retry, 2xx is parsed, and 3xx or 4xx
                    // responses are only closed.
                    if (response.code() >= 500) {
                        handleEventsFailed(events);
                    } else if (response.code() < 300) {
                        handleEventsResponse(gson.fromJson(response.body().string(), EventsResponse.class));
                    }
                    response.close();
                } catch (IOException e) {
                    Logger.error(e);
                    handleEventsFailed(events);
                    Logger.log("Failed to send events: %s", e.getMessage());

                } finally {
                    Logger.endTrace();
                }
            }
        });
    }

    /** Update the shares list with latest data from the server */
    void updateShares(@NonNull List<Share> shares, @NonNull final Garlador.ShareCallback callback) {

        // An empty list returns at once, and neither the callback nor the shares listener is
        // called.
        if (shares.isEmpty()) {
            Logger.warn("No shares given for update, ignoring");
            return;
        }

        final Queue<String> userIds = new ArrayDeque<>();

        // Every share is marked as not submitted, even those without a user id and even if the
        // method then returns at the next check; only referral codes that carry a user id are
        // queried.
        for (Share share : shares) {
            if (share.getReferralCode().hasUserId()) {
                userIds.add(share.getReferralCode().toString());
            }
            share.setSubmitted(false);
        }

        if (userIds.isEmpty()) {
            Logger.warn("No shares with userId known, skipping update");
            return;
        }

        final long startNanos = System.nanoTime();
        Garlador.ShareCallback.threadName.set(AppUtils.newThreadName("share"));

        postOnHandler(new Runnable() {
            @Override
            public void run() {
                Logger.beginTrace("http");
                final List<NotificationEvent> notifications = new ArrayList<>();
                final List<Share> resultShares = new ArrayList<>();
                try {
                    Logger.startTrace(startNanos);
                    // Split up the userIds into batches of at most 25 ids each
                    int iterations = (int) Math.ceil((float)userIds.size() / 25);
                    List<Queue<String>> batches = new ArrayList<>(iterations);
                    int itemsLeft = userIds.size();
                    // Batches are filled in groups of 25 until at most 25 ids remain, e.g. 60 ids
                    // give 25, 25 and 10, and 50 ids give 25 and 25; iterations only presizes the
                    // list.
                    while (itemsLeft > 25) {
                        Queue<String> batch = new ArrayDeque<>(25);
                        for (int i = 0; i < 25; i++) {
                            batch.add(userIds.remove());
                        }
                        batches.add(batch);
                        itemsLeft = userIds.size();
                    }
                    // The original queue, now holding only the remainder, becomes the last batch.
                    batches.add(userIds); // Add the last (<=25) items to a batch.

                    for (Queue<String> batch : batches) {
                        // The referral code strings are joined with commas and placed into the URL
                        // as they are.
                        String queryString = "?ids=" + AppUtils.join(batch, ",");

                        Request request = new Request.Builder()
                                .url(baseUrl + "/shares" + queryString)
                                .get()
                                .build();

                        Response response = httpClient.newCall(request).execute();
                        if (response == null) {
                            if (retryPolicy != null) {
                                retryPolicy.scheduleRetry();
                            }
                            return;
                        }

                        // A failed batch is skipped quietly and later batches still run; the
                        // shares and notifications it would have added are simply missing.
                        if (response.isSuccessful()) {
                            SharesResponse data = gson.fromJson(response.body().string(), SharesResponse.class);
                            if (data.shares != null) {
                                resultShares.addAll(data.shares);
                            }
                            if (data.notifications != null) {
                                notifications.addAll(data.notifications);
                            }
                        }
                        response.close();

                    }
                } catch (IOException e) {
                    Logger.error(e);
                    Logger.log("Failed to update shares: %s", e.getMessage());
                    if (retryPolicy != null) {
                        retryPolicy.scheduleRetry();
                    }
                } finally {
                    // These run on every exit path, including the early return above, so listeners
                    // and the callback always fire, perhaps with partial or empty lists.
                    dispatchNotificationEvents(notifications);
                    notifySharesUpdated(resultShares);
                    AppUtils.runOn(callback, new Runnable() {
                        @Override
                        public void run() {
                            callback.shares(resultShares);
                        }
                    });
                    Logger.endTrace();
                }
            }
        });
    }

    void uploadGif(final Context context, final MediaFormat mediaFormatHeader, final File file, final Share share) {
        // A null file or share is logged and dropped without notifying the GIF listener or
        // scheduling a retry.
        if (file == null || share == null) {
            Logger.log("Error: Attempted GIF upload, but file or share object was null");
            return;
        }

        // A share without a referral code is dropped, although the URL below uses only the share
        // id and media id.
        if (share.getReferralCode() == null) {
            Logger.warn("Ignoring gif upload since share doesn't have referral code");
            return;
        }

        final long startNanos = System.nanoTime();
        postOnHandler(new Runnable() {
            @Override
            public void run() {
                File copy = null;
                Logger.beginTrace("http");
                try {
                    Logger.startTrace(startNanos);
                    // Upload from a copy of the file, which is deleted afterwards
                    copy = AppUtils.copyMedia(context, file);

                    // The finally block still runs, but with copy null nothing is deleted and no
                    // failure is reported.
                    if (copy == null) {
                        Logger.warn("Failed to copy media for upload, aborting");
                        return;
                    }
                    // Locale.US keeps String.format stable; the ids are inserted without encoding,
                    // e.g. shareId "s1" and mediaId "m1" give "/gifs?shareId=s1&mediaId=m1".
                    String urlpath = String.format(Locale.US, "/gifs?shareId=%s&mediaId=%s", share.getShareId(), share.getMediaId());
                    Request request = new Request.Builder()
                            .url(baseUrl + urlpath)
                            .post(RequestBody.create(MediaType.parse(mediaFormatHeader.mimeType), copy))
                            .build();

                    Response response = httpClient.newCall(request).execute();

                    // Only a 5xx status counts as a failure; other unsuccessful statuses are
                    // closed without notice.
                    if (!response.isSuccessful() && response.code() >= 500) {
                        Logger.info("Failed to upload media, got %d", response.code());
                        notifyGifUploadFailed(copy, share);
                    }

                    response.close();
                } catch (IOException e) {
                    Logger.error(e);
                    Logger.log("Failed to upload media: %s", e.getMessage());
                    notifyGifUploadFailed(copy, share);
                } finally {
                    // The copy is deleted after any failure callback, so a listener that wants the
                    // file must use it before returning.
                    if (copy != null && !copy.delete()) {
                        Logger.warn("Failed to delete upload file: " + copy.getAbsolutePath());
                    }
                    Logger.endTrace();
                }
            }
        });
    }

    void uploadShare(final Share share) {
        if (share == null) {
            Logger.log("Error: Attempted to upload share, but was null");
            return;
        }

        Map<String, Object> payload = new HashMap<>();
        payload.put("data", share);

        // The share is serialized on the calling thread, so the body reflects its state at call
        // time, not when the request runs.
        String json = gson.toJson(payload, sharesPayloadType);

        final Request request = new Request.Builder()
                .url(baseUrl + "/shares")
                .post(RequestBody.create(jsonMediaType, json))
                .build();

        final long startNanos = System.nanoTime();
        postOnHandler(new Runnable() {
            @Override
            public void run() {
                Logger.beginTrace("http");
                try {
                    Logger.startTrace(startNanos);
                    Response response = httpClient.newCall(request).execute();
                    // The listener gets the local share object, not data from the server; only the
                    // returned share id is read, for the referral code.
                    if (response.isSuccessful()) {
                        handleShareUploadResponse(gson.fromJson(response.body().string(), ShareDataResponse.class));
                        notifySharesUpdated(Collections.singletonList(share));
                    } else {
                        Logger.info("Failed to upload share, got %d", response.code());

                        // Client errors, and any other non-2xx status below 500, are treated as
                        // final and reported; server errors are left to the retry policy instead.
                        if (response.code() < 500) {
                            notifyShareFailed(share);
                        } else if (retryPolicy != null) {
                            retryPolicy.scheduleRetry();
                        }
                    }
                    response.close();
                } catch (IOException e) {
                    Logger.error(e);
                    Logger.log("Failed to submit share: %s", e.getMessage());
                    if (retryPolicy != null) {
                        retryPolicy.scheduleRetry();
                    }
                } finally {
                    Logger.endTrace();
                }
            }
        });
    }

    @Override
    public void submitDebugData(Map<String, Object> data) {
        if (data == null) {
            Logger.warn("Ignoring null debug data");
            return;
        }

        long nowMillis = System.currentTimeMillis();
        // Calls at most 30 s apart are dropped, e.g. last 100000 ms and now 125000 ms gives 25000
        // < 30000, so it is skipped; the first call passes while the field is still 0.
        if (nowMillis - lastDebugSubmitMillis < 30 * 1000) {
            Logger.warn("Not submitting debug data since it was recently submitted");
            return;
        }
        // The time is recorded before sending, so a submission that later fails still blocks
        // another for 30 seconds.
        lastDebugSubmitMillis = nowMillis;

        final String jsonData = gson.toJson(data);
        final Request request = new Request.Builder()
                .url(baseUrl + "/issues")
                .post(RequestBody.create(jsonMediaType, jsonData))
                .build();

        final long startNanos = System.nanoTime();
        postOnHandler(new Runnable() {
            @Override
            public void run() {
                Logger.beginTrace("http");
                Response response = null;
                boolean submitted = false;
                try {
                    Logger.startTrace(startNanos);
                    response = httpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        Logger.log("Debug data submitted successfully");
                        submitted = true;
                    }
                } catch (IOException e) {
                    Logger.error(e);
                } finally {
                    // closeQuietly also covers the null response left when execute throws.
                    AppUtils.closeQuietly(response);
                    Logger.endTrace();
                }
                // When submission fails, the full JSON is written to the error log so it can be
                // sent by hand.
                if (!submitted) {
                    Logger.error("Failed to submit debug data to Garlador, you can submit the following blob manually: %s", jsonData);
                }
            }
        });


    }

    void setReferralListener(ReferralListener referralListener) {
        this.referralListener = referralListener;
    }

    void setEventsListener(EventsListener eventsListener) {
        this.eventsListener = eventsListener;
    }

    /**
     * Public, unlike the referral and events setters, which are package-private.
     */
    public void setGifListener(GifUploadListener gifListener) {
        this.gifListener = gifListener;
    }

    public void setSharesListener(SharesListener sharesListener) {
        this.sharesListener = sharesListener;
    }

    /**
     * Uses the first 8 characters of the share id as the referral code, e.g. "abcd1234efgh" gives
     * "abcd1234"; an id shorter than 8 characters would throw StringIndexOutOfBoundsException.
     */
    private void handleShareUploadResponse(ShareDataResponse shareResponse) {
        if (shareResponse.getShareId() != null && referralListener != null) {
            referralListener.onReferralCode(shareResponse.getShareId().substring(0, 8));
            Logger.warn("Got referral code through share upload: " + shareResponse.getShareId());
        }
    }

    /**
     * The listener is told first, then a retry is scheduled: 10000 ms if any event carries share
     * data, otherwise RetryPolicy.DEFAULT_RETRY_DELAY_MS.
     */
    private void handleEventsFailed(List<SessionEvent> events) {
        if (eventsListener != null) {
            eventsListener.onEventsFailed(events);
        }
        if (retryPolicy != null) {
            // Retry sooner if any of the events carries share data
            long waitMillis = RetryPolicy.DEFAULT_RETRY_DELAY_MS;
            for (SessionEvent event : events) {
                if (event.data.share != null) {
                    waitMillis = 10000;
                    break;
                }
            }
            retryPolicy.scheduleRetryAfter(waitMillis);

        }
    }

    /**
     * GIF failures use the policy's default delay through scheduleRetry.
     */
    private void notifyGifUploadFailed(File file, Share share) {
        if (gifListener != null) {
            gifListener.onGifUploadFailed(file, share);
        }
        if (retryPolicy != null) {
            retryPolicy.scheduleRetry();
        }
    }

    private void notifySharesUpdated(List<Share> shares) {
        if (sharesListener != null) {
            sharesListener.onSharesUpdated(shares);
        }
    }

    private void notifyShareFailed(Share share) {
        if (sharesListener != null) {
            sharesListener.onSharesFailed(Collections.singletonList(share));
        }
    }

    private void handleEventsResponse(EventsResponse eventsResponse) {
        // With no referral listener, the notifications, codes and metrics in the response are all
        // ignored, including Logger.ingestMetrics.
        if (referralListener == null) {
            return;
        }

        // Notifications are dispatched before the referral code and user id callbacks, so
        // listeners see them in that order.
        dispatchNotificationEvents(eventsResponse.notifications);

        if (eventsResponse.referralCode != null) {
            referralListener.onReferralCode(eventsResponse.referralCode);
        }

        if (eventsResponse.userId != null) {
            referralListener.onUserIdChanged(eventsResponse.userId);
        }

        Logger.ingestMetrics(eventsResponse.metrics);
    }

    /**
     * Without a referral listener the notifications are dropped. Notifications of types other than
     * the two share-opened events are ignored.
     */
    private void dispatchNotificationEvents(@Nullable List<NotificationEvent> notifications) {
        if (notifications == null || notifications.isEmpty() || referralListener == null) {
            return;
        }

        for (NotificationEvent notification : notifications) {
            if (notification instanceof SentShareOpenedEvent) {
                referralListener.onSentShareOpened((SentShareOpenedEvent) notification);
            } else if (notification instanceof ReceivedShareOpenedEvent) {
                referralListener.onReceivedShareOpened((ReceivedShareOpenedEvent) notification);
            }
        }
    }

    /**
     * Package-private; every network runnable in this class is queued here, so they run on this
     * handler, not on the caller's thread.
     */
    void postOnHandler(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Gson fills these fields by reflection; a missing "data" or "notifications" key leaves the
     * field null, so updateShares checks both before adding.
     */
    private static class SharesResponse {

        @SerializedName(value = "data")
        private List<Share> shares;

        @SerializedName(value = "notifications")
        @Nullable
        private List<NotificationEvent> notifications;
    }

}
