package com.normevio.lockpoint;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.user.ConfluenceUser;

import java.lang.reflect.InvocationTargetException;

// This class is used to read information from a CompanionActionEvent.
// The companion event class is only ever accessed using reflection.
//
public final class CompanionActionEventReader {
    private ConfluenceEvent event;
    private Class<?> eventClass;
    private Object companionActionBean;

    /**
     * Kept as a string so the event class is only ever referenced by name and reached through
     * reflection.
     */
    public static String getCompanionActionEventClassName() {
        return "com.atlassian.confluence.plugins.previews.api.CompanionActionEvent";
    }

    public static String getDiscardValue() {
        return "DISCARD";
    }

    /**
     * The action bean is read here, so construction fails with NoSuchMethodException when the
     * event has no getCompanionActionBean method. The bean itself may be null.
     */
    public CompanionActionEventReader(ConfluenceEvent event)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        this.event = event;
        this.eventClass = event.getClass();
        this.companionActionBean = this.eventClass.getMethod("getCompanionActionBean").invoke(event);
    }

    // This method returns the user who triggered the event.
    public final ConfluenceUser getTrigger()
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return (ConfluenceUser)eventClass.getMethod("getTrigger").invoke(event);
    }

    // This method returns the attachment ID of the attachment relating to the event.
    public final long getAttachmentId()
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The reflective result is unboxed, so a null return throws NullPointerException and a
        // non-Long return throws ClassCastException.
        return (long)eventClass.getMethod("getAttachmentId").invoke(event);
    }

    // This method returns the name of the companion action - e.g., "DISCARD".
    public final String getActionName()
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // A missing bean or a missing action gives null instead of an exception.
        if (companionActionBean == null) return null;
        Object action = companionActionBean.getClass().getMethod("getAction").invoke(companionActionBean);
        if (action == null) return null;
        // toString is resolved on the action's runtime class, because its type is only known at
        // run time.
        return (String)action.getClass().getMethod("toString").invoke(action);
    }
}
