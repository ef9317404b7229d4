package com.normevio.lockpoint.velocity.srl;

/**
 * A required pattern of a template replacement was not found in the template.
 */
public class TTPNFE extends RuntimeException {

    public TTPNFE(String message) {
        super(message);
    }
}
