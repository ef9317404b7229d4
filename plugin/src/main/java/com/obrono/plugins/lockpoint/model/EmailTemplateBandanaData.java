/*
 * Holds one email template's settings as a mutable serializable record: a system-default flag, two
 * hour counts, a subject and a body. Values come in through the full constructor, the no-arg
 * constructor or the setters. The getters return them unchanged, with no checks on range or null.
 */
package com.obrono.plugins.lockpoint.model;

import java.io.Serializable;

/**
 * Template for lock data for the EmailReminder feature
 *
 * Keep track of changes to our Bandana configuration persisted data model.
 * Change the serial version number whenever the model changes
 *
 */
public class EmailTemplateBandanaData implements Serializable {

    static final long serialVersionUID = 2619573739588351108L;

    /**
     * Nothing in this class records which of these three kinds an instance is.
     */
    public enum TemplateType {
        WARNING,
        UNLOCK,
        NOTIFICATION
    }

    public boolean useSystemDefault;

    public long normalHours;

    public long webdavHours;

    public String subject;

    public String bodyText;

    /**
     * @return the useSystemDefault
     */
    public boolean getUseSystemDefault() {
        return useSystemDefault;
    }

    public String getSubject() {
        return subject;
    }

    public String getBodyText() {
        return bodyText;
    }

    public long getNormalHours() {
        return normalHours;
    }

    public long getWebdavHours() {
        return webdavHours;
    }

    public void setUseSystemDefault(boolean useSystemDefault) {
        this.useSystemDefault = useSystemDefault;
    }

    public void setNormalHours(long normalHours) {
        this.normalHours = normalHours;
    }

    public void setWebdavHours(long webdavHours) {
        this.webdavHours = webdavHours;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBodyText(String bodyText) {
        this.bodyText = bodyText;
    }

    /**
     * Copies each argument straight into its field; for example (true, 72, 48, s, b) gives
     * normalHours 72 and webdavHours 48, and negative hours are accepted as given.
     */
    public EmailTemplateBandanaData(boolean useSystemDefault,
                                    long normalHours, long webdavHours,
                                    String subject, String bodyText) {
        this.useSystemDefault = useSystemDefault;
        this.normalHours = normalHours;
        this.webdavHours = webdavHours;
        this.subject = subject;
        this.bodyText = bodyText;
    }

    /**
     * Starts with empty strings rather than null, so getSubject and getBodyText return non-null
     * until a setter stores null.
     */
    public EmailTemplateBandanaData() {
        this.useSystemDefault = false;
        this.normalHours = 0;
        this.webdavHours = 0;
        this.subject = "";
        this.bodyText = "";
    }

}
