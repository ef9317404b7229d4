/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.api.model;

/** A part of a content to fetch along with it. */
public class Expansion {
}
