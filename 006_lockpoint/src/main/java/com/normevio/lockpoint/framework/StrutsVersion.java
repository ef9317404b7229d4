package com.normevio.lockpoint.framework;

/**
 * Confluence versions from which the Struts-based implementations are selected.
 */
public class StrutsVersion
{
    /**
     * Lowest Confluence version for the Struts 2.5 implementations ({@link com.normevio.lockpoint.Struts250ServletActionContext}
     * and {@link com.normevio.lockpoint.StrutsMultiPartRequestHelper}).
     */
    public static final String STRUTS_250_CONFLUENCE_VERSION = "8.0";

    /**
     * Lowest Confluence version for the Struts 6.3 servlet action context
     * ({@link com.normevio.lockpoint.Struts630ServletActionContext}).
     */
    public static final String STRUTS_630_CONFLUENCE_VERSION = "8.5.4";
}
