/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.core.task;

/** Work put on one of the host's named task queues. */
public interface Task {
}
