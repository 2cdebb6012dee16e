// Stand-in for the host framework's Jersey controller registry: collects each provider's classes for the start to serve.
package com.me.ems.framework.common.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public class JerseyControllerLoader {

    public interface Provider {
    }

    private static final JerseyControllerLoader INSTANCE = new JerseyControllerLoader();
    private final Map<Provider, List<Supplier<Set<Class<?>>>>> suppliers = new LinkedHashMap<>();

    public static JerseyControllerLoader getInstance() {
        return INSTANCE;
    }

    public synchronized void addControllerClasses(Provider provider, Supplier<Set<Class<?>>> classes) {
        suppliers.computeIfAbsent(provider, p -> new ArrayList<>()).add(classes);
    }

    public synchronized Set<Provider> getProviders() {
        return new LinkedHashSet<>(suppliers.keySet());
    }

    public synchronized Set<Class<?>> getControllerClasses(Provider provider) {
        Set<Class<?>> classes = new HashSet<>();
        for (Supplier<Set<Class<?>>> supplier : suppliers.getOrDefault(provider, new ArrayList<>())) {
            classes.addAll(supplier.get());
        }
        return classes;
    }
}
