/*
 * Carries a licensing reason together with a message and its serializable format arguments, all
 * set once in the constructor and read through getters.
 */
package com.normevio.lockpoint;

import com.normevio.lockpoint.licensing.LicenseManagerReason;

import java.io.Serializable;

public class LicenseMessage
{

    private LicenseManagerReason reason;
    private String message;
    private Serializable[] args;

    public LicenseMessage(LicenseManagerReason reason, String message, Serializable ... args)
    {
        this.reason = reason;
        this.message = message;
        // The varargs array is kept as given; a call with no arguments stores an empty array, not
        // null.
        this.args = args;
    }

    public final LicenseManagerReason getReason()
    {
        return reason;
    }

    public final String getMessage()
    {
        return message;
    }

    public final Serializable[] getArgs()
    {
        return args;
    }

}
