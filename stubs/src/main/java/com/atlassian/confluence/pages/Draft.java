/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.pages;

/** A page not yet published. */
public class Draft extends AbstractPage {
}
