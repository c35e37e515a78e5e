/*
 * Stand-in for the nspyre commons service library (outside code that cannot be had):
 * thrown when a component cannot be wired, started or stopped.
 */
package nl.nspyre.commons.service;

public class ComponentException extends RuntimeException {
    public ComponentException(String message) {
        super(message);
    }

    public ComponentException(String message, Throwable cause) {
        super(message, cause);
    }
}
