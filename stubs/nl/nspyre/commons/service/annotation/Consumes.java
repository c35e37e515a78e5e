/*
 * Stand-in for the nspyre commons service library (outside code that cannot be had):
 * Marks a public field that the Container fills, before activation, with a service of the field's type.
 */
package nl.nspyre.commons.service.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Consumes {
}
