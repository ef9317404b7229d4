/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.util;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.spring.container.ContainerManager;
import java.util.Locale;

/** General helpers over the host's components. */
public final class GeneralUtil {
    private GeneralUtil() {
    }

    /**
     * The texts in the current user's locale, from the host's "i18NBeanFactory" component; the locale is the
     * "localeManager" component's for the user of the current thread, LocaleManager.DEFAULT_LOCALE without one.
     */
    public static I18NBean getI18n() {
        I18NBeanFactory factory = ContainerManager.getComponent("i18NBeanFactory", I18NBeanFactory.class);
        if (factory == null) {
            throw new IllegalStateException("The host has no i18NBeanFactory component");
        }
        LocaleManager localeManager = ContainerManager.getComponent("localeManager", LocaleManager.class);
        Locale locale = localeManager != null ? localeManager.getLocale(AuthenticatedUserThreadLocal.get()) : null;
        return factory.getI18NBean(locale != null ? locale : LocaleManager.DEFAULT_LOCALE);
    }
}
