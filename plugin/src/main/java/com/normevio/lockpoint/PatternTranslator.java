package com.normevio.lockpoint;

/**
 * Turns the plug-in's hidden patterns into regular expressions. The hidden strings stay hidden in
 * this build: no decoder is written, so every call is refused.
 */
public final class PatternTranslator {

    private PatternTranslator() {
    }

    public static String translate(String pattern) {
        throw new UnsupportedOperationException("hidden patterns are not decoded in this build");
    }
}
