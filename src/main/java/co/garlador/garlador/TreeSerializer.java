/*
 * Contract for converting any object, optionally with an explicit Type, into a JsonValue.
 */
package co.garlador.garlador;

import java.lang.reflect.Type;

public interface TreeSerializer {

JsonValue toTree(Object source);

JsonValue toTree(Object source, Type type);
}
