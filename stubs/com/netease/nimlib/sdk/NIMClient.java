/*
 * Stand-in for the IM SDK's public API class NIMClient (not in the repository): getService hands out the SDK's
 * services. Here the only one called is MsgServiceObserve, whose observers are kept until unregistered; nothing
 * on this machine delivers IM messages to them yet (the IM side, issue 15).
 */
package com.netease.nimlib.sdk;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NIMClient {
    /** The observers registered through a service's observe...(observer, register) methods, by method name. */
    public static final Map<String, List<Observer<?>>> observers = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) -> {
            synchronized (observers) {
                List<Observer<?>> list = observers.computeIfAbsent(method.getName(), k -> new ArrayList<>());
                if ((Boolean) args[1])
                    list.add((Observer<?>) args[0]);
                else
                    list.remove(args[0]);
            }
            return null;
        });
    }
}
