/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.languages.Language;
import com.atlassian.confluence.languages.LanguageManager;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The languages the host is given at its start. */
public class MemoryLanguageManager implements LanguageManager {
    private final List<Language> languages;

    public MemoryLanguageManager(Locale... locales) {
        this.languages = Stream.of(locales).map(Language::new).collect(Collectors.toUnmodifiableList());
    }

    @Override
    public List<Language> getLanguages() {
        return languages;
    }
}
