/*
 * Stand-in for the nspyre commons logging library (outside code that cannot be had):
 * the tag a class logs under.
 */
package nl.nspyre.commons.logging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Log {
    String tag();
}
