/*
 * Stand-in for the IM SDK's public API entry NIMClient (not in the repository): hands out one instance of each
 * service class the app asks for. A service the app knows only as an interface (MsgServiceObserve) keeps the
 * observers registered through its observe...(observer, register) methods, by method name.
 */
package com.netease.nimlib.sdk;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NIMClient {
    private static final Map<Class<?>, Object> services = new HashMap<>();
    public static final Map<String, List<Observer<?>>> observers = new HashMap<>();

    public static synchronized <T> T getService(Class<T> type) {
        Object service = services.get(type);
        if (service == null) {
            if (type.isInterface()) {
                service = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                    synchronized (observers) {
                        List<Observer<?>> list = observers.computeIfAbsent(method.getName(), k -> new ArrayList<>());
                        if ((Boolean) args[1])
                            list.add((Observer<?>) args[0]);
                        else
                            list.remove(args[0]);
                    }
                    return null;
                });
            } else {
                try {
                    service = type.newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException(type.getName(), e);
                }
            }
            services.put(type, service);
        }
        return type.cast(service);
    }
}
