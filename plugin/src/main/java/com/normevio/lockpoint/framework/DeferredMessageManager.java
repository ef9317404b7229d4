/*
 * Queues translated error and note messages in the HTTP session under two keys, so they last until
 * a later request reads them. The session comes from the current request exposed by
 * LockpointServletActionContext. With no request, adding does nothing and reading returns an empty
 * list. Reading hands back the stored list and puts a new empty one in its place, so each message
 * is returned by one read only.
 */
package com.normevio.lockpoint.framework;

import com.atlassian.confluence.util.PlainTextToHtmlConverter;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Component;

@Component
public class DeferredMessageManager
{
    private final LockpointServletActionContext lockpointServletActionContext;
    private final I18nResolver i18nResolver;

    public DeferredMessageManager(LockpointServletActionContext lockpointServletActionContext,
                                  I18nResolver i18nResolver)
    {
        this.lockpointServletActionContext = lockpointServletActionContext;
        this.i18nResolver = i18nResolver;
    }

    private String SESSION_KEY_LOCKPOINT_ERRORS = "lockpoint.errors";
    private String SESSION_KEY_LOCKPOINT_NOTE = "lockpoint.warnings";

    private HttpSession getSession()
    {
        HttpServletRequest request = lockpointServletActionContext.getRequest();
        if (request != null)
        {
            // getSession() without an argument creates a session when none exists, so adding a
            // message can start one.
            return request.getSession();
        }

        return null;
    }

    private List<String> getAndClearDeferredMessages(String sessionKey)
    {
        HttpSession session = getSession();
        List<String> messages = new ArrayList<>();
        if (session != null)
        {
            Object sessionObject;
            // A value under the key that is not a List is ignored and an empty list is returned;
            // the key is still reset below.
            if ((sessionObject = session.getAttribute(sessionKey)) instanceof List<?>)
            {
                messages = (List<String>) sessionObject;
            }

            // Storing a new list, rather than clearing the old one, leaves the returned list
            // intact for the caller.
            session.setAttribute(sessionKey, new ArrayList<String>());
        }

        return messages;
    }

    public List<String> getAndClearDeferredErrors()
    {
        return getAndClearDeferredMessages(SESSION_KEY_LOCKPOINT_ERRORS);
    }

    public List<String> getAndClearDeferredNotes()
    {
        return getAndClearDeferredMessages(SESSION_KEY_LOCKPOINT_NOTE);
    }

    private void addDeferredMessage(String sessionKey, String message)
    {
        HttpSession session;
        if ((session = getSession()) != null)
        {
            Object sessionObject;
            // A missing or non-List value is replaced by a new list, and whatever was stored
            // before is dropped.
            if ((sessionObject = session.getAttribute(sessionKey)) == null ||
                    !(sessionObject instanceof List))
            {
                session.setAttribute(sessionKey, (sessionObject = new ArrayList<String>()));
            }

            ((List<String>) sessionObject).add(message);
        }
    }

    /**
     * Records an error (given as an i18n key) for delivery to the user. The translation
     * is performed here, with the parameters HTML-escaped.
     */
    public void addDeferredError(String i18nKey, Object... args)
    {
        // The arguments are HTML-encoded before they are put into the translated text. The stored
        // message can then be rendered as HTML while argument values show as plain text.
        addDeferredMessage(SESSION_KEY_LOCKPOINT_ERRORS,
                i18nResolver.getText(i18nKey, (Serializable[]) PlainTextToHtmlConverter.encodeHtmlEntities(args)));
    }

    /**
     * Records a note (given as an i18n key) for delivery to the user. The translation
     * is performed here, with the parameters HTML-escaped.
     */
    public void addDeferredNote(String i18nKey, Object... args)
    {
        addDeferredMessage(SESSION_KEY_LOCKPOINT_NOTE,
                i18nResolver.getText(i18nKey, (Serializable[]) PlainTextToHtmlConverter.encodeHtmlEntities(args)));
    }
}
