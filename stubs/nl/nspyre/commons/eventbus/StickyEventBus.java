/*
 * Stand-in for the nspyre commons event bus (outside code that cannot be had): a Guava EventBus
 * that keeps the last event of each type and hands those to every subscriber as it registers.
 * Subscribers mark their handlers with com.google.common.eventbus.Subscribe.
 */
package nl.nspyre.commons.eventbus;

import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StickyEventBus {
    private final String mName;
    private final EventBus mBus;
    private final Map<Class<?>, Object> mStickyEvents = new LinkedHashMap<>();

    public StickyEventBus(String name) {
        mName = name;
        mBus = new EventBus(name);
    }

    public String getName() {
        return mName;
    }

    /** Registers the subscriber and delivers to it the last event of each type posted so far. */
    public void register(Object subscriber) {
        mBus.register(subscriber);
        List<Object> stickyEvents;
        synchronized (mStickyEvents) {
            stickyEvents = new ArrayList<>(mStickyEvents.values());
        }
        if (!stickyEvents.isEmpty()) {
            EventBus replay = new EventBus(mName + "-replay");
            replay.register(subscriber);
            for (Object event : stickyEvents) {
                replay.post(event);
            }
        }
    }

    /** Unregisters the subscriber; one that is not registered is ignored. */
    public void unregister(Object subscriber) {
        try {
            mBus.unregister(subscriber);
        } catch (IllegalArgumentException notRegistered) {
            // nothing to remove
        }
    }

    /** Posts the event to the registered subscribers and keeps it as the sticky event of its type. */
    public void post(Object event) {
        synchronized (mStickyEvents) {
            mStickyEvents.put(event.getClass(), event);
        }
        mBus.post(event);
    }

    public <T> T getStickyEvent(Class<T> eventType) {
        synchronized (mStickyEvents) {
            return eventType.cast(mStickyEvents.get(eventType));
        }
    }

    public void removeAllStickyEvents() {
        synchronized (mStickyEvents) {
            mStickyEvents.clear();
        }
    }
}
