/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.sal.api.message.I18nResolver;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

/** The texts of a locale, resolved through the host's I18nResolver; a null locale is the JVM's. */
public class ResolverI18NBeanFactory implements I18NBeanFactory {
    private final I18nResolver resolver;

    public ResolverI18NBeanFactory(I18nResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public I18NBean getI18NBean(Locale locale) {
        Locale resolved = locale != null ? locale : Locale.getDefault();
        return new I18NBean() {
            @Override
            public String getText(String key, Object[] arguments) {
                return resolver.getText(resolved, key, arguments == null ? new Serializable[0]
                        : Arrays.stream(arguments).map(a -> a == null || a instanceof Serializable ? (Serializable) a : String.valueOf(a))
                                .toArray(Serializable[]::new));
            }

            @Override
            public ResourceBundle getResourceBundle() {
                return new ResolverBundle(resolver, resolved);
            }
        };
    }

    /**
     * The resolver's texts as a bundle: a key the resolver does not know (it resolves to itself) is missing.
     * The keys are listed when the resolver is the host's PropertiesI18nResolver.
     */
    private static final class ResolverBundle extends ResourceBundle {
        private final I18nResolver resolver;
        private final Locale locale;

        ResolverBundle(I18nResolver resolver, Locale locale) {
            this.resolver = resolver;
            this.locale = locale;
        }

        @Override
        protected Object handleGetObject(String key) {
            String text = resolver.getText(locale, key);
            return text == null || text.equals(key) ? null : text;
        }

        @Override
        public Enumeration<String> getKeys() {
            Set<String> keys = resolver instanceof PropertiesI18nResolver ? ((PropertiesI18nResolver) resolver).getKeys() : Set.of();
            return Collections.enumeration(keys);
        }

        @Override
        public Locale getLocale() {
            return locale;
        }
    }
}
