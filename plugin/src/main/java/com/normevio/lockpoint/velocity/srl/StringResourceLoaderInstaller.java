package com.normevio.lockpoint.velocity.srl;

import com.atlassian.confluence.util.velocity.ConfluenceVelocityResourceCache;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.normevio.lockpoint.ResourceLoaderAccessor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.RuntimeInstance;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;
import org.apache.velocity.runtime.resource.loader.ResourceLoaderFactory;
import org.apache.velocity.runtime.resource.loader.StringResourceLoader;
import org.apache.velocity.runtime.resource.util.StringResourceRepositoryImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StringResourceLoaderInstaller
{
    private static final Logger logger = LoggerFactory.getLogger(StringResourceLoaderInstaller.class);

    /**
     * Reads the engine's private field "ri" by reflection. Any failure, such as a missing field,
     * is rethrown unchanged through sneakyThrow without being wrapped.
     */
    private static RuntimeInstance getRuntimeInstance(final VelocityEngine engine) {
        try {
            Field riField = engine.getClass().getDeclaredField("ri");
            riField.setAccessible(true);
            return (RuntimeInstance) riField.get(engine);
        }
        catch(final Throwable t) { throw sneakyThrow(t); }
    }

    /**
     * @return Interface for accessing Velocity's resource loaders.
     */
    private ResourceLoaderAccessor getLoaderAccessor(final VelocityEngine engine) {
        // Builds a new accessor on every call, so each read or write acts on the engine's current
        // loaders.
        return new ResourceLoaderAccessor(getRuntimeInstance(engine));
    }

    /**
     * Get the active resource loaders.
     */
    private List<ResourceLoader> getLoaderList(final VelocityEngine engine) {
        ResourceLoaderAccessor loaderAccessor = getLoaderAccessor(engine);
        return loaderAccessor.getResourceLoaders();
    }

    /**
     * Replace the active resource loaders.
     */
    private void setLoaderList(final VelocityEngine engine, final List<ResourceLoader> val) {
        ResourceLoaderAccessor loaderAccessor = getLoaderAccessor(engine);
        loaderAccessor.setResourceLoaders(val);
    }

    /**
     * Returns null when VelocityUtils throws, so callers test for null rather than catching.
     */
    public VelocityEngine getThreadLocalVelocityEngine() {
        VelocityEngine engine = null;
        try {
            engine = VelocityUtils.getVelocityEngine();
        } catch (Exception exc) {
        }
        return engine;
    }

    /**
     * Returns true whenever an engine is found, even if installing fails, because
     * installVelocityResourceLoader logs its errors and does not rethrow them.
     */
    public boolean installVelocityResourceLoaderUsingThreadLocal() {
        VelocityEngine engine = getThreadLocalVelocityEngine();
        if (engine == null) {
            logger.warn("Could not install SRL - VE not available");
            return false;
        }
        installVelocityResourceLoader(engine);
        return true;
    }

    public void removeVelocityResourceLoaderUsingThreadLocal() {
        VelocityEngine engine = getThreadLocalVelocityEngine();
        if (engine == null) {
            logger.warn("Could not remove SRL - VE not available");
            return;
        }
        removeVelocityResourceLoader(engine);
    }

    /**
     * Installs the Velocity string resource loader.
     */
    public synchronized void installVelocityResourceLoader(final VelocityEngine engine) {
        // The loader is inserted before its name is added to "resource.loader". If the second step
        // fails, the loader stays in the list, and the error is only logged.
        try {
            RuntimeInstance ri = getRuntimeInstance(engine);

            // The same properties are passed to the new loader's init and merged into the engine
            // by installLoaderProperty.
            final ExtendedProperties properties = createDefaultProperties();

            // First, try to install a string resource loader.
            installLoaderIfAbsent(engine, ri, properties);
            // Second, register the loader name at the start of the resource.loader property.
            installLoaderProperty(engine, properties);
        }
        catch(final Throwable t)
        {
            logger.error("Error installing Lockpoint RL", t);
        }
    }

    /**
     * True if StringResourceLoader is installed as the first loader.
     */
    public boolean isInstalled(final VelocityEngine engine) {
        try {
            // Reads a copy of the list. An empty list makes get(0) throw, which is reported as
            // false.
            List<ResourceLoader> loaderList = new ArrayList<ResourceLoader>(getLoaderList(engine));
            ResourceLoader resourceLoader = loaderList.get(0);
            // Compares class names rather than Class objects, so a StringResourceLoader from
            // another class loader still counts.
            if (!resourceLoader.getClass().getName().equals(StringResourceLoader.class.getName())) {
                return false;
            }
            return true;
        }
        catch(final Throwable t)
        {
            return false;
        }
    }

    /**
     * Removes the leading string resource loaders and the lockpoint loader name.
     */
    public synchronized void removeVelocityResourceLoader(final VelocityEngine engine) {
        // Loaders are removed before names. Each step strips only leading entries, so matches
        // further down the list remain.
        try {
            removeStringLoaderFromList(engine);
            removeLoaderProperty(engine);
        }
        catch(final Throwable t) {
            logger.error("Error removing Lockpoint SRL", t);
        }
    }

    /**
     * Installs nothing when the first loader is already a StringResourceLoader, so repeated calls
     * add only one. An empty list throws here.
     */
    private void installLoaderIfAbsent(final VelocityEngine engine, RuntimeInstance ri, final ExtendedProperties properties) {
        // If our string resource loader is absent, install it.
        List<ResourceLoader> loaderList = new ArrayList<ResourceLoader>(getLoaderList(engine));
        ResourceLoader resourceLoader = loaderList.get(0);
        if (!resourceLoader.getClass().getName().equals(StringResourceLoader.class.getName())) {
            // Create a default string resource loader.
            ResourceLoader loader = ResourceLoaderFactory.getLoader(ri, StringResourceLoader.class.getName());
            // commonInit and init both run before caching is turned on.
            loader.commonInit(ri, properties);
            loader.init(properties);
            loader.setCachingOn(true);
            // Insert at the start of the resource loader list.
            loaderList.add(0, loader);
            setLoaderList(engine, loaderList);
        }
    }

    /**
     * Strips every consecutive leading StringResourceLoader, e.g. [SRL, SRL, File] becomes [File].
     * The list is written back only if something was removed.
     */
    private void removeStringLoaderFromList(final VelocityEngine engine) {
        List<ResourceLoader> loaderList = new ArrayList<ResourceLoader>(getLoaderList(engine));
        boolean removeIt = false;
        while (loaderList.size() > 0) {
            ResourceLoader resourceLoader = loaderList.get(0);
            if (!resourceLoader.getClass().getName().equals(StringResourceLoader.class.getName())) {
                break;
            }
            loaderList.remove(0);
            removeIt = true;
        }
        if (removeIt) {
            setLoaderList(engine, loaderList);
        }
    }

    private void installLoaderProperty(final VelocityEngine engine, final ExtendedProperties properties) {
        // Expects a Vector whose first element is a String. Otherwise the exception reaches the
        // catch in installVelocityResourceLoader.
        Vector vector = (Vector) engine.getProperty(RuntimeConstants.RESOURCE_LOADER);
        if (!((String) vector.get(0)).equals("lockpoint")) {
            // Add the properties for our string resource loader.
            engine.setExtendedProperties(properties);
            // Put our loader name at the start of the list so that it is consulted first.
            vector = new Vector(vector);
            vector.add(0, "lockpoint");

            RuntimeInstance ri = getRuntimeInstance(engine);
            ExtendedProperties config = getConfiguration(ri);
            // Now reset the loader list.
            config.setProperty(RuntimeConstants.RESOURCE_LOADER, vector);
        }
    }

    /**
     * Reads the private "configuration" field the same way getRuntimeInstance reads "ri".
     */
    private static ExtendedProperties getConfiguration(final RuntimeInstance ri) {
        try {
            Field configField = ri.getClass().getDeclaredField("configuration");
            configField.setAccessible(true);
            return (ExtendedProperties) configField.get(ri);
        }
        catch(final Throwable t) { throw sneakyThrow(t); }
    }

    /**
     * Drops all leading "lockpoint" names, e.g. ["lockpoint", "lockpoint", "file"] becomes
     * ["file"]. The list is always written back, even when unchanged.
     */
    private void removeLoaderProperty(final VelocityEngine engine) {
        final Vector loaderNames = (Vector) engine.getProperty(RuntimeConstants.RESOURCE_LOADER);
        final Vector newLoaderNames = new Vector(loaderNames);
        while (newLoaderNames.size() > 0) {
            String rlProp = (String) newLoaderNames.get(0);
            boolean remove = false;
            if (rlProp.equals("lockpoint")) {
                remove = true;
            }
            if (!remove) break;
            newLoaderNames.remove(0);
        }
        RuntimeInstance ri = getRuntimeInstance(engine);
        ExtendedProperties props = getConfiguration(ri);
        props.setProperty(RuntimeConstants.RESOURCE_LOADER, newLoaderNames);
    }

    /**
     * The "lockpoint." key prefix matches the loader name that installLoaderProperty puts into
     * "resource.loader".
     */
    private static ExtendedProperties createDefaultProperties() {
        final ExtendedProperties properties = new ExtendedProperties();
        properties.setProperty("lockpoint.resource.loader.description", "Lockpoint StringResource Loader");
        properties.setProperty("lockpoint.resource.loader.class", StringResourceLoader.class.getName());
        properties.setProperty("lockpoint.resource.loader.repository.class", StringResourceRepositoryImpl.class.getName());
        properties.setProperty("cache", Boolean.TRUE);
        return properties;
    }

    /**
     * @return true if Velocity is finished loading resources.
     */
    public boolean isVelocityLoaded()
    {
        // A null cache instance is taken to mean Velocity has not finished loading.
        return ConfluenceVelocityResourceCache.getInstance() != null;
    }

    /**
     * Rethrows the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T) t;
    }
}
