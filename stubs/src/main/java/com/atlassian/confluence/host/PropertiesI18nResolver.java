/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.sal.api.message.I18nResolver;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

/** Resolves keys from a plug-in's i18n properties file; an unknown key resolves to itself. */
public class PropertiesI18nResolver implements I18nResolver {
    private final Properties texts = new Properties();

    public PropertiesI18nResolver(String resource) {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getText(String key, Serializable... arguments) {
        return getText(Locale.getDefault(), key, arguments);
    }

    @Override
    public String getText(Locale locale, String key, Serializable... arguments) {
        String text = texts.getProperty(key);
        return text == null ? key : new MessageFormat(text, locale).format(arguments);
    }

    /** The keys the properties file holds. */
    public Set<String> getKeys() {
        return texts.stringPropertyNames();
    }
}
