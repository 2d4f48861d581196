package co.garlador.garlador;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.NonNull;

/**
 * Runs the retry of failed uploads and sends on its own handler once it is due. Only one retry is
 * pending at a time: a request for an earlier retry moves it forward, a later one is ignored.
 */
class RetryPolicy {
    /**
     * Told on the handler's thread when a due retry runs.
     */
    interface Listener {
        void onRetry();
    }

    /**
     * Delay of <code>scheduleRetry()</code>, in milliseconds: the five minutes that the ApiClient
     * waits before resending events, which it shortens only for events that carry a share.
     */
    static final long DEFAULT_RETRY_DELAY_MS = 1000 * 60 * 5;

    private final Handler handler;
    private final Listener listener;
    private final Object lock = new Object();
    /**
     * Uptime at which the pending retry runs, 0 when none is pending.
     */
    private long retryAtUptimeMs;

    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                // Cleared before the listener runs, so a retry the listener schedules is stored;
                // cleared after, it would be compared with this past time and ignored.
                retryAtUptimeMs = 0;
            }
            listener.onRetry();
        }
    };

    RetryPolicy(@NonNull Context context, @NonNull Listener listener) {
        this.listener = listener;
        this.handler = AppUtils.newHandler("RetryPolicy");
    }

    /**
     * Runs a first retry at once, for what an earlier run left unsent.
     */
    void start() {
        scheduleRetryAfter(0);
    }

    void scheduleRetry() {
        scheduleRetryAfter(DEFAULT_RETRY_DELAY_MS);
    }

    void scheduleRetryAfter(long delayMs) {
        // Uptime matches the clock of Handler.postAtTime.
        long retryAt = SystemClock.uptimeMillis() + delayMs;
        synchronized (lock) {
            // A pending retry at or before the new time already covers it. Example: pending at
            // 10000, a request for 310000 is ignored.
            if (retryAtUptimeMs != 0 && retryAtUptimeMs <= retryAt) {
                return;
            }
            retryAtUptimeMs = retryAt;
            // Removing the posted runnable first keeps a single retry queued.
            handler.removeCallbacks(retry);
            handler.postAtTime(retry, retryAt);
        }
    }
}
