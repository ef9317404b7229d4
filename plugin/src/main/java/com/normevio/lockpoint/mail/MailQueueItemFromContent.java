/*
 * A plain-text mail queue item whose subject and body are template strings with "$name"
 * placeholders, filled in by literal text replacement. Parameters added through
 * addVelocityContextParam are copied into a local map as well as the parent's. render() lays that
 * map over a default context and substitutes it into the subject and then into the body, also
 * giving the body the rendered subject as $subject, and then clears the parameters.
 * createMailObject builds the Email from the rendered fields, so render() must run before the item
 * is sent.
 */
package com.normevio.lockpoint.mail;

import com.atlassian.confluence.mail.template.AbstractMailNotificationQueueItem;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.ConfluenceRenderUtils;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.mail.Email;
import com.atlassian.mail.queue.MailQueueItem;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import com.atlassian.velocity.VelocityContextUtils;
import com.opensymphony.util.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailQueueItemFromContent extends AbstractMailNotificationQueueItem implements MailQueueItem
{
    private static final Logger log = LoggerFactory.getLogger( MailQueueItemFromContent.class );
    /**
     * Null until render() runs; createMailObject uses this field as the mail subject.
     */
    private String renderedSubject;
    private String email;
    /**
     * Mirrors every parameter added through this class, so buildInitialContext can merge them over
     * the defaults. render() empties it.
     */
    private Map<String, Object> context = new HashMap<String,Object>();

    /**
     * Constructor taking a user to send to
     */
    public MailQueueItemFromContent(final User user, final String templateContent, final String subject)
    {
        super(templateContent);
        setSubject(subject);

        this.email = user.getEmail();
    }

    /**
     * Constructor taking an email to send to
     */
    public MailQueueItemFromContent(final String email, final String templateContent, final String subject)
    {
        super(templateContent);
        setSubject(subject);
        this.email = email;
    }

    protected String getMimeType()
    {
        return "text/plain";
    }

    /**
     * Takes the subject and body produced by render(), sends them as UTF-8 plain text to the
     * stored address, and resets the last error.
     */
    protected Email createMailObject()
    {
        Email mail = new Email(this.email);
        mail.setEncoding("UTF-8");
        mail.setSubject(renderedSubject);
        mail.setBody(body);
        mail.setMimeType("text/plain");
        setLastError(null);

        return mail;
    }

    /**
     * Builds the default rendering context and adds this item's own parameters.
     */
    private Map<String, Object> buildInitialContext()
    {
        Map<String, Object> workingContext = MacroUtils.defaultVelocityContext();
        final BootstrapManager bootstrapManager = (BootstrapManager) ContainerManager.getComponent("bootstrapManager");
        // A context path that is set but has no leading slash gets one, so "confluence" becomes
        // "/confluence". A null or empty path is left as it is.
        String additionalContext = bootstrapManager.getWebAppContextPath();
        if (TextUtils.stringSet(additionalContext) && !additionalContext.startsWith("/"))
        {
            additionalContext = "/" + additionalContext;
        }

        workingContext.put("contextPath", additionalContext);
        workingContext.put("stylesheet", ConfluenceRenderUtils.renderDefaultStylesheet());

        workingContext.put("resourceBundle", GeneralUtil.getI18n().getResourceBundle());

        // The item's own parameters are put in last, so a parameter with the same name as a
        // default key replaces the default.
        workingContext.putAll(context);

        return workingContext;
    }

    @Override
    public void addVelocityContextParam( String paramName, Object paramValue )
    {
        // Both the parent and the local map are updated, so the two stay in step. Only the local
        // map is used when rendering.
        super.addVelocityContextParam( paramName, paramValue );
        context.put(paramName, paramValue);
    }

    @Override
    public Object removeVelocityContextParam( String key )
    {
        super.removeVelocityContextParam( key );
        return context.remove(key);
    }

    @Override
    public void clearContext()
    {
        super.clearContext();
        context.clear();
    }

    @Override
    public Object getVelocityContextParam( String key )
    {
        // The value returned comes from the local map; the parent's result is discarded.
        super.getVelocityContextParam(key);
        return context.get(key);
    }

    /**
     * Replaces every "$name" in the content with the matching context value.
     */
    private String renderContent(final String content)
    {
        Map<String, Object> defaultContext = buildInitialContext();
        // The map returned here is the one iterated below, so it decides which placeholders get
        // replaced.
        final Map<String, Object> contextBody = VelocityContextUtils.getContextParamsBody(defaultContext);
        String ret = null;

        // A null template gives a null result; an empty template stays empty.
        if (content != null)
        {
            ret = content;
            for (Map.Entry<String, Object> parameter : contextBody.entrySet())
            {
                // A null parameter value replaces its placeholder with empty text.
                String parameterValue = parameter.getValue() != null ? parameter.getValue().toString() : "";
                // Quoting both sides makes the match and the replacement literal. A value
                // containing "$1" or "\" is therefore inserted as typed and is not read as a regex
                // group reference.
                ret = ret.replaceAll(Pattern.quote("$" + parameter.getKey()), Matcher.quoteReplacement(parameterValue));
            }
        }

        return ret;
    }

    public void render()
    {
        // The subject is rendered first and added as "subject", so a body containing "$subject"
        // gets the rendered subject text.
        renderedSubject = renderContent(getSubject());
        addVelocityContextParam("subject", renderedSubject);
        body = renderContent(getTemplateContent());

        // Clearing the context afterwards removes every parameter, including "subject", from this
        // item.
        clearContext();
    }
}
