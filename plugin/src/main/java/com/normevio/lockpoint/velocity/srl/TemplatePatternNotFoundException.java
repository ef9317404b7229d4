package com.normevio.lockpoint.velocity.srl;

/**
 * A required pattern of a template replacement was not found in the template.
 */
public class TemplatePatternNotFoundException extends RuntimeException {

    public TemplatePatternNotFoundException(String message) {
        super(message);
    }
}
