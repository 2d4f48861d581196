package co.garlador.garlador;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * Flush and close go only to jsonWriter. outputStream is not touched here.
 */
public final class StreamWriterWrapper implements Closeable, Flushable {

    WriterBuffer outputStream;
    private JsonStreamWriter jsonWriter;

    @Override
    public void flush() throws IOException {
        this.jsonWriter.flush();
    }

    @Override
    public void close() throws IOException {
        this.jsonWriter.close();
    }
}
