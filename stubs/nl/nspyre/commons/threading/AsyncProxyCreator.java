/*
 * Stand-in for the nspyre commons threading library (outside code that cannot be had): a proxy
 * over the target's public interfaces whose void calls run later, in order, on the given queue; calls
 * that return a value run at once.
 */
package nl.nspyre.commons.threading;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

import nl.nspyre.commons.logging.Logger;

public final class AsyncProxyCreator {
    private AsyncProxyCreator() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T createAsyncProxy(final Object target, final NamedQueue queue) {
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Class<?> anInterface : type.getInterfaces()) {
                if (Modifier.isPublic(anInterface.getModifiers())) {
                    interfaces.add(anInterface);
                }
            }
        }
        return (T) Proxy.newProxyInstance(target.getClass().getClassLoader(),
                interfaces.toArray(new Class<?>[0]), (proxy, method, args) -> {
                    if (method.getReturnType() != void.class) {
                        return method.invoke(target, args);
                    }
                    queue.execute(() -> {
                        try {
                            method.invoke(target, args);
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            Logger.e(e, "Queued call " + method.getName() + " failed");
                        }
                    });
                    return null;
                });
    }
}
