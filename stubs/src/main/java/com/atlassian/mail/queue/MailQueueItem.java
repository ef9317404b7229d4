/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.mail.queue;

import com.atlassian.core.task.Task;
import com.atlassian.mail.Email;

/** A mail on the host's "mail" queue; the queue builds its Email when it sends it. */
public interface MailQueueItem extends Task {
    Email buildEmail();
}
