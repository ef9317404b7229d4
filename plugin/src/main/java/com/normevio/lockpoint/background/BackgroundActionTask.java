package com.normevio.lockpoint.background;

import com.normevio.lockpoint.BackgroundActionItem;
import javax.inject.Inject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The body of the background thread that BackgroundActionService starts: runs the queued tasks in
 * order until a SHUTDOWN item arrives or the thread is interrupted. A failing task is logged and
 * the next one runs.
 */
@Component
public class BackgroundActionTask implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(BackgroundActionTask.class);

    private final BackgroundActionQueue queue;

    @Inject
    public BackgroundActionTask(BackgroundActionQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        try {
            BackgroundActionItem item;
            while ((item = queue.popAction()).getType() != BackgroundActionType.SHUTDOWN) {
                try {
                    item.getTask().runAsync();
                } catch (RuntimeException e) {
                    log.error("Background task {} failed", item, e);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
