/*
 * Lists the installed Confluence languages as transport objects that pair each locale's language
 * tag with its display name, and gives the language tag of a user's locale. The key list is built
 * from that same transport list, so keys and languages come out in the same order.
 */
package com.normevio.lockpoint.i18n;

import com.atlassian.confluence.languages.Language;
import com.atlassian.confluence.languages.LanguageManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.normevio.lockpoint.rest.transport.LanguageTransport;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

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

    /**
     * Each locale is converted with toLanguageTag, so a locale of language en and country GB
     * yields en-GB.
     */
    public List<LanguageTransport> getSupportedLanguages() {
        List<Language> languageList = languageManager.getLanguages();
        List<LanguageTransport> result = languageList.stream()
                .map((lang) -> new LanguageTransport(lang.getLocale().toLanguageTag(), lang.getDisplayName()))
                .collect(Collectors.toList());
        return result;
    }

    /**
     * Rebuilds the whole transport list on each call and keeps only the ISO value of each entry.
     */
    public List<String> getSupportedLanguageKeys() {
        List<LanguageTransport> result = getSupportedLanguages();
        List<String> list = result.stream().map(LanguageTransport::getIso).collect(Collectors.toList());
        return list;
    }

    /**
     * Gives the user's locale in the same hyphenated tag form that getSupportedLanguages uses.
     */
    public String getLanguageTagForUser(ConfluenceUser user) {
        Locale locale = localeManager.getLocale(user);
        return locale.toLanguageTag();
    }

}
