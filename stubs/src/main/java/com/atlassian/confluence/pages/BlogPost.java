/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.pages;

/** A blog post of a space. */
public class BlogPost extends AbstractPage {
}
