/*
 * Holds resource-name-to-replacement-text overrides and copies them into a
 * StringResourceLoaderRemapper on request.
 */
package com.normevio.lockpoint.velocity;

import com.normevio.lockpoint.velocity.srl.StringResourceLoaderRemapper;

import javax.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
@Singleton
public class ReplacementRepo
{
    /**
     * ConcurrentHashMap throws NullPointerException on null names or texts; a repeated name
     * replaces its text.
     */
    private Map<String, String> replacements = new ConcurrentHashMap<String, String>();

    public void overrideResource(String resourceName, String replacement)
    {
        replacements.put(resourceName, replacement);
    }

    public void removeOverride(String resourceName)
    {
        replacements.remove(resourceName);
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, String> getReplacements()
    {
        return replacements;
    }

    public void applyReplacementsToVelocity(StringResourceLoaderRemapper remapper)
    {
        // Only entries present now are pushed; later overrides need another call.
        replacements.entrySet().forEach(r -> remapper.overrideResource(r.getKey(), r.getValue()));
    }
}
