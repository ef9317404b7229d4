/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;
import com.atlassian.mail.Email;
import com.atlassian.mail.queue.MailQueueItem;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host's task queues, which send nothing: each queued mail item has its Email built at once, on the
 * queuing thread; the mail is logged (to, subject, body) and kept, in queuing order, for the host and tests to read.
 * An item whose mail cannot be built is logged and dropped, and the caller goes on, as with a real queue.
 * A task that is not a mail item is logged and dropped.
 */
public class LoggingMailQueue implements MultiQueueTaskManager {
    private static final Logger log = LoggerFactory.getLogger(LoggingMailQueue.class);

    private final List<Email> sentMails = new CopyOnWriteArrayList<>();

    @Override
    public void addTask(String queueName, Task task) {
        if (!(task instanceof MailQueueItem)) {
            log.warn("Queue {}: dropped {}, the host runs mail items only", queueName, task);
            return;
        }
        Email email;
        try {
            email = ((MailQueueItem) task).buildEmail();
        } catch (RuntimeException e) {
            log.error("Queue {}: the mail of {} cannot be built", queueName, task, e);
            return;
        }
        sentMails.add(email);
        log.info("Queue {}: mail to {} ({}, {}), not sent\nSubject: {}\n{}", queueName, email.getTo(),
                email.getMimeType(), email.getEncoding(), email.getSubject(), email.getBody());
    }

    /** The mails built so far, oldest first; a view that follows later mails. */
    public List<Email> getSentMails() {
        return Collections.unmodifiableList(sentMails);
    }
}
