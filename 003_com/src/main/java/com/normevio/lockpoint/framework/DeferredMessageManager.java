/*
 * Queues localized, HTML-escaped error and note messages in the HTTP session under two separate
 * keys so a later request can show them, and hands each batch back once. The add methods resolve
 * the text through Confluence's static text lookup and append it to a list attribute, creating the
 * list on first use. The get methods return that list and leave a fresh empty list in its place,
 * so a second read returns nothing until more is added. With no current request, adds are dropped
 * and reads return an empty list.
 */
package com.normevio.lockpoint.framework;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.util.PlainTextToHtmlConverter;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Component;

/**
 * Keeps error and note messages in the HTTP session so they can be shown on a later request,
 * e.g. after a redirect to the result view.  Reading the messages clears them from the session.
 *
 */
@Component
public class DeferredMessageManager
{
    /**
     * Source of the current servlet request; its session holds the message lists.
     */
    private LockpointServletActionContext lockpointServletActionContext;

    public DeferredMessageManager(LockpointServletActionContext lockpointServletActionContext)
    {
        this.lockpointServletActionContext = lockpointServletActionContext;
    }

    /**
     * Session attribute names; the note list is stored under the key ending in warnings.
     */
    private String SESSION_KEY_LOCKPOINT_ERRORS = "lockpoint.errors";
    private String SESSION_KEY_LOCKPOINT_NOTE  = "lockpoint.warnings";


    /**
     * HttpServletRequest.getSession() creates a session if none exists, so null is returned only
     * when the context has no request.
     */
    private HttpSession getSession()
    {
        HttpServletRequest request = lockpointServletActionContext.getRequest();
        if(null != request){
            return request.getSession();
        }
        return null;
    }

    /**
     * Returns the stored list itself, not a copy. Any attribute that is not a List is ignored and
     * an empty list is returned.
     */
    private List<String> getAndClearDeferredMessages(String keyName){
        Object attr;
        HttpSession session = getSession();
        List<String> errors = new ArrayList<String>();
        if(session != null){
            attr = session.getAttribute(keyName);
            if(attr instanceof List) {
                errors = (List<String>) attr;
            }
            // Runs even when nothing was stored, so after any read with a session the key holds an
            // empty list.
            session.setAttribute(keyName, new ArrayList<String>());
        }
        return errors;
    }

    public List<String> getAndClearDeferredErrors()
    {
        return getAndClearDeferredMessages(SESSION_KEY_LOCKPOINT_ERRORS);
    }

    public List<String> getAndClearDeferredNotes()
    {
        return getAndClearDeferredMessages(SESSION_KEY_LOCKPOINT_NOTE);
    }
    private  void addDeferredMessage(String keyName, String message){

        Object attr;
        HttpSession session = getSession();

        if( session != null ){
            // get the message list if there is one
            attr = session.getAttribute(keyName);
            // A missing or non-list attribute is replaced by a new list stored in the session
            // before the message is added.
            if( attr == null || !( attr instanceof List) )
            {
                attr = new ArrayList<String>();
                session.setAttribute(keyName, attr);
            }
            ((List<String>) attr).add(message);
        }
    }

    public void addDeferredError(String keyName, Object... keys)
    {
        // keyName is the text key, not a session key; the arguments are HTML-encoded before
        // substitution, so a < in an argument is stored as an entity.
        addDeferredMessage(SESSION_KEY_LOCKPOINT_ERRORS, ConfluenceActionSupport.getTextStatic(keyName, PlainTextToHtmlConverter.encodeHtmlEntities(keys)));
    }

    public void addDeferredNote(String keyName, Object... keys)
    {
        addDeferredMessage(SESSION_KEY_LOCKPOINT_NOTE, ConfluenceActionSupport.getTextStatic(keyName, PlainTextToHtmlConverter.encodeHtmlEntities(keys)));
    }
}
