/*
 * Stand-in for the nspyre commons service library (outside code that cannot be had):
 * Marks the method the Container calls to stop the component at shut-down.
 */
package nl.nspyre.commons.service.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Deactivate {
}
