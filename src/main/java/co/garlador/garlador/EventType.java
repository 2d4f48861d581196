package co.garlador.garlador;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * Types of the events delivered to the host app.
 */
@Keep
public enum EventType {
    @SerializedName("link-clicked")
    LINK_CLICKED,
    @SerializedName("received-share-opened")
    RECEIVED_SHARE_OPENED,
    @SerializedName("sent-share-opened")
    SENT_SHARE_OPENED
}
