/*
 * Holds one share: its referral code, state, timestamps, custom data, a relative url, a fallback
 * gif marker, a submitted flag and an optional media id. The constructor starts each share in SENT
 * with equal createdAt and updatedAt values, and reduces the given url to a path-only form.
 * buildUrl later turns that relative url into an https deep link under a host and app id. Gson
 * field names come from the SerializedName annotations.
 */
package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Share implements Comparable {

    @SerializedName(value = "state")
    private ShareState state;

    @SerializedName(value = "id")
    @NonNull
    private ReferralCode referralCode;

    @SerializedName(value = "createdAt")
    private Date createdAt;

    @SerializedName(value = "updatedAt")
    private Date updatedAt;

    @SerializedName(value = "data")
    private Map<String, String> data;

    @SerializedName(value = "url")
    private Uri url;

    @SerializedName(value = "gifState")
    private String gifState;

    @SerializedName(value = "isSubmitted")
    private boolean submitted = false;

    @SerializedName(value = "mediaId")
    private String mediaId;

    /**
     * The argument is cast to Share, so comparing with an object of any other type throws
     * ClassCastException.
     */
    @Override
    public int compareTo(@NonNull Object another) {
        // sort Shares by created-date, latest first
        return compareCreatedAt((Share)another);
    }

    Share(@Nullable Uri url, @Nullable Map<String, String> data, @NonNull ReferralCode referralCode) {
        this.referralCode = referralCode;
        this.state = ShareState.SENT;
        this.createdAt = AppUtils.now();
        this.updatedAt = this.createdAt;
        // A null data map is replaced by an empty HashMap, so a share built through this
        // constructor never returns null from getData.
        this.data = data != null ? data : new HashMap<String, String>();
        normalizeUrl(url);
    }

    @Keep
    @NonNull
    public ReferralCode getReferralCode() {
        return referralCode;
    }

    @NonNull
    String getShareId() {
        return referralCode.getShareId();
    }

    @Keep
    @NonNull
    public ShareState getState() {
        return state;
    }

    void setState(ShareState state) {
        this.state = state;
    }

    @Keep
    @NonNull
    public Date getCreatedAt() {
        return createdAt;
    }

    void setCreatedAt(Date date) {
        this.createdAt = date;
    }

    @Keep
    @NonNull
    public Date getUpdatedAt() {
        return updatedAt;
    }

    void setUpdatedAt(Date date) {
        this.updatedAt = date;
    }

    @Keep
    @NonNull
    public Map<String, String> getData() {
        return data;
    }

    @Keep
    @NonNull
    public Uri getUrl() {
        return url;
    }

    /**
     * Keeps only the path, query and fragment, dropping any scheme and host, and forces a leading
     * slash. For example, a relative uri a/b?x=1 becomes /a/b?x=1. A null url falls back to /, and
     * so does a url whose getPath() is null, because the startsWith call then throws.
     */
    private void normalizeUrl(@Nullable Uri url) {
        if (url == null) {
            this.url = Uri.parse("/");
            return;
        }
        try {
            Uri.Builder builder = new Uri.Builder();
            if (!url.getPath().startsWith("/")) {
                builder.path("/")
                .appendEncodedPath(url.getPath());
            } else {
                builder.encodedPath(url.getPath());
            }
            builder.encodedQuery(url.getEncodedQuery())
            .fragment(url.getFragment());
            this.url = builder.build();
        } catch (RuntimeException e) {
            Logger.debug(e);
            this.url = Uri.parse("/");
        }
    }

    /**
     * useFallbackGif and isFallback rely on the same fallback marker stored in gifState.
     */
    void useFallbackGif() {
        this.gifState = "fallback";
    }

    boolean isFallback() {
        return "fallback".equals(this.gifState);
    }

    @Override
    @NonNull
    public String toString() {
        DateFormat dateFormat = new TimestampFormat();
        return String.format(
            Locale.ENGLISH,
            "Share(state=%s, referralCode=%s, url=\"%s\", data=%s, createdAt=%s, updatedAt=%s)",
            state, referralCode.toString(true), url, data,
            dateFormat.format(createdAt),
            dateFormat.format(updatedAt)
        );
    }

    /**
     * Builds a deep link API URL for the share
     * @param host the deep link host without protocol
     * @param appId the garlador-app-id
     * @return the share URL
     */
    @NonNull
    Uri buildUrl(@NonNull String host, @NonNull String appId) {
        // A root url adds no path, so the link ends at the app id. For example, appId app1 with
        // url /level/3?x=1 gives scheme https, path /app1/level/3 and query x=1, plus _m when a
        // user id is known.
        String path = this.url.getPath().equals("/") ? "" : this.url.getPath();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority(host);
        builder.encodedPath(String.format(Locale.ENGLISH, "/%s%s", appId, path));
        if (this.url.getEncodedQuery() != null) {
            builder.encodedQuery(this.url.getEncodedQuery());
        }
        // hasUserId can fall back to the referral user id stored in preferences, so _m may be
        // added even when the code was built without a user id. Its value is the user id followed
        // by the share id.
        if (this.referralCode.hasUserId()) {
            builder.appendQueryParameter("_m", referralCode.toString());
        }
        builder.fragment(this.url.getFragment());
        return builder.build();
    }

    boolean isSubmitted() {
        return submitted;
    }

    void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }

    @Nullable
    String getMediaId() {
        return mediaId;
    }

    void setMediaId(@Nullable String mediaId) {
        this.mediaId = mediaId;
    }

    /**
     * The arguments are compared in reverse to give descending order. A null createdAt on either
     * share throws.
     */
    public int compareCreatedAt(@NonNull Share another) {
        // sort Shares by created-date, latest first
        return another.createdAt.compareTo(this.createdAt);
    }
}
