/*
 * Holds share settings in nullable package fields. The public getters supply defaults for the
 * message, recording id, strategy and modal title, and return the raw value for the fallback
 * asset, url and data. createShare combines the url and data with a referral code. toString prints
 * the raw fields, so unset ones show as null instead of their defaults.
 */
package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

class ImmutableShareConfig {

    String recordingId;
    @Nullable
    String fallbackImageAsset;
    @DrawableRes
    Integer fallbackImage;
    String message;
    Uri url;
    Map<String, String> data;
    SharingStrategy strategy;
    String modalTitle;

    @Keep
    @NonNull
    public String getMessage() {
        return message == null ? "Check out this game I'm playing!" : message;
    }

    @Keep
    public int getFallbackImage() {
        // 0 stands for no drawable resource.
        return fallbackImage == null ? 0 : fallbackImage;
    }

    /** @deprecated Use {@link #getFallbackImageAsset()} instead. */
    @Deprecated
    @Keep
    @Nullable
    public String getFallbackImageUrl() {
        // Returns the same field as getFallbackImageAsset.
        return fallbackImageAsset;
    }

    @Keep
    @Nullable
    public String getFallbackImageAsset() {
        return fallbackImageAsset;
    }

    @Keep
    @NonNull
    public String getRecordingId() {
        return recordingId != null ? recordingId : "";
    }

    @Keep
    @Nullable
    public Uri getUrl() {
        return url;
    }

    @Keep
    public SharingStrategy getStrategy() {
        return strategy == null ? SharingStrategy.LINK : strategy;
    }

    @Keep
    @Nullable
    public Map<String, String> getData() {
        return data;
    }

    @Keep
    @NonNull
    public String getModalTitle() {
        return modalTitle == null ? "Share GIF" : modalTitle;
    }

    @NonNull
    Share createShare(@NonNull ReferralCode referralCode) {
        // Passes the raw url and data, so either can be null here.
        return new Share(url, data, referralCode);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ShareConfig(");

        sb.append("recordingId=")
                .append(recordingId)
                .append(",");

        sb.append("strategy=")
                .append(strategy == null ? "null" : strategy.name())
                .append(",");

        sb.append("fallbackImageAsset=")
                .append(fallbackImageAsset == null ? "null" : fallbackImageAsset)
                .append(",");

        sb.append("fallbackImage=")
                .append(fallbackImage)
                .append(",");

        sb.append("url=")
                .append(url == null ? "null" : url)
                .append(",");


        sb.append("data=");
        if (data == null) {
            sb.append("null");
        } else {
            sb.append("(");
            // Entries appear in the map's iteration order, each followed by a comma.
            for (String k : data.keySet()) {
                sb.append(k).append("=").append(data.get(k)).append(",");
            }
            if (!data.isEmpty()) {
                // Removes the trailing comma: {a=1, b=2} gives "(a=1,b=2)". An empty map gives
                // "()" and skips this step.
                sb.deleteCharAt(sb.length() - 1);
            }
            sb.append(")");
        }
        sb.append(",");

        sb.append("modalTitle=");
        if (modalTitle == null) {
            sb.append("null");
        } else {
            sb.append("\"").append(modalTitle).append("\"");
        }

        sb.append(")");
        return sb.toString();
    }

}
