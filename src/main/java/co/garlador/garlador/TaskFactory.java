package co.garlador.garlador;

/**
 * Creates a value adapter for the given type.
 */
public interface TaskFactory {
    <T> ValueAdapter<T> create(JsonCodec codec, TypeCapture<T> type);
}
