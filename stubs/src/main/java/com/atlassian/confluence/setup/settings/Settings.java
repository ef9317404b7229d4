/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.setup.settings;

/** The host's global settings: its default locale, as a string such as "en_GB", and its base URL. */
public class Settings {
    private String globalDefaultLocale;
    private String baseUrl;

    public String getGlobalDefaultLocale() {
        return globalDefaultLocale;
    }

    public void setGlobalDefaultLocale(String globalDefaultLocale) {
        this.globalDefaultLocale = globalDefaultLocale;
    }

    /** The address the host is reached at, with its context path and no trailing slash. */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
