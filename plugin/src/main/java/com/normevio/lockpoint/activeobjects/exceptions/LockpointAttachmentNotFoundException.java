/*
 * Checked exception with a message only, for an attachment that cannot be found.
 */
package com.normevio.lockpoint.activeobjects.exceptions;

public class LockpointAttachmentNotFoundException extends Exception {

    public LockpointAttachmentNotFoundException(String message) {
        super(message);
    }
}
