/*
 * Each share or link event is first written as a "notification" log event and then, if a listener
 * was supplied, posted to it through AppUtils.dispatch. Referral codes are stored in
 * ReferralManager and in preferences, where requestUserId reads them as the user ID. A request
 * made before any code exists leaves a listener under userIdLock that the next code answers once.
 * The sharing URL path is kept in preferences, with the constructor's default as fallback.
 */
package co.garlador.garlador;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives referral events, logs them and forwards them to the supplied BaseEventListener.
 */
class ShareEventHandler implements ApiClient.ReferralListener {

    @NonNull private final ReferralManager referralManager;
    @NonNull private final SharedPreferences preferences;
    /**
     * May be null; events are still logged, only the dispatch is skipped.
     */
    @Nullable final BaseEventListener listener;
    @NonNull final private String defaultSharingPath;
    /**
     * Read and written only while holding userIdLock; cleared after one delivery.
     */
    @Nullable private Garlador.OnUserIdReceivedListener userIdListener;
    private final Object userIdLock = new Object();

    /**
     * Static and only read here, to be logged with each event.
     */
    static boolean legacyListenerSet = false;

    /**
     * Set by onLinkClicked and never reset here, so it suppresses the synthetic linkClicked only
     * when a real link click arrived first.
     */
    private boolean linkClickSeen = false;

    ShareEventHandler(@NonNull String defaultSharingPath,
                      @NonNull ReferralManager referralManager,
                      @NonNull SharedPreferences preferences,
                      @Nullable BaseEventListener listener) {
        this.defaultSharingPath = defaultSharingPath;
        this.referralManager = referralManager;
        this.preferences = preferences;
        this.listener = listener;

    }

    @Override
    public void onUserIdChanged(@Nullable String sharingUrlPath) {
        storeSharingUrlPath(sharingUrlPath);
    }

    @Override
    public void onSentShareOpened(final SentShareOpenedEvent event) {
        logSentShareOpened(event);

        if (listener == null) {
            return;
        }

        AppUtils.dispatch(listener, new Runnable() {
            @Override
            public void run() {
                listener.sentShareOpened(event);
            }
        });
    }

    private void logSentShareOpened(@NonNull SentShareOpenedEvent event) {
        // endEvent sits in finally so the log event is closed even when a getter throws.
        Logger.beginEvent("notification", 1);
        try {
            Logger.addField("type", "sent-share-opened");
            Logger.addField("createdAt", AppUtils.formatDate(event.getCreatedAt()));
            Logger.addField("isFirstSession", event.isFirstSession());
            Share share = event.getShare();
            if (share != null) {
                Logger.addField("url", share.getUrl());
                Logger.addField("referralCode", share.getReferralCode());
            }
            Logger.addField("receiverUserId", event.getReceiverUserId());
            Logger.addField("hasListener", listener != null);
            Logger.addField("hasLegacyListener", legacyListenerSet);
        } finally {
            Logger.endEvent();
        }
    }

    @Override
    public void onReceivedShareOpened(final ReceivedShareOpenedEvent event) {
        logReceivedShareOpened(event);

        if (listener == null) {
            return;
        }

        AppUtils.dispatch(listener, new Runnable() {
            @Override
            public void run() {
                listener.receivedShareOpened(event);
            }
        });

        Share share = event.getShare();
        // On a first session opened through a share, also send a linkClicked event
        // unless a link click was already delivered.
        if (event.isFirstSession() && share != null && !linkClickSeen) {
            // Built from the share's URL and referral code.
            final LinkClickedEvent linkEvent = new LinkClickedEvent(share.getUrl(), share.getReferralCode());
            AppUtils.dispatch(listener, new Runnable() {
                @Override
                public void run() {
                    listener.linkClicked(linkEvent);
                }
            });
        }
    }

    private void logReceivedShareOpened(ReceivedShareOpenedEvent event) {
        Logger.beginEvent("notification", 1);
        try {
            Logger.addField("type", "received-share-opened");
            Logger.addField("createdAt", AppUtils.formatDate(event.getCreatedAt()));
            Logger.addField("isFirstSession", event.isFirstSession());
            Share share = event.getShare();
            if (share != null) {
                Logger.addField("url", share.getUrl());
                Logger.addField("referralCode", share.getReferralCode());
            }
            Logger.addField("senderUserId", event.getSenderUserId());
            Logger.addField("hasListener", listener != null);
            Logger.addField("hasLegacyListener", legacyListenerSet);
        } finally {
            Logger.endEvent();
        }
    }

    public void onLinkClicked(final LinkClickedEvent event) {
        linkClickSeen = true;
        logLinkClicked(event);

        if (listener == null) {
            return;
        }

        AppUtils.dispatch(listener, new Runnable() {
            @Override
            public void run() {
                listener.linkClicked(event);
            }
        });
    }

    private void logLinkClicked(LinkClickedEvent event) {
        Logger.beginEvent("notification", 1);
        try {
            Logger.addField("type", "link-clicked");
            Logger.addField("url", event.getUrl());
            Logger.addField("referralCode", event.getReferralCode());
            Logger.addField("hasListener", listener != null);
            Logger.addField("hasLegacyListener", legacyListenerSet);
        } finally {
            Logger.endEvent();
        }
    }

    @Override
    public void onReferralCode(@NonNull final String referralCode) {
        referralManager.setCode(referralCode);
        // Stored under the same key that requestUserId reads as the user ID.
        preferences.edit().putString("garlador-referral-link", referralCode).apply();

        synchronized (userIdLock) {
            if (userIdListener == null) {
                return;
            }

            // The runnable checks again under the lock because it may run later, after an earlier
            // dispatch already delivered; e.g. two quick codes queue two runnables, the first
            // delivers and clears the listener, and the second logs a warning.
            AppUtils.dispatch(userIdListener, new Runnable() {
                @Override
                public void run() {
                    synchronized (userIdLock) {
                        if (userIdListener == null) {
                            Logger.warn("OnUserIdReceivedListener callback already called. Aborting");
                            return;
                        }
                        userIdListener.onUserIdReceived(referralCode);
                        userIdListener = null;
                    }
                }
            });

        }
    }

    @Nullable
    String getSharingUrlPath() {
        // Falls back to defaultSharingPath when no path is stored.
        return preferences.getString("garlador-sharing-URL-path", defaultSharingPath);
    }

    private void storeSharingUrlPath(@Nullable String sharingUrlPath) {
        // A null path removes the key, so getSharingUrlPath returns the default again.
        preferences.edit().putString("garlador-sharing-URL-path", sharingUrlPath).apply();
    }

    void requestUserId(@NonNull Garlador.OnUserIdReceivedListener listener) {
        // The ID is read under the lock that onReferralCode takes after storing it, so a code
        // arriving meanwhile either is read here or finds the listener.
        String userId;
        synchronized (userIdLock) {
            userId = preferences.getString("garlador-referral-link", null);
            if (userId == null) {
                // A later request replaces any listener still waiting.
                userIdListener = listener;
            }
        }
        if (userId != null) {
            // When the ID is already known, the callback runs at once on the caller's thread,
            // outside the lock and without dispatch.
            listener.onUserIdReceived(userId);
        }
    }
}
