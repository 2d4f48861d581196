/*
 * Contract for turning a typed source object into a JsonValue, given a TreeSerializer.
 */
package co.garlador.garlador;

import java.lang.reflect.Type;

public interface ObjectSerializer<T> {
JsonValue serialize(T source, Type type, TreeSerializer context);
}
