/*
 * Wraps a java.util.regex Matcher so callers can run the usual find, appendReplacement and
 * appendTail loop through it. find returns a boxed Boolean. If appendReplacement fails, the
 * replacement text is logged before the exception goes on.
 */
package com.normevio.lockpoint;

import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MatcherWrapper {
    private static final Logger logger = LoggerFactory.getLogger(MatcherWrapper.class);

    private Matcher matcher;

    public MatcherWrapper(final Matcher matcher) {
        super();
        this.matcher = matcher;
    }

    public final Boolean find() {
        return matcher.find();
    }

    /**
     * Matcher treats $ and \ in the replacement as special, so text such as "$x" throws
     * IllegalArgumentException. The text is logged at error level and the same exception is
     * rethrown unchanged.
     */
    public final void appendReplacement(final StringBuffer buffer, final String replacement) {
        try {
            matcher.appendReplacement(buffer, replacement);
        } catch(IllegalArgumentException ex) {
            logger.error("Error replacing with: " + replacement);
            throw ex;
        }
    }

    public final void appendTail(final StringBuffer buffer) {
        matcher.appendTail(buffer);
    }

}
