/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.languages;

import java.util.Locale;

/** A language the host is offered in, named in itself. */
public class Language {
    private final Locale locale;

    public Language(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getDisplayName() {
        return locale.getDisplayName(locale);
    }
}
