/*
 * Counts started activities to tell a listener when the app enters the foreground or background,
 * and relays every resume and pause. On each start it also takes the launching intent's data URI
 * and passes it to Garlador.handleDeepLink once, then marks the intent with an extra so later
 * starts with that intent skip it. The other callbacks only log and time themselves. Every
 * callback catches runtime exceptions, so none reach the framework.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Tracks started activities to report foreground/background transitions and hands
 * incoming deep links to Garlador.
 */
class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Activities started and not yet stopped. It never drops below zero, because stops are
     * clamped.
     */
    private int startedCount = 0;
    private final ForegroundListener listener;

    /**
     * Receives app-level events built from the activity callbacks. onForegrounded and
     * onBackgrounded follow the counter leaving zero and returning to zero.
     */
    interface ForegroundListener {
        void onForegrounded();

        void onResumed();

        void onPaused();

        void onBackgrounded();
    }

    LifecycleCallbacks(@NonNull ForegroundListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        try {
            long startNanos = System.nanoTime();
            Logger.debug(
                    "onActivityCreated() called with activity=%s, bundle=%s",
                    activity,
                    bundle
            );

            Logger.timing("GarladorLifeCycleCallbacks.onActivityCreated", startNanos);
        } catch (RuntimeException ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        try {
            long startNanos = System.nanoTime();
            Logger.debug(
                    "onActivityStarted() called with activity=%s",
                    activity
            );

            startedCount += 1;
            // Only the step from zero to one reports foregrounding. For example, A starts (count
            // 1, foreground), B starts (2), A stops (1): no background event is sent and none is
            // due.
            if (startedCount == 1) {
                listener.onForegrounded();
            }


            // Deep-link handling runs after the count update, so a link is handled even when this
            // start did not change the foreground state.
            Intent intent = activity.getIntent();
            if (intent == null) {
                Logger.timing("GarladorLifeCycleCallbacks.onActivityStartedNoIntent", startNanos);
                return;
            }

            Uri deepLink = intent.getData();
            if (deepLink == null) {
                Logger.timing("GarladorLifeCycleCallbacks.onActivityStartedNoUri", startNanos);
                return;
            }

            // The same intent is seen each time its activity starts, so the extra set below keeps
            // its link from being handled more than once.
            if (intent.getBooleanExtra("EXTRA_GARLADOR_INTENT_HANDLED", false)) {
                Logger.warn("This link has already been handled, aborting");
                return;
            }
            intent.putExtra("EXTRA_GARLADOR_INTENT_HANDLED", true);

            Garlador.handleDeepLink(deepLink);

            Logger.timing("GarladorLifeCycleCallbacks.onActivityStarted", startNanos);
        } catch (RuntimeException ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            long startNanos = System.nanoTime();
            Logger.debug(
                    "onActivityResumed() called with activity=%s",
                    activity
            );

            // Called on every activity resume, unlike onForegrounded, which fires only when the
            // count leaves zero.
            listener.onResumed();

            Logger.timing("GarladorLifeCycleCallbacks.onActivityResumed", startNanos);
        } catch (RuntimeException ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            long startNanos = System.nanoTime();
            Logger.debug(
                    "onActivityPaused() called with activity=%s",
                    activity
            );

            listener.onPaused();

            Logger.timing("GarladorLifeCycleCallbacks.onActivityPaused", startNanos);
        } catch (RuntimeException ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            long startNanos = System.nanoTime();
            Logger.debug(
                    "onActivityStopped() called with activity=%s",
                    activity
            );

            // Stops can arrive without matching starts, for example when registered mid-session,
            // so the counter stops at zero and the next start reports foregrounding.
            startedCount = Math.max(0, startedCount - 1);
            // Reports backgrounding on every stop that leaves the count at zero, so repeated
            // unmatched stops report it again.
            if (startedCount <= 0) {
                listener.onBackgrounded();
            }

            Logger.timing("GarladorLifeCycleCallbacks.onActivityStopped", startNanos);
        } catch (RuntimeException ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        try {
            long startNanos = System.nanoTime();
            Logger.debug(
                    "onActivitySaveInstanceState() called with activity=%s, bundle=%s",
                    activity,
                    bundle
            );

            Logger.timing("GarladorLifeCycleCallbacks.onActivitySaveInstanceState", startNanos);
        } catch (RuntimeException ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            long startNanos = System.nanoTime();
            Logger.debug(
                    "onActivityDestroyed() called with activity=%s",
                    activity
            );

            Logger.timing("GarladorLifeCycleCallbacks.onActivityDestroyed", startNanos);
        } catch (RuntimeException ex) {
            Logger.error(ex);
        }
    }
}
