/*
 * Stand-in for the nspyre commons chain library (outside code that cannot be had): builds one
 * chain of components in a Container. A subclass puts its services and components in; a chain
 * that cannot be built gives null.
 */
package nl.nspyre.commons.chain;

import nl.nspyre.commons.logging.Logger;
import nl.nspyre.commons.service.Container;

public abstract class ChainBuilder {
    /** The chain's container, not yet started, or null when the chain cannot be built. */
    public Container buildChain() {
        Container container = new Container();
        try {
            return configure(container) ? container : null;
        } catch (RuntimeException e) {
            Logger.e(e, "Building the chain failed");
            return null;
        }
    }

    /** Puts the chain's services and components in the container; false when it cannot be built. */
    protected abstract boolean configure(Container container);
}
