/*
 * Fluent builder for share settings. Each setter stores its value in an inherited field and
 * returns this. merge combines this config with an optional override into a new
 * ImmutableShareConfig. Scalar fields take the override's value when it is non-null, and the data
 * maps are copied and combined, with the override's entries winning on duplicate keys.
 */
package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * A share configuration: recording id, message, fallback image, url, data, sharing strategy and
 * modal title.
 */
public class ShareConfig extends ImmutableShareConfig {

    @Keep
    public ShareConfig() {
        super();
    }

    @NonNull
    ImmutableShareConfig merge(@Nullable ShareConfig other) {
        ImmutableShareConfig merged = new ImmutableShareConfig();

        // The base map is copied into a new map, as are the override's entries later, so changes
        // to either config's map afterwards do not reach the merged result.
        if (data != null) {
            merged.data = new HashMap<>();
            merged.data.putAll(data);
        }

        if (other == null) {
            merged.recordingId = recordingId;
            merged.fallbackImage = fallbackImage;
            merged.fallbackImageAsset = fallbackImageAsset;
            merged.url = url;
            merged.strategy = strategy;
            merged.message = message;
            merged.modalTitle = modalTitle;
            return merged;
        }

        merged.recordingId = other.recordingId != null ? other.recordingId : recordingId;
        // Each override is tested against null, so a value cleared to null in the override cannot
        // erase the base value. For example, an override message of null with a base message of Hi
        // gives Hi.
        merged.fallbackImage = other.fallbackImage != null ? other.fallbackImage : fallbackImage;
        merged.fallbackImageAsset = other.fallbackImageAsset != null
            ? other.fallbackImageAsset
            : fallbackImageAsset;
        merged.url = other.url != null ? other.url : url;
        merged.strategy = other.strategy != null ? other.strategy : strategy;
        merged.message = other.message != null ? other.message : message;

        if (other.data != null) {
            if (merged.data == null) {
                merged.data = new HashMap<>();
            }
            merged.data.putAll(other.data);
        }

        merged.modalTitle = other.modalTitle != null ? other.modalTitle : modalTitle;

        return merged;
    }

    @Keep
    public ShareConfig recordingId(@Nullable String recordingId) {
        this.recordingId = recordingId;
        return this;
    }

    @Keep
    public ShareConfig message(@Nullable String message) {
        this.message = message;
        return this;
    }

    @Keep
    public ShareConfig fallbackImageAsset(@Nullable String uri) {
        this.fallbackImageAsset = uri;
        return this;
    }

    @Deprecated
    @Keep
    public ShareConfig fallbackImageUrl(@Nullable String uri) {
        // This stores into the same field as fallbackImageAsset, so whichever of the two is called
        // last wins.
        this.fallbackImageAsset = uri;
        return this;
    }

    @Keep
    public ShareConfig fallbackImage(@DrawableRes int fallbackImage) {
        this.fallbackImage = fallbackImage;
        return this;
    }

    @Keep
    public ShareConfig url(@Nullable Uri url) {
        this.url = url;
        return this;
    }

    @Keep
    public ShareConfig data(@Nullable Map<String, String> data) {
        // The map is kept by reference here. It is copied only in merge.
        this.data = data;
        return this;
    }

    @Keep
    public ShareConfig strategy(@NonNull SharingStrategy strategy) {
        this.strategy = strategy;
        return this;
    }

    @Keep
    public ShareConfig modalTitle(@Nullable String title) {
        this.modalTitle = title;
        return this;
    }
}
