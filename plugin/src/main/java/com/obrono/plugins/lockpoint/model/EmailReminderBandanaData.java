/*
 * Groups the three email templates of the reminder feature into one serializable object that is
 * stored and loaded as a unit. Each template field is built with defaults when the object is
 * created, and its subject and body come from I18nText system default text lookups, so a fresh
 * instance is usable without setup. The fields are public and the getters return the held
 * instances, so callers change settings by mutating those template objects in place.
 */
package com.obrono.plugins.lockpoint.model;

import com.normevio.lockpoint.I18nText;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bandana persisted model data for the EmailReminder feature
 */
public class EmailReminderBandanaData implements Serializable
{
    //Keep track of changes to our Bandana configuration persisted data model.
    //change the number whenever the model changes
    static final long serialVersionUID = -8765850847071048799L;
    private static final transient Logger log = LoggerFactory.getLogger(EmailReminderBandanaData.class);

    /**
     * Static, so it is never part of the serialized state of an instance.
     */
    public static final transient String EMAIL_REMINDER_BANDANA_KEY = "com.obrono.plugins.lockpoint.EmailReminderScheme";

    /**
     * Arguments run flag, normal hours, webdav hours: here true, 48 and 24.
     */
    public EmailTemplateBandanaData warningTemplate = new EmailTemplateBandanaData(true, 48, 24,
                I18nText.getSystemDefaultText("com.obrono.plugins.lockpoint.defaultWarningTemplateSubject"),
                I18nText.getSystemDefaultText("com.obrono.plugins.lockpoint.defaultWarningTemplateBody"));

    public EmailTemplateBandanaData forcedCheckinTemplate = new EmailTemplateBandanaData(true, 72, 48,
                I18nText.getSystemDefaultText("com.obrono.plugins.lockpoint.defaultForcedCheckinTemplateSubject"),
                I18nText.getSystemDefaultText("com.obrono.plugins.lockpoint.defaultForcedCheckinTemplateBody"));

    /**
     * Both hour values are zero here, unlike the other two templates.
     */
    public EmailTemplateBandanaData notifyTemplate = new EmailTemplateBandanaData(true, 0, 0,
                I18nText.getSystemDefaultText("com.obrono.plugins.lockpoint.notificationemailsubject"),
                I18nText.getSystemDefaultText("com.obrono.plugins.lockpoint.notificationemailbody"));

    public EmailReminderBandanaData()
    {
        super();
    }

    /**
     * @return the warningTemplate
     */
    public EmailTemplateBandanaData getWarningTemplate()
    {
        return warningTemplate;
    }

    /**
     * @return the forcedCheckinTemplate
     */
    public EmailTemplateBandanaData getForcedCheckinTemplate()
    {
        return forcedCheckinTemplate;
    }

    /**
     * @return the notifyTemplate
     */
    public EmailTemplateBandanaData getNotifyTemplate()
    {
        return notifyTemplate;
    }

}
