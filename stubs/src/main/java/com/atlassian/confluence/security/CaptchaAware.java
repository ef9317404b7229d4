/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.security;

/** Marks an action whose form may ask for a captcha. */
public interface CaptchaAware {
}
