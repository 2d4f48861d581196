/*
 * Holds a Gson JsonWriter over an in-memory StringWriter; flush and close go only to the
 * JsonWriter.
 */
package co.garlador.garlador;

import com.google.gson.stream.JsonWriter;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.StringWriter;

public final class StreamWriterWrapper implements Closeable, Flushable {

    /**
     * Package-visible buffer that collects all text the JsonWriter emits.
     */
    StringWriter outputStream = new StringWriter();
    private JsonWriter jsonWriter = new JsonWriter(outputStream);

    @Override
    public void flush() throws IOException {
        this.jsonWriter.flush();
    }

    @Override
    public void close() throws IOException {
        this.jsonWriter.close();
    }
}
