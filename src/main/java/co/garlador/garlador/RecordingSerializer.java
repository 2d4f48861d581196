/*
 * Converts a Recording to and from a Gson JSON object. serialize writes the configuration values,
 * size, dates, overlay, measured frame rate and media id under fixed keys. deserializeRecording
 * reads those keys back, rebuilds a RecordingConfig through its fluent setters, creates the
 * Recording from it and then applies the per-recording values. Nested values such as the overflow
 * strategy, crop rectangle and overlay go through the Gson context, so the adapters registered on
 * that Gson instance decide their JSON form. Dates are stored as ISO 8601 strings with
 * milliseconds.
 */
package co.garlador.garlador;

import android.graphics.Rect;

import androidx.annotation.Nullable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.internal.bind.util.ISO8601Utils;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

class RecordingSerializer implements JsonDeserializer, JsonSerializer<Recording> {
    /**
     * The raw JsonDeserializer interface makes this method return Object, so it delegates to
     * deserializeRecording, which gives callers a typed Recording.
     */
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return deserializeRecording(json, typeOfT, context);
    }

    public Recording deserializeRecording(
        JsonElement json,
        Type typeOfT,
        JsonDeserializationContext context
    ) {
        // Keys read with get(...).getAsX() are required. JsonObject.get returns null for an absent
        // key, so a missing identifier, rate, size or peak location throws a NullPointerException.
        JsonObject jsonObject = json.getAsJsonObject();

        RecordingConfig recordingConfig = new RecordingConfig();

        BaseOverflowStrategy overflowStrategy = context.deserialize(
            jsonObject.get("overflowStrategy"), BaseOverflowStrategy.class
        );

        Rect cropRect = context.deserialize(jsonObject.get("cropRect"), Rect.class);

        // The order of these calls matters. frameRate derives a playback rate when none was set
        // explicitly, and the later playbackFrameRate call overwrites it, so the stored
        // targetPlaybackFrameRate is the final value. The setters also clamp their input, so a
        // stored maxFrames of 1 comes back as 2.
        recordingConfig
            .setOverflowStrategy(overflowStrategy)
            .id(jsonObject.get("identifier").getAsString())
            .setCropRect(cropRect)
            .frameRate(jsonObject.get("targetFrameRate").getAsInt())
            .lastFrameDelay(jsonObject.get("lastFrameDelay").getAsInt())
            .maxFrames(jsonObject.get("maxFrames").getAsInt())
            .playbackFrameRate(jsonObject.get("targetPlaybackFrameRate").getAsInt())
            .peakLocation(jsonObject.get("peakLocation").getAsDouble());

        // Only one overlay source is applied. The keys are checked in this order: asset url,
        // drawable resource id, then a serialized FrameOverlay. serialize writes only the last
        // form.
        if (jsonObject.has("lastFrameOverlayUrl")) {
            recordingConfig.lastFrameOverlayAsset(jsonObject.get("lastFrameOverlayUrl").getAsString());
        } else if (jsonObject.has("lastFrameOverlayImage")) {
            int lastFrameOverlayRes = jsonObject.get("lastFrameOverlayImage").getAsInt();
            // A resource id of 0 is skipped, which leaves the config without a drawable overlay.
            if (lastFrameOverlayRes != 0) {
                recordingConfig.lastFrameOverlay(lastFrameOverlayRes);
            }
        } else if (jsonObject.has("lastFrameOverlay")) {
            FrameOverlay lastFrameOverlay = context.deserialize(
                    jsonObject.get("lastFrameOverlay"), FrameOverlay.class
            );
            recordingConfig.setLastFrameOverlay(lastFrameOverlay);
        }

        Recording recording = new Recording(recordingConfig, false);
        // The measured frame rate is stored on the Recording itself, separately from the
        // configured targetFrameRate.
        recording.setFrameRate(jsonObject.get("frameRate").getAsInt());

        if (jsonObject.has("mediaId") && !jsonObject.get("mediaId").isJsonNull()) {
            recording.setMediaId(jsonObject.get("mediaId").getAsString());
        }

        recording.onSizeChanged(
            jsonObject.get("width").getAsInt(),
            jsonObject.get("height").getAsInt()
        );

        // Either date can be null, when its key is absent or its text does not parse.
        recording.setDateCreated(parseDate(jsonObject, "dateCreated"));
        recording.setDateFinished(parseDate(jsonObject, "dateFinished"));

        return recording;
    }

    public JsonElement serialize(Recording src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();

        jsonObject.add(
            "overflowStrategy",
            context.serialize(src.getOverflowStrategy(), BaseOverflowStrategy.class)
        );

        // The crop rectangle is serialized by its runtime type. A null rect becomes a JSON null,
        // which the deserializer passes back to the context.
        jsonObject.add("cropRect", context.serialize(src.getCropRect()));
        jsonObject.addProperty("identifier", src.getIdentifier());
        jsonObject.addProperty("targetFrameRate", src.getOriginalFrameRate());
        jsonObject.addProperty("lastFrameDelay", src.getLastFrameDelay());
        jsonObject.addProperty("targetPlaybackFrameRate", src.getTargetPlaybackFrameRate());
        jsonObject.addProperty("maxFrames", src.getMaxFrames());
        jsonObject.addProperty("width", src.getWidth());
        jsonObject.addProperty("height", src.getHeight());
        // A date is written only when it is set, so parseDate later finds no key for it and
        // returns null.
        Date dateFinished = src.getDateFinished();
        if (dateFinished != null) {
            jsonObject.addProperty("dateFinished", ISO8601Utils.format(dateFinished, true));
        }

        Date dateCreated = src.getDateCreated();
        if (dateCreated != null) {
            jsonObject.addProperty("dateCreated", ISO8601Utils.format(dateCreated, true));
        }
        jsonObject.addProperty("peakLocation", src.getPeakLocation());

        FrameOverlay lastFrameOverlay = src.getLastFrameOverlay();
        if (lastFrameOverlay != null) {
            jsonObject.add("lastFrameOverlay", context.serialize(lastFrameOverlay));
        }

        jsonObject.addProperty("frameRate", src.getFrameRate());
        // mediaId is written even when null, and deserialization then treats it as absent.
        jsonObject.addProperty("mediaId", src.getMediaId());

        return jsonObject;
    }

    @Nullable
    private Date parseDate(JsonObject jsonObject, String dateKey) {
        final JsonElement dateJsonElement = jsonObject.get(dateKey);
        if (dateJsonElement == null) {
            return null;
        }

        final String dateString = dateJsonElement.getAsString();
        if (dateString == null) {
            return null;
        }

        // A string that is not valid ISO 8601 is logged and yields null instead of failing the
        // whole recording.
        Date date = null;
        try {
            date = ISO8601Utils.parse(dateString, new ParsePosition(0));
        } catch (ParseException e) {
            Logger.debug("Failed to parse recording date: ");
        }
        return date;
    }
}
