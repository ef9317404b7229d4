/*
 * Immutable value for one email template of a space: its format, type, optional language, subject
 * and body.
 */
package com.normevio.lockpoint.activeobjects.models;

import com.atlassian.confluence.spaces.Space;

public class Template {
    /**
     * TemplateDao stores the names of these constants in LPTEMPLATE and parses them back with
     * valueOf, so renaming a constant makes existing rows fail to load.
     */
    public enum Format {
        TEXT, HTML
    }

    public enum Type {
        WARNING, UNLOCK, NOTIFY
    }

    private Space space;
    private Format format;
    private Type type;
    private String language;
    private String subject;
    private String body;

    public Template(Space space, Format format, Type type, String language, String subject, String body) {
        this.space = space;
        this.format = format;
        this.type = type;
        this.subject = subject;
        this.body = body;
        this.language = language;
    }

    public Space getSpace() {
        return space;
    }

    public Format getFormat() {
        return format;
    }

    public Type getType() {
        return type;
    }

    public String getLanguage() {
        return language;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }
}
