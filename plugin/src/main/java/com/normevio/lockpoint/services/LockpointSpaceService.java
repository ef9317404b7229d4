/*
 * Injectable wrapper over Confluence's SpaceManager that fetches a space by key or numeric id, or
 * lists all spaces. Each method forwards directly, with no caching or filtering.
 */
package com.normevio.lockpoint.services;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class LockpointSpaceService {
    private final SpaceManager spaceManager;

    @Inject
    public LockpointSpaceService(
            @ComponentImport SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    public Space getSpaceByKey(final String key) {
        return spaceManager.getSpace(key);
    }

    public Space getSpaceById(long id) {
        return spaceManager.getSpace(id);
    }

    /**
     * Returns every space the manager lists, with no permission filtering here, so callers must
     * check access themselves.
     */
    public List<Space> getAllSpaces() {
        return spaceManager.getAllSpaces();
    }
}
