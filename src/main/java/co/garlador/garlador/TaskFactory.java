package co.garlador.garlador;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

/**
 * Creates a value adapter for the given type.
 */
public interface TaskFactory {
    <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
