package co.garlador.garlador;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * An event of the app's session, queued by the {@link EventManager} and sent to the events API.
 */
class SessionEvent {
    /**
     * Version of the host app, set once known and sent with every event made after that.
     */
    private static volatile String currentHostVersion;

    @SerializedName("name")
    final String name;

    @SerializedName("data")
    Payload data;

    @SerializedName("hostVersion")
    final String hostVersion;

    SessionEvent(@NonNull String name, String token) {
        this.name = name;
        this.data = new Payload(token, null);
        // Read when the event is made: events made before setHostVersion carry null, and a later
        // version does not change them.
        this.hostVersion = currentHostVersion;
    }

    static void setHostVersion(@NonNull String hostVersion) {
        currentHostVersion = hostVersion;
    }

    static class Payload {
        @SerializedName("token")
        final String token;

        @SerializedName("url")
        @Nullable
        final String url;

        /**
         * Id of the share the event is about.
         */
        @SerializedName("share")
        @Nullable
        String share;

        @SerializedName("channel")
        @Nullable
        String channel;

        @SerializedName("channelId")
        @Nullable
        String channelId;

        @SerializedName("extras")
        @Nullable
        String extras;

        Payload(String token, @Nullable String url) {
            this.token = token;
            this.url = url;
        }
    }
}
