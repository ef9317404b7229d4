package com.normevio.lockpoint.framework;

/**
 *  Confluence version from which the Struts based framework classes are used.
 *
 */
public class StrutsVersion {
    /**
     * Shared by all framework factory beans; changing it switches every implementation together.
     */
    public static final String CONFLUENCE_VERSION = "8.0";
}
