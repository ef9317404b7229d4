package com.normevio.lockpoint.framework;

import com.atlassian.confluence.util.PlainTextToHtmlConverter;
import com.atlassian.sal.api.message.I18nResolver;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Holds error and note messages in the HTTP session so a later request can show them. With no
 * current request, adds are dropped and reads return an empty list.
 */
@Component
public class DeferredMessageManager {

    private final LockpointServletActionContext lockpointServletActionContext;
    private final I18nResolver i18nResolver;

    /**
     * Constructor using injected parameters.
     */
    public DeferredMessageManager(LockpointServletActionContext lockpointServletActionContext, I18nResolver i18nResolver) {
        this.lockpointServletActionContext = lockpointServletActionContext;
        this.i18nResolver = i18nResolver;
    }

    private String SESSION_KEY_LOCKPOINT_ERRORS = "lockpoint.errors";

    private String SESSION_KEY_LOCKPOINT_NOTE = "lockpoint.warnings";

    /**
     * Returns the session of the current request, or null if there is no request.
     */
    private HttpSession getSession() {
        HttpServletRequest request;
        // getSession() with no argument creates a session when none exists, so a present request
        // always yields one.
        if ((request = lockpointServletActionContext.getRequest()) != null) {
            return request.getSession();
        }
        return null;
    }

    /**
     * Returns the deferred messages stored under the given session key and clears them.
     */
    private List<String> getAndClearDeferredMessages(String key) {
        HttpSession session = getSession();
        Object sessionObject;
        List<String> errors = new ArrayList();
        if (session != null) {
            // A stored value that is not a List is ignored, and an empty list is returned.
            if (((sessionObject = session.getAttribute(key)) instanceof List)) {
                errors = (List<String>) sessionObject;
            }
            // The attribute is replaced with a fresh list rather than cleared, so the list handed
            // to the caller keeps its messages and each message is returned only once.
            session.setAttribute(key, new ArrayList<String>());
        }
        return errors;
    }

    /**
     * Get deferred errors from an earlier request.
     *
     * @return a String List containing error messages
     */
    public List<String> getAndClearDeferredErrors() {
        return getAndClearDeferredMessages(SESSION_KEY_LOCKPOINT_ERRORS);
    }

    /**
     * Get deferred notes from an earlier request.
     *
     * @return a String List containing note messages
     */
    public List<String> getAndClearDeferredNotes() {
        return getAndClearDeferredMessages(SESSION_KEY_LOCKPOINT_NOTE);
    }

    private void addDeferredMessage(String key, String message) {
        HttpSession session;
        if ((session = getSession()) != null) {
            Object sessionObject;
            // A missing or non-List attribute is replaced by a new stored list. The message is
            // then appended to the stored list object itself.
            if ((sessionObject = session.getAttribute(key)) == null || !(sessionObject instanceof List)) {
                sessionObject = new ArrayList<String>();
                session.setAttribute(key, sessionObject);
            }
            List<String> messages;
            (messages = (List<String>) sessionObject).add(message);
        }
    }

    /**
     * Add a deferred error to the session. The message key is resolved through
     * the i18n resolver; the values are HTML-encoded before they are passed in.
     */
    public void addDeferredError(String messageKey, Object ...values) {
        addDeferredMessage(SESSION_KEY_LOCKPOINT_ERRORS,
                i18nResolver.getText(messageKey,
                        (Serializable[]) PlainTextToHtmlConverter.encodeHtmlEntities(values)));
    }

    /**
     * Add a deferred note to the session. The message key is resolved through
     * the i18n resolver; the values are HTML-encoded before they are passed in.
     */
    public void addDeferredNote(String messageKey, Object ...values) {
        addDeferredMessage(SESSION_KEY_LOCKPOINT_NOTE,
                i18nResolver.getText(messageKey,
                        (Serializable[]) PlainTextToHtmlConverter.encodeHtmlEntities(values)));
    }


}
