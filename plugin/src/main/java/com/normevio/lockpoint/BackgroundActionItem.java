package com.normevio.lockpoint;

import com.normevio.lockpoint.background.BackgroundActionType;

/**
 * One entry of BackgroundActionQueue: what to do, and the task for EXECUTE_TASK.
 */
public class BackgroundActionItem {
    private final BackgroundActionType type;
    private final AsyncTask task;

    public BackgroundActionItem(BackgroundActionType type) {
        this(type, null);
    }

    public BackgroundActionItem(BackgroundActionType type, AsyncTask task) {
        this.type = type;
        this.task = task;
    }

    public BackgroundActionType getType() {
        return type;
    }

    public AsyncTask getTask() {
        return task;
    }

    @Override
    public String toString() {
        return type + (task != null ? " " + task.getClass().getSimpleName() : "");
    }
}
