/* Stand-in for Confluence (the host, which no registry serves): Confluence's components, by name. */
package com.atlassian.spring.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContainerManager {

    private static final Map<String, Object> components = new ConcurrentHashMap<>();

    public static Object getComponent(String name) {
        return components.get(name);
    }

    public static void registerComponent(String name, Object component) {
        components.put(name, component);
    }
}
