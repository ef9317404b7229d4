/*
 * Checked exception with a message, constructible only from within its own package.
 */
package com.normevio.lockpoint.velocity.srl;

public class SrlException extends Exception
{
    SrlException(String message) {
        super(message);
    }
}
