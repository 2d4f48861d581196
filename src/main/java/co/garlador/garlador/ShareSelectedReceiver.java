package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

/**
 * Receives the chooser's broadcast of the target the user picked (API 22 and later) and hands its
 * package and activity to the listener.
 */
class ShareSelectedReceiver extends BroadcastReceiver {

    interface ChannelListener {
        void onChannelSelected(String packageName, String activityName);
    }

    private final ChannelListener listener;

    ShareSelectedReceiver(@NonNull ChannelListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            ComponentName component = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
            // Broadcasts without the chosen component are logged and dropped, with no call to the
            // listener.
            if (component == null) {
                Logger.debug("Share target selected without a component, ignoring");
                return;
            }
            listener.onChannelSelected(component.getPackageName(), component.getClassName());
        } catch (RuntimeException ex) {
            Logger.error(ex);
        }
    }
}
