/*
 * Runtime-retained annotation attaching one Class value to a type or field, readable through
 * reflection.
 */
package co.garlador.garlador;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD })
public @interface ClassRef {
    Class<?> value();
}
