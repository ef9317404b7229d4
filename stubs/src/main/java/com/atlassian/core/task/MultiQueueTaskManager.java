/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.core.task;

/** The host's named task queues, such as "mail". */
public interface MultiQueueTaskManager {
    void addTask(String queueName, Task task);
}
