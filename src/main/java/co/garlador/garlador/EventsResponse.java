package co.garlador.garlador;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * Answer of the events API.
 */
class EventsResponse {
    @SerializedName("notifications")
    @Nullable
    List<NotificationEvent> notifications;

    @SerializedName("referralCode")
    @Nullable
    String referralCode;

    @SerializedName("userId")
    @Nullable
    String userId;

    @SerializedName("metrics")
    @Nullable
    Map<String, Object> metrics;
}
