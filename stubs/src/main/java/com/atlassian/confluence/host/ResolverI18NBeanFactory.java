/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.sal.api.message.I18nResolver;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;

/** The texts of a locale, resolved through the host's I18nResolver; a null locale is the JVM's. */
public class ResolverI18NBeanFactory implements I18NBeanFactory {
    private final I18nResolver resolver;

    public ResolverI18NBeanFactory(I18nResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public I18NBean getI18NBean(Locale locale) {
        Locale resolved = locale != null ? locale : Locale.getDefault();
        return (key, arguments) -> resolver.getText(resolved, key, arguments == null ? new Serializable[0]
                : Arrays.stream(arguments).map(a -> a == null || a instanceof Serializable ? (Serializable) a : String.valueOf(a))
                        .toArray(Serializable[]::new));
    }
}
