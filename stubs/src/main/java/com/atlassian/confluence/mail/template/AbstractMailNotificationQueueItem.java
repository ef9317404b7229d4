/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.mail.template;

import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.mail.Email;
import com.atlassian.mail.queue.MailQueueItem;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import org.apache.velocity.VelocityContext;

/**
 * Base of a mail item whose subject and body are rendered from Velocity template text with the item's
 * context parameters; a subclass builds the Email from the rendered text.
 */
public abstract class AbstractMailNotificationQueueItem implements MailQueueItem {
    /** The rendered body; null until rendered. */
    protected String body;

    private final String templateContent;
    private final Map<String, Object> velocityContext = new HashMap<>();
    private String subject;
    private Throwable lastError;

    /** Takes the Velocity template text the body is rendered from. */
    protected AbstractMailNotificationQueueItem(String templateContent) {
        this.templateContent = templateContent;
    }

    protected abstract Email createMailObject();

    /** Builds the Email; a failure is kept as the last error and thrown on. */
    @Override
    public Email buildEmail() {
        try {
            return createMailObject();
        } catch (RuntimeException e) {
            setLastError(e);
            throw e;
        }
    }

    /** Renders the subject and the template text with Velocity 1.7 and the context parameters. */
    public void render() {
        subject = evaluate("subject", subject);
        body = evaluate("body", templateContent);
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTemplateContent() {
        return templateContent;
    }

    protected void setLastError(Throwable lastError) {
        this.lastError = lastError;
    }

    public void addVelocityContextParam(String name, Object value) {
        velocityContext.put(name, value);
    }

    /** The value the name had, null if none. */
    public Object removeVelocityContextParam(String name) {
        return velocityContext.remove(name);
    }

    public Object getVelocityContextParam(String name) {
        return velocityContext.get(name);
    }

    public void clearContext() {
        velocityContext.clear();
    }

    /** Null text renders to null. */
    private String evaluate(String name, String text) {
        if (text == null) {
            return null;
        }
        StringWriter out = new StringWriter();
        try {
            VelocityUtils.getVelocityEngine().evaluate(new VelocityContext(new HashMap<>(velocityContext)), out,
                    getClass().getSimpleName() + "." + name, text);
        } catch (Exception e) {
            setLastError(e);
            throw new IllegalStateException("Cannot render the mail " + name, e);
        }
        return out.toString();
    }
}
