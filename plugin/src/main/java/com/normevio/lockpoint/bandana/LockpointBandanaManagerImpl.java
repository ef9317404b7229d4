/*
 * Reads and writes Lockpoint values in Bandana, scoped either to one space or, when the space is
 * null, to the global context. Strings are stored unchanged and every other type is stored as
 * XStream XML. get reverses this and returns a value only if its runtime class equals the
 * requested class exactly. Otherwise it throws a RuntimeException.
 */
package com.normevio.lockpoint.bandana;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.compat.setup.xstream.XStreamManagerCompat;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.normevio.lockpoint.ProfilingSpan;
import com.normevio.lockpoint.Profiler;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * An object that abstracts away reading and writing bandana keys
 */
@Component("lockpointBandanaManager")
public class LockpointBandanaManagerImpl implements LockpointBandanaManager {
    private static final Logger log = LoggerFactory.getLogger(LockpointBandanaManagerImpl.class);
    private BandanaManager bandanaManager;
    private XStreamManagerCompat xStreamManager;

    @Inject
    public LockpointBandanaManagerImpl(@ComponentImport BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
        // The XStream helper is created here, not injected, and is used for both serialising and
        // deserialising.
        xStreamManager = new XStreamManagerCompat();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void set(Space space, String key, Class<T> clazz, T obj) {
        // A null key is rejected before anything is written. A null obj is not checked here.
        if (key == null) throw new IllegalArgumentException("Key cannot be null");

        String bandanaObj;
        if (clazz == String.class) {
            bandanaObj = (String) obj;
        } else {
            bandanaObj = xStreamManager.toXML(obj);
        }
        bandanaManager.setValue(contextForSpace(space), key, bandanaObj);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(Space space, String key, Class<T> clazz) {
        try (ProfilingSpan fetchProfilingSpan = Profiler.startNestedSpan("ABMI#get"))
        {
            if (key == null) throw new IllegalArgumentException("Key cannot be null");
            Object obj;
            try (ProfilingSpan bandanaSpan = Profiler.startNestedSpan("ABMI#get.BandanaManager"))
            {
                // The lookUp argument is false, so only this exact context is read, without
                // falling back to a parent context.
                obj = bandanaManager.getValue(contextForSpace(space), key, false);
            }

            // A missing key gives null, which the upgrade tasks treat as "nothing to migrate".
            if (obj == null) {
                return null;
            }

            Object value = obj;
            // Handles a value whose class is named java.lang.String but is not this class loader's
            // String. toString() yields a String that passes instanceof, so the XML branch below
            // can decode it.
            if (!(obj instanceof String) && obj.getClass().getName().equals("java.lang.String")) {
                log.error("Found a String that was not a string!");
                try {
                    String s = obj.toString();
                    log.error("Now assigning String to String");
                    value = s;
                    log.error("New string instanceof: " + (value instanceof String));

                } catch (Exception e) {
                    log.error("Trying last ditch assignment of obj to obj");
                    value = (String) value;
                    log.error("Last ditch assignment succeeded:" + (value instanceof String));
                }
            }
            // A String is XML-decoded only when a non-String type is requested. Asking for
            // String.class returns the raw stored text, including XML.
            if (value instanceof String && clazz != String.class) {
                Object result;
                try (ProfilingSpan xStreamSpan = Profiler.startNestedSpan("ABMI#get.XStream"))
                {

                    result = xStreamManager.fromXML((String) value);
                }
                // Requires exact class equality. A stored subclass, or a request made with an
                // interface or superclass token, throws instead of returning.
                if (result.getClass() == clazz) {
                    return (T) result;
                } else {
                    throw new RuntimeException("Deserialized string has wrong class: got " + result.getClass() + " but expected " + clazz);
                }
            } else {
                // Non-string stored values are returned as they are, under the same exact-class
                // rule.
                if (value.getClass() == clazz) {
                    return (T) value;
                } else {
                    log.error("Fetch error: obj.getClass().getName(): " + value.getClass().getName() +
                            ", clazz.getName(): " + clazz.getName() +
                            ", obj instanceof String: " + (value instanceof String) +
                            ", obj.getClass().getName(): " + value.getClass().getName() +
                            ", String.class.getName(): " + String.class.getName() +
                            ", clazz != String.class: " + (clazz != String.class) +
                            ", obj.getClass()==clazz: " + (value.getClass()==clazz) +
                            ", obj.getClass(): " + value.getClass() +
                            ", clazz: " + clazz);
                    // Reached after the diagnostic log line above when the stored value's class
                    // differs from clazz.
                    throw new RuntimeException("Could not deserialize object: got " + value.getClass() + " but expected " + clazz.getName());
                }
            }
        }
    }

    @Override
    public void remove(Space space, String key) {
        bandanaManager.removeValue(contextForSpace(space), key);
    }

    @Override
    public Iterable<String> getKeys(Space space) {
        return bandanaManager.getKeys(contextForSpace(space));
    }

    /**
     * A null space maps to the global Bandana context, and any other space maps to that space's
     * own context.
     */
    private ConfluenceBandanaContext contextForSpace(Space space) {
        if (space == null) {
            return new ConfluenceBandanaContext();
        } else {
            return new ConfluenceBandanaContext(space);
        }
    }
}
