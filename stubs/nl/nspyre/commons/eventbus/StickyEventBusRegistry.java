/*
 * Stand-in for the nspyre commons event bus (outside code that cannot be had): the process-wide
 * buses by name. A bus is there once it has been put in place with register.
 */
package nl.nspyre.commons.eventbus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StickyEventBusRegistry {
    private static final Map<String, StickyEventBus> BUSES = new ConcurrentHashMap<>();

    private StickyEventBusRegistry() {
    }

    /** Returns the bus of that name, or null when none is in place. */
    public static StickyEventBus get(String name) {
        return BUSES.get(name);
    }

    /** Puts a bus of that name in place, if none is yet, and returns the bus of that name. */
    public static StickyEventBus register(String name) {
        StickyEventBus bus = new StickyEventBus(name);
        StickyEventBus existing = BUSES.putIfAbsent(name, bus);
        return existing != null ? existing : bus;
    }

    /** Removes the bus of that name. */
    public static void unregister(String name) {
        BUSES.remove(name);
    }
}
