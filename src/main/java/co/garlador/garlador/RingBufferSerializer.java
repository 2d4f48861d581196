/*
 * Turns a RingBuffer into a JSON array by iterating over it and serializing each item through the
 * Gson context. The array order follows the buffer's iteration order, and each item uses whatever
 * adapter is registered for it.
 */
package co.garlador.garlador;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Serializes a ring buffer as a JSON array of its items.
 */
class RingBufferSerializer implements JsonSerializer<RingBuffer> {
    @Override
    public JsonElement serialize(RingBuffer src, Type typeOfSrc, JsonSerializationContext context) {
        JsonArray jsonArray = new JsonArray();

        for (Object item : src) {
            jsonArray.add(context.serialize(item));
        }

        return jsonArray;
    }
}
