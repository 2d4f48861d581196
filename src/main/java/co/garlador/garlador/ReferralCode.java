package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Locale;

/**
 * A <code>ReferralCode</code> made of the referring user's id and a share id.
 */
public class ReferralCode implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String userId;
    private final String shareId;

    ReferralCode(@Nullable String userId, @Nullable String shareId) {
        // Ids shorter than 8 characters are dropped, so lookups fall back to the stored referral
        // user id.
        if (userId != null && userId.length() >= 8) {
            this.userId = userId;
        } else {
            this.userId = null;
        }
        this.shareId = shareId;
    }

    /**
     * User id of the user that referred this user, falling back to the stored referral user id,
     * or the empty string if none is known.
     */
    @Keep
    @NonNull
    public String getUserId() {
        // Any runtime failure while resolving the id yields the empty string instead of
        // propagating.
        try {
            final String userId = resolveUserId();
            return userId == null ? "" : userId;
        } catch (RuntimeException e) {
            Logger.debug(e);
            return "";
        }
    }

    boolean hasUserId() {
        return resolveUserId() != null;
    }

    @Nullable
    private String resolveUserId() {
        if (this.userId != null) {
            return this.userId;
        } else {
            return DependencyManager.getInstance().getPrefs()
            .getString("garlador-referral-link", null);
        }
    }

    @Keep
    @NonNull
    public String getShareId() {
        return shareId != null ? shareId : "";
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReferralCode that = (ReferralCode) o;

        // Equality compares userId plus shareId as concatenated strings, so different splits of
        // the same text compare equal.
        return this.toString() != null && this.toString().equals(that.toString()) ;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * Shorthand for ReferralCode.toString(false);
     *
     * @return A Garlador referral code done as a string
     * @see #toString(boolean)
     */
    @Override
    @NonNull
    public String toString() {
        return toString(false);
    }

    @Keep
    @NonNull
    public String toString(boolean verbose) {
        if (!verbose) {
            // Compact form is userId directly followed by shareId, e.g. "abcdefgh" + "x1" gives
            // "abcdefghx1".
            return getUserId() + getShareId();
        }
        return String.format(
            Locale.ENGLISH,
            "ReferralCode(userId=\"%s\", shareId=\"%s\")",
            getUserId(),
            getShareId()
        );
    }
}
