/*
 * Stand-in for the nspyre commons service library (outside code that cannot be had): a container
 * that wires @Component objects by type. The services put in with addService, and the @Produces
 * fields of the components already activated, fill the @Consumes fields of the others. start()
 * activates each component as soon as all it consumes is there; shutDown() deactivates them in
 * the reverse order and then runs the shutdown hooks.
 */
package nl.nspyre.commons.service;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.nspyre.commons.logging.Logger;
import nl.nspyre.commons.service.annotation.Activate;
import nl.nspyre.commons.service.annotation.Component;
import nl.nspyre.commons.service.annotation.Consumes;
import nl.nspyre.commons.service.annotation.Deactivate;
import nl.nspyre.commons.service.annotation.Produces;

public class Container {
    private final Map<Class<?>, Object> mServices = new LinkedHashMap<>();
    private final List<Object> mComponents = new ArrayList<>();
    private final List<Object> mActive = new ArrayList<>();
    private final List<Runnable> mShutdownHooks = new ArrayList<>();

    public synchronized <T> void addService(Class<T> type, T service) {
        mServices.put(type, service);
    }

    public synchronized void addComponent(Object component) {
        if (!component.getClass().isAnnotationPresent(Component.class)) {
            throw new ComponentException("Not a @Component: " + component.getClass().getName());
        }
        mComponents.add(component);
    }

    /** The service of that type, or null when there is none (yet). */
    public synchronized <T> T getService(Class<T> type) {
        for (Object service : mServices.values()) {
            if (type.isInstance(service)) {
                return type.cast(service);
            }
        }
        return null;
    }

    public synchronized void addShutdownHook(Runnable hook) {
        mShutdownHooks.add(hook);
    }

    public synchronized void start() {
        List<Object> pending = new ArrayList<>(mComponents);
        pending.removeAll(mActive);
        while (!pending.isEmpty()) {
            Object ready = null;
            for (Object component : pending) {
                if (canConsume(component)) {
                    ready = component;
                    break;
                }
            }
            if (ready == null) {
                throw new ComponentException("Nothing produces what these consume: " + pending);
            }
            pending.remove(ready);
            activate(ready);
        }
    }

    public synchronized void shutDown() {
        List<Object> active = new ArrayList<>(mActive);
        Collections.reverse(active);
        mActive.clear();
        for (Object component : active) {
            try {
                invoke(component, Deactivate.class);
            } catch (RuntimeException e) {
                Logger.e(e, "Deactivating " + component.getClass().getSimpleName() + " failed");
            }
        }
        for (Runnable hook : mShutdownHooks) {
            hook.run();
        }
        mShutdownHooks.clear();
    }

    private boolean canConsume(Object component) {
        for (Field field : component.getClass().getFields()) {
            if (field.isAnnotationPresent(Consumes.class) && getService(field.getType()) == null) {
                return false;
            }
        }
        return true;
    }

    private void activate(Object component) {
        try {
            for (Field field : component.getClass().getFields()) {
                if (field.isAnnotationPresent(Consumes.class)) {
                    field.set(component, getService(field.getType()));
                }
            }
            invoke(component, Activate.class);
            mActive.add(component);
            for (Field field : component.getClass().getFields()) {
                Object produced = field.isAnnotationPresent(Produces.class) ? field.get(component) : null;
                if (produced != null) {
                    mServices.put(field.getType(), produced);
                }
            }
        } catch (IllegalAccessException e) {
            throw new ComponentException("Cannot wire " + component.getClass().getName(), e);
        }
    }

    private static void invoke(Object component, Class<? extends Annotation> marker) {
        for (Method method : component.getClass().getMethods()) {
            if (method.isAnnotationPresent(marker)) {
                try {
                    method.invoke(component);
                } catch (IllegalAccessException e) {
                    throw new ComponentException("Cannot call " + method, e);
                } catch (InvocationTargetException e) {
                    throw new ComponentException(method + " failed", e.getCause());
                }
            }
        }
    }
}
