/*
 * Gson serializer that flattens an InstrumentedAction into one JSON object: action, timeTakenMs as
 * a number and thread, followed by each non-null extra as a string property.
 */
package co.garlador.garlador;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class InstrumentedActionSerializer implements JsonSerializer<InstrumentedAction> {
    @Override
    public JsonElement serialize(InstrumentedAction src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("action", src.action);
        json.addProperty("timeTakenMs", Double.valueOf(src.timeTakenMs));
        json.addProperty("thread", src.thread);
        // An extra that has the same key as a fixed property replaces it, because JsonObject keeps
        // one value per key.
        for (String key : src.extras.keySet()) {
            Object val = src.extras.get(key);
            if (val != null) {
                // Values become strings through toString(): an Integer 3 is written as "3".
                json.addProperty(key, val.toString());
            }
        }
        return json;
    }
}
