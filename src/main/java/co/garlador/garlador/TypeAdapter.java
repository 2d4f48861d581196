package co.garlador.garlador;

import java.io.IOException;

public abstract class TypeAdapter<T> {
public abstract void write(JsonStreamWriter writer, T value) throws IOException;

public abstract T read(JsonStreamReader in);

/**
 * JSON null maps to Java null in both directions. The wrapped adapter never receives null.
 */
public final TypeAdapter<T> nullSafe() {
    return new TypeAdapter<T>() {
        @Override
        public void write(JsonStreamWriter writer, T value) throws IOException {
            if (value == null) {
                writer.nullValue();
            } else {
                TypeAdapter.this.write(writer, value);
            }
        }

        @Override
        public T read(JsonStreamReader reader) {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return null;
            }
            return TypeAdapter.this.read(reader);
        }
    };
}

public final JsonValue toTree(T value) {
    try {
        // Writes into an in-memory tree. Any IOException is rethrown unchecked as JsonIOError.
        JsonTreeBuilder writer = new JsonTreeBuilder();
        write(writer, value);
        return writer.get();
    } catch (IOException e) {
        throw new JsonIOError(e);
    }
}
}
