/*
 * Stand-in for the nspyre commons service library (outside code that cannot be had):
 * Marks a class whose instances a Container wires and runs.
 */
package nl.nspyre.commons.service.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Component {
}
