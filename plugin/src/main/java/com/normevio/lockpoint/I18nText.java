/*
 * Looks up translated text in the site's global default locale rather than the current user's,
 * fetching the i18n factory and the settings from the host container on every call. The locale
 * string from the global settings is split on underscores into language, country and variant. A
 * runtime failure during lookup yields a fixed fallback message instead of an exception.
 */
package com.normevio.lockpoint;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.spring.container.ContainerManager;

import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper for accessing I18N texts.
 *
 */

public final class I18nText {

    private static final Logger log = LoggerFactory.getLogger(I18nText.class);


    /**
     * String manager.
     * @return string manager.
     */
    private static I18NBeanFactory getI18nBeanFactory() {

        return
            (I18NBeanFactory) ContainerManager.getComponent("i18NBeanFactory");

    }

    private static I18NBean getI18nBean() {

        return getI18nBeanFactory().getI18NBean(getDefaultLocale());

    }

    private static Locale getDefaultLocale() {

        SettingsManager settingsManager = (SettingsManager) ContainerManager.getComponent("settingsManager");

        if (settingsManager == null) {
            // Falls back to the default locale when the settings component is not available.
            return LocaleManager.DEFAULT_LOCALE;
        }

        String locale = settingsManager.getGlobalSettings().getGlobalDefaultLocale();

        if (locale == null) {
            return LocaleManager.DEFAULT_LOCALE;
        } else {
            return parseLocale(locale);
        }
    }

    private static Locale parseLocale(final String locale) {

        // A blank setting yields a null locale, which getI18nBean passes on unchanged.
        if (StringUtils.isBlank(locale)) {
            return null;
        }

        // locale language part is separated by underscore

        StringTokenizer tokenizer = new StringTokenizer(locale, "_");

        String language = tokenizer.nextToken();
        String country = "";
        String variant = "";

        if (tokenizer.hasMoreTokens()) {
            country = tokenizer.nextToken();
        }

        if (tokenizer.hasMoreTokens()) {
            // Example: de_DE_POSIX gives language de, country DE and variant POSIX, while
            // en_US_a_b joins the rest into the variant a_b.
            variant = tokenizer.nextToken();
        }

        while (tokenizer.hasMoreTokens()) {
            variant += ("_" + tokenizer.nextToken());
        }

        return new Locale(language, country, variant);

    }

    public static String getSystemDefaultText(String key, Object... params) {
        try {
            I18NBean i18NBean = getI18nBean();
            return i18NBean.getText(key, params);
        }
        catch (RuntimeException ex)
        {
            log.error(new StringBuilder().append("Could not retrieve I18n string: ").append(key).append(": ").append(ex).toString());
            // Any RuntimeException from the lookup, including a missing component, turns into this
            // text, so callers receive a message rather than an exception.
            return "Invalid i18n string: "+key;
        }
    }

}
