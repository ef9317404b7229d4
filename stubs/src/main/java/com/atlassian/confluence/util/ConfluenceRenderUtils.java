/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/** Rendering helpers. */
public final class ConfluenceRenderUtils {
    private static final String DEFAULT_STYLESHEET = "confluence-default.css";

    private ConfluenceRenderUtils() {
    }

    /** The host's default stylesheet, read from the class path; "" when the host has none. */
    public static String renderDefaultStylesheet() {
        try (InputStream in = ConfluenceRenderUtils.class.getClassLoader().getResourceAsStream(DEFAULT_STYLESHEET)) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
