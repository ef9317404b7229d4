/*
 * Builds a MatcherWrapper for a string: the pattern is first rewritten by
 * PatternTranslator.translate, then compiled with DOTALL so that "." also matches line
 * terminators.
 */
package com.normevio.lockpoint;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class MatcherFactory {
    public static MatcherWrapper createMatcher(String pattern, String string) throws
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Each call compiles anew with no caching, and a translated pattern that is not a valid
        // regex throws PatternSyntaxException.
        Pattern compiledPattern = Pattern.compile(PatternTranslator.translate(pattern), Pattern.DOTALL);

        Matcher matcher = compiledPattern.matcher(string);
        MatcherWrapper wrapper = new MatcherWrapper(matcher);

        return wrapper;
    }
}
