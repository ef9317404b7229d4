package com.normevio.lockpoint;

import java.lang.reflect.Field;
import java.util.List;
import org.apache.velocity.runtime.RuntimeInstance;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

/**
 * Reads and replaces the resource loaders of a Velocity runtime, which Velocity keeps in its
 * resource manager without an accessor.
 */
public class ResourceLoaderAccessor {
    private final List<ResourceLoader> resourceLoaders;

    @SuppressWarnings("unchecked")
    public ResourceLoaderAccessor(RuntimeInstance runtimeInstance) {
        try {
            Field managerField = RuntimeInstance.class.getDeclaredField("resourceManager");
            managerField.setAccessible(true);
            Object manager = managerField.get(runtimeInstance);
            Field loadersField = manager.getClass().getDeclaredField("resourceLoaders");
            loadersField.setAccessible(true);
            resourceLoaders = (List<ResourceLoader>) loadersField.get(manager);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Velocity's resource loaders cannot be reached", e);
        }
    }

    public List<ResourceLoader> getResourceLoaders() {
        return resourceLoaders;
    }

    public void setResourceLoaders(List<ResourceLoader> loaders) {
        if (loaders != resourceLoaders) {
            resourceLoaders.clear();
            resourceLoaders.addAll(loaders);
        }
    }
}
