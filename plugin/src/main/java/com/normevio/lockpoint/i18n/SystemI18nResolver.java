package com.normevio.lockpoint.i18n;

import com.normevio.lockpoint.I18nText;

import org.springframework.stereotype.Component;

/**
 * Resolves localised strings in the server's default language rather than the current user's locale,
 * so it can be used where no user locale applies (ex. background jobs).
 */
@Component
public class SystemI18nResolver {

    /**
     * Returns i18n key value for a system default language
     *
     * @param key i18n key
     * @param arguments i18n message arguments (used for placeholders)
     * @return i18n value
     */
    public String getTextWithSystemDefaultLanguage(String key, Object... arguments) {
        return I18nText.getSystemDefaultText(key, arguments);
    }
}
