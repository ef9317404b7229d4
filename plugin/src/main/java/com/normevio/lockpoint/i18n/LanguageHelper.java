/*
 * Adapts the platform's language and locale managers into plain values for the plugin's REST
 * layer. The configured languages become tag/display-name transports, and the key list is derived
 * from those same transports. A user's locale is reduced to its language tag.
 */
package com.normevio.lockpoint.i18n;

import com.atlassian.confluence.languages.Language;
import com.atlassian.confluence.languages.LanguageManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.normevio.lockpoint.rest.transport.LanguageTransport;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class LanguageHelper {

    private LanguageManager languageManager;
    private LocaleManager localeManager;

    @Inject
    public LanguageHelper(@ComponentImport LanguageManager languageManager,
                          @ComponentImport LocaleManager localeManager,
                          @ComponentImport SettingsManager settingsManager) {
        this.languageManager = languageManager;
        this.localeManager = localeManager;
    }

    /**
     * Returns a list of supported languages in pairs (tag, display name)
     */
    public List<LanguageTransport> getSupportedLanguages() {
        // Each Language's locale is turned into a BCP 47 tag by Locale.toLanguageTag. For example,
        // a locale with language "de" and country "DE" gives "de-DE". Transports keep the order of
        // the manager's list.
        List<Language> languages = languageManager.getLanguages();
        return languages.stream()
                .map(language -> new LanguageTransport(language.getLocale().toLanguageTag(), language.getDisplayName()))
                .collect(Collectors.toList());
    }


    /**
     * Returns a list of supported language keys
     */
    public List<String> getSupportedLanguageKeys () {
        // Builds the full transport list first and keeps only the ISO field, so these keys match
        // the tags above exactly and in the same order.
        return getSupportedLanguages().stream()
                .map(LanguageTransport::getIso)
                .collect(Collectors.toList());
    }


    /**
     * Return language tag (ISO) for the given user's locale
     */
    public String getLanguageTagForUser (final ConfluenceUser user) {
        // Locale.toLanguageTag gives "und" for a locale with no language, so callers receive a tag
        // string rather than an empty value in that case.
        Locale locale = localeManager.getLocale(user);
        return locale.toLanguageTag();
    }

}
