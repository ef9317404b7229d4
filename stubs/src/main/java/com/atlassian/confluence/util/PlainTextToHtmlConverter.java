/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.util;

/** Turns plain text into HTML. */
public final class PlainTextToHtmlConverter {
    private PlainTextToHtmlConverter() {
    }

    /** Each value's text, HTML-escaped, as message arguments. */
    public static String[] encodeHtmlEntities(Object[] values) {
        String[] encoded = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            encoded[i] = HtmlUtil.htmlEncode(values[i] == null ? null : values[i].toString());
        }
        return encoded;
    }
}
