/*
 * Deprecated event record for link clicks and share opens, serialized with Gson field names.
 * fromUri turns an incoming Uri into a relative path plus a referral code parsed from its _m query
 * parameter. The constructor stores both in the data map, and the getters read them back by key.
 */
package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public final class Event implements Serializable {
    @SerializedName("createdAt")
    private Date createdAt;
    @SerializedName("data")
    private final Map<String, Object> data;
    @SerializedName("isFirstSession")
    private final boolean firstSession;
    @SerializedName("share")
    private Share share;
    @Keep
    @SerializedName("type")
    @NonNull
    public final EventType type;

    /**
     * Result pair of fromUri; the referral code may be null, the url may not.
     */
    static class ParsedLink {
        final String url;
        final ReferralCode referralCode;

        ParsedLink(@NonNull String url, @Nullable ReferralCode referralCode) {
            this.url = url;
            this.referralCode = referralCode;
        }
    }

    @NonNull
    static ParsedLink fromUri(@NonNull Uri uri, @NonNull ReferralManager referralManager) {
        StringBuilder path = new StringBuilder();
        String scheme = uri.getScheme();
        // For https links the first path segment is skipped; for other or missing schemes every
        // segment is kept.
        int index = (scheme == null || !scheme.equals("https")) ? 0 : 1;
        List<String> pathSegments = uri.getPathSegments();
        // When no segments remain, the path is just /.
        if (pathSegments.size() <= index) {
            path.append("/");
        } else {
            while (index < pathSegments.size()) {
                path.append("/");
                path.append(pathSegments.get(index));
                index++;
            }
        }
        // Example: an https URI with segments p, a, b and query _m=abc&x=1 builds /a/b?_m=abc&x=1,
        // which the replacements below turn into /a/b?x=1.
        if (uri.getEncodedQuery() != null) {
            path.append("?");
            path.append(uri.getEncodedQuery());
        }
        if (uri.getFragment() != null) {
            path.append("#");
            path.append(uri.getFragment());
        }
        // Drop the _m parameter and turn a now-leading '&' back into '?'
        String url = path.toString().replaceFirst("[?&]_m=[0-9a-zA-Z-_]*", "").replaceFirst("^([^?]*)&", "$1?");
        // The referral code is parsed from the raw _m value of the original Uri, not from the
        // stripped url.
        ReferralCode referralCode = referralManager.parseReferralCode(uri.getQueryParameter("_m"));
        return new ParsedLink(url, referralCode);
    }

    /**
     * Only url and referralCode are put into data here; other keys are present only if the map is
     * filled another way.
     */
    Event(@NonNull EventType type, boolean isFirstSession, @NonNull ParsedLink parsedLink) {
        this.type = type;
        this.firstSession = isFirstSession;
        this.data = new HashMap<>();
        this.data.put("url", parsedLink.url);
        this.data.put("referralCode", parsedLink.referralCode);
    }

    @Nullable
    @Keep
    public Share getShare() {
        return this.share;
    }

    @Keep
    @NonNull
    public Map<String, Object> getData() {
        return this.data;
    }

    @Nullable
    @Keep
    public String getReceiverUserId() {
        // The cast is unchecked, so a non-String value under this key would throw
        // ClassCastException.
        return (String) getData().get("receiverUserId");
    }

    @Nullable
    @Keep
    public String getSenderUserId() {
        return (String) getData().get("senderUserId");
    }

    @Nullable
    @Keep
    public ReferralCode getReferralCode() {
        return (ReferralCode) getData().get("referralCode");
    }

    @NonNull
    @Keep
    public String getUrl() {
        String url = (String) getData().get("url");
        // A missing url falls back to /, the same path fromUri produces when no segments remain.
        return url == null ? "/" : url;
    }

    @Keep
    public boolean isFirstSession() {
        // For LINK_CLICKED this logs and returns false whatever firstSession holds.
        if (this.type == EventType.LINK_CLICKED) {
            Logger.log("Event.isFirstSession() is always false for LINK_CLICKED events, this is only useful for SENT_SHARE_OPENED/RECEIVED_SHARE_OPENED", new Object[0]);
            return false;
        }
        return this.firstSession;
    }

    @Nullable
    @Keep
    public Date getCreatedAt() {
        return this.createdAt;
    }

    void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    void setShare(Share share) {
        this.share = share;
    }

    @Override
    @NonNull
    public String toString() {
        return "Event{type=" + this.type + ", data=" + this.data + ", firstSession=" + this.firstSession + ", createdAt=" + this.createdAt + ", share=" + this.share + '}';
    }
}
