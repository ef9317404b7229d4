/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.opensymphony.xwork2.ActionSupport;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * The host's base of actions (Struts 6, and XWork 1 on a host before 8.0, which builds each action
 * of its configuration as an XWork 1 Action and validates it through XWork 1's interfaces); its texts
 * resolve through the I18nResolver the host sets.
 */
public class ConfluenceActionSupport extends ActionSupport implements com.opensymphony.xwork.Action,
        com.opensymphony.xwork.Validateable, com.opensymphony.xwork.ValidationAware {
    /** Both Actions name the same results; declared here so that the actions' names are not ambiguous. */
    public static final String SUCCESS = com.opensymphony.xwork2.Action.SUCCESS;
    public static final String NONE = com.opensymphony.xwork2.Action.NONE;
    public static final String ERROR = com.opensymphony.xwork2.Action.ERROR;
    public static final String INPUT = com.opensymphony.xwork2.Action.INPUT;
    public static final String LOGIN = com.opensymphony.xwork2.Action.LOGIN;
    private static volatile I18nResolver i18nResolver;

    /** XWork 1's ValidationAware takes its errors and messages untyped. */
    @Override
    @SuppressWarnings("unchecked")
    public void setActionErrors(Collection errors) {
        super.setActionErrors(errors);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setActionMessages(Collection messages) {
        super.setActionMessages(messages);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setFieldErrors(Map fieldErrors) {
        super.setFieldErrors(fieldErrors);
    }

    public static void setI18nResolver(I18nResolver resolver) {
        i18nResolver = resolver;
    }

    public static String getTextStatic(String key) {
        return getTextStatic(key, new Object[0]);
    }

    public static String getTextStatic(String key, Object[] arguments) {
        I18nResolver resolver = i18nResolver;
        if (resolver == null) {
            throw new IllegalStateException("The host has set no I18nResolver");
        }
        Serializable[] serializable = arguments == null ? new Serializable[0] : Arrays.stream(arguments)
                .map(a -> a == null || a instanceof Serializable ? (Serializable) a : String.valueOf(a))
                .toArray(Serializable[]::new);
        return resolver.getText(key, serializable);
    }

    @Override
    public String getText(String key) {
        return getTextStatic(key);
    }

    /** Adds the text of the key, with the arguments put in, as an action error. */
    public void addActionError(String key, Object... arguments) {
        addActionError(getTextStatic(key, arguments));
    }

    /** False when the user may not run the action; the host then answers "notpermitted". */
    public boolean isPermitted() {
        return true;
    }

    /** Null when anonymous. */
    public ConfluenceUser getAuthenticatedUser() {
        return AuthenticatedUserThreadLocal.get();
    }
}
