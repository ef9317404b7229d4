/*
 * Converts the languages known to LanguageManager into LanguageTransport objects that carry a
 * language tag and a display name. It also reports a user's locale as a tag, taken from
 * LocaleManager. getSupportedLanguageKeys is built on getSupportedLanguages, so both follow the
 * same order.
 */
package com.normevio.lockpoint.i18n;

import com.atlassian.confluence.languages.Language;
import com.atlassian.confluence.languages.LanguageManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.normevio.lockpoint.rest.transport.LanguageTransport;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class LanguageHelper {
    private LanguageManager languageManager;
    private LocaleManager localeManager;

    @Inject
    public LanguageHelper(@ComponentImport LanguageManager languageManager,
                          @ComponentImport LocaleManager localeManager) {
        this.languageManager = languageManager;
        this.localeManager = localeManager;
    }

    public List<LanguageTransport> getSupportedLanguages() {
        List<Language> rawLanguages = languageManager.getLanguages();
        // Each Locale becomes its IETF tag through toLanguageTag, so Locale.GERMANY gives "de-DE".
        // The display name is passed through unchanged.
        List<LanguageTransport> languageTransports = rawLanguages.stream()
                .map(lang -> new LanguageTransport(lang.getLocale().toLanguageTag(), lang.getDisplayName()))
                .collect(Collectors.toList());
        return languageTransports;
    }

    public List<String> getSupportedLanguageKeys() {
        // Rebuilds the whole transport list on every call, then keeps only the iso value of each
        // entry.
        return getSupportedLanguages().stream().map(LanguageTransport::getIso).collect(Collectors.toList());
    }

    public String getLanguageTagForUser(ConfluenceUser user) {
        // toLanguageTag turns the user's locale into the tag form, so a UK English locale gives
        // "en-GB".
        String tag = localeManager.getLocale(user).toLanguageTag();
        return tag;
    }
}
