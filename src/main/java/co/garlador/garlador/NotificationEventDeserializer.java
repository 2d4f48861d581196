/*
 * Turns a JSON notification object into a concrete NotificationEvent subclass. It reads the common
 * fields first (type, isFirstSession, createdAt and share) through the Gson context. It then
 * branches on the event type to pull the one type-specific user id out of the optional "data"
 * object. Any type other than the two share-opened kinds is rejected with an exception.
 */
package co.garlador.garlador;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.Date;

class NotificationEventDeserializer implements JsonDeserializer {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // The raw JsonDeserializer interface returns Object, so this delegates to the typed
        // method.
        return deserializeEvent(json, typeOfT, context);
    }

    public NotificationEvent deserializeEvent(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jsonObject = json.getAsJsonObject();
        EventType eventType = context.deserialize(jsonObject.get("type"), EventType.class);
        boolean isFirstSession = jsonObject.get("isFirstSession").getAsBoolean();
        Date createdAt = context.deserialize(jsonObject.get("createdAt"), Date.class);
        Share share = context.deserialize(jsonObject.get("share"), Share.class);

        // The "data" object is optional. When it is absent, data stays null and each branch below
        // falls back to an empty user id.
        JsonObject data = jsonObject.get("data") == null ? null : jsonObject.get("data").getAsJsonObject();

        NotificationEvent notificationEvent;
        switch (eventType) {
            case SENT_SHARE_OPENED:
                // Both a missing "data" object and a missing key yield "", so the event's user id
                // is never null.
                String receiverUserId = data == null || data.get("receiverUserId") == null ? "" : data.get("receiverUserId").getAsString();
                notificationEvent = new SentShareOpenedEvent(isFirstSession, receiverUserId, share, createdAt);
                break;
            case RECEIVED_SHARE_OPENED:
                String senderUserId = data == null || data.get("senderUserId") == null ? "" : data.get("senderUserId").getAsString();
                notificationEvent = new ReceivedShareOpenedEvent(isFirstSession, senderUserId, share, createdAt);
                break;
            default:
                throw new RuntimeException("Unknown notification type: " + eventType);
        }
        // createdAt goes to the base-class setter as well as to the constructor.
        notificationEvent.setCreatedAt(createdAt);
        return notificationEvent;
    }
}
