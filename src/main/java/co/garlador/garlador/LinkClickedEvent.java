/*
 * Serializable event carrying a clicked link and an optional referral code. Custom writeObject and
 * readObject store the Uri as its string and parse it back, and write the referral code as an
 * object. Both methods must handle the fields in the same order.
 */
package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;

public final class LinkClickedEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private Uri url;
    private ReferralCode referralCode;

    LinkClickedEvent(@NonNull Uri url,
                     @Nullable ReferralCode referralCode) {
        this.url = url;
        this.referralCode = referralCode;
    }

    @Keep
    @NonNull
    public Uri getUrl() {
        return url;
    }

    @Keep
    @Nullable
    public ReferralCode getReferralCode() {
        return referralCode;
    }

    @Override
    public String toString() {
        return String.format(
                Locale.ENGLISH,
                "LinkClickedEvent(url=\"%s\", referralCode=%s)",
                getUrl(),
                referralCode != null ? referralCode.toString(true) : null);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Depends on url being non-null, as the constructor requires.
        out.writeObject(url.toString());
        out.writeObject(referralCode);
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException{
        // Reads in the same order writeObject wrote: url string first, then the referral code.
        url = Uri.parse((String) in.readObject());
        referralCode = (ReferralCode) in.readObject();
    }

}
