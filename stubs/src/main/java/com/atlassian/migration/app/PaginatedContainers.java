/** Stand-in of the app migration framework, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.migration.app;

import java.util.List;

/** Pages of the given containers: each next() moves on to the next page, until none is left. */
public class PaginatedContainers {
    private final List<ContainerV1> containers;
    private final int pageSize;
    private int start;
    private int end;

    public PaginatedContainers(List<ContainerV1> containers, int pageSize) {
        this.containers = containers;
        this.pageSize = pageSize;
    }

    public boolean next() {
        if (end >= containers.size()) {
            return false;
        }
        start = end;
        end = Math.min(containers.size(), start + pageSize);
        return true;
    }

    /** The containers of the current page. */
    public List<ContainerV1> getContainers() {
        return containers.subList(start, end);
    }
}
