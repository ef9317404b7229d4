package com.normevio.lockpoint;

/**
 * Decodes the plug-in's hidden strings with its secret. The hidden strings stay hidden in this
 * build: the secret is not part of this source (a blank of its length stands in, which
 * PluginXrefManager patches as it does the real one) and no decoder is written, so every call is
 * refused.
 */
public final class StringDecryptor {

    public static String secret = "        ";

    private StringDecryptor() {
    }

    public static String decrypt(String encoded) {
        throw new UnsupportedOperationException("hidden strings are not decoded in this build");
    }
}
