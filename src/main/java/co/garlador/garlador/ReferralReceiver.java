/*
 * Receives a broadcast that carries a referrer string. When AppUtils accepts the string as a
 * referral link, the receiver parses it as a Uri and passes it to Garlador's deep link handling. A
 * null intent or a non-referral value ends the call early, and runtime exceptions are logged and
 * swallowed.
 */
package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

public class ReferralReceiver extends BroadcastReceiver {
    @Override
    @Keep
    public void onReceive(@Nullable Context context, @Nullable Intent intent) {
        long startNs = System.nanoTime();
        try {
            if (intent == null) {
                Logger.debug("Received null intent");
                return;
            }
            final String referrer = intent.getStringExtra("referrer");
            Logger.debug("Received the following intent " + referrer);
            if (!AppUtils.isReferralLink(referrer)) {
                return;
            }
            Garlador.handleDeepLink(Uri.parse(referrer));
            Logger.timing("ReferralReceiver.onReceive", startNs);
        } catch (RuntimeException e) {
            Logger.debug(e);
        }
    }
}
