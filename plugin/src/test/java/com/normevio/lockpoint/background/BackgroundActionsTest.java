package com.normevio.lockpoint.background;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.host.ConfluenceHost;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class BackgroundActionsTest {
    @Test
    void queuedActionsRunInOrderAndAFailingOneDoesNotStopTheRest() throws Exception {
        try (ConfluenceHost host = new ConfluenceHost()) {
            host.start(0);
            BackgroundActionQueue queue = host.getComponent(BackgroundActionQueue.class);
            List<String> done = new CopyOnWriteArrayList<>();
            CountDownLatch finished = new CountDownLatch(1);

            queue.queueTask(() -> done.add("first"));
            queue.queueTask(() -> {
                throw new IllegalStateException("broken action");
            });
            queue.queueTask(() -> done.add("third"));
            queue.queueTask(finished::countDown);

            assertTrue(finished.await(1, TimeUnit.MINUTES));
            assertEquals(List.of("first", "third"), done);
        }
    }
}
