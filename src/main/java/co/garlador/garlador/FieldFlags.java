package co.garlador.garlador;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Sets the enabled and visible flags of a field in one annotation */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface FieldFlags {
    // Both flags default to true, so an annotated field is enabled and visible unless set
    // otherwise.
    boolean enabled() default true;
    boolean visible() default true;
}
