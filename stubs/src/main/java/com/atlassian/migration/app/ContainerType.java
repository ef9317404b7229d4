/** Stand-in of the app migration framework, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.migration.app;

/** The kinds of container a migration carries: the site, and each Confluence space. */
public enum ContainerType {
    Site,
    ConfluenceSpace
}
