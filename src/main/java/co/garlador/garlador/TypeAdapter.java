/*
 * Base for adapters that write a value to a Gson JsonWriter and read one back from a JsonReader.
 * nullSafe wraps an adapter so JSON null is handled before the wrapped one is called, and toTree
 * runs write against an in-memory JsonTreeWriter to return a JsonElement instead of text.
 */
package co.garlador.garlador;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.internal.bind.JsonTreeWriter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public abstract class TypeAdapter<T> {
public abstract void write(JsonWriter writer, T value) throws IOException;

public abstract T read(JsonReader in) throws IOException;

/**
 * The wrapper writes JSON null for a null value and returns null after consuming a NULL token, so
 * the wrapped adapter never sees null in either direction.
 */
public final TypeAdapter<T> nullSafe() {
    return new TypeAdapter<T>() {
        @Override
        public void write(JsonWriter writer, T value) throws IOException {
            if (value == null) {
                writer.nullValue();
            } else {
                TypeAdapter.this.write(writer, value);
            }
        }

        @Override
        public T read(JsonReader reader) throws IOException {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return null;
            }
            return TypeAdapter.this.read(reader);
        }
    };
}

public final JsonElement toTree(T value) {
    try {
        // Writes into an in-memory tree. Any IOException is rethrown unchecked as JsonIOException.
        JsonTreeWriter writer = new JsonTreeWriter();
        write(writer, value);
        return writer.get();
    } catch (IOException e) {
        throw new JsonIOException(e);
    }
}
}
