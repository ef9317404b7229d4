/*
 * Pairs a Template with a flag for whether it is customized, both set once in the constructor.
 */
package com.normevio.lockpoint.activeobjects.models;

public class CustomizableTemplate {
    private Template template;
    private boolean isCustomized;

    public CustomizableTemplate(Template template, boolean isCustomized) {
        this.template = template;
        this.isCustomized = isCustomized;
    }

    public Template getTemplate() {
        return template;
    }

    public boolean isCustomized() {
        return isCustomized;
    }
}
