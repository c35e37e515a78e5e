/*
 * Stand-in for the nspyre commons threading library (outside code that cannot be had):
 * hands out one NamedQueue per owner class, and shuts them all down together.
 */
package nl.nspyre.commons.threading;

import java.util.LinkedHashMap;
import java.util.Map;

public class NamedQueueRegistry {
    private final Map<Class<?>, NamedQueue> mQueues = new LinkedHashMap<>();

    /** The queue of that owner, made on first use. */
    public synchronized NamedQueue obtain(Class<?> owner) {
        NamedQueue queue = mQueues.get(owner);
        if (queue == null || queue.isShutdown()) {
            queue = new NamedQueue(owner.getSimpleName());
            mQueues.put(owner, queue);
        }
        return queue;
    }

    public synchronized void shutdownAll() {
        for (NamedQueue queue : mQueues.values()) {
            queue.shutdown();
        }
        mQueues.clear();
    }
}
