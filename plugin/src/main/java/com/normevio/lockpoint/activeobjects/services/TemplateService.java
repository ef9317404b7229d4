package com.normevio.lockpoint.activeobjects.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.normevio.lockpoint.activeobjects.daos.TemplateDao;
import com.normevio.lockpoint.activeobjects.models.CustomizableTemplate;
import com.normevio.lockpoint.activeobjects.models.Template;

import java.util.Locale;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Email templates for WARNING, UNLOCK and NOTIFY alerts, looked up by space, type and language
 * tag. When nothing is stored, the language file text is used.
 */
@Component
public class TemplateService
{
    private static final Logger logger = LoggerFactory.getLogger(TemplateService.class);

    private ActiveObjects    activeObjects;
    private TemplateDao      templateDao;
    private I18nResolver     i18nResolver;

    @Inject
    public TemplateService(ActiveObjects activeObjects, TemplateDao templateDao,
        @ComponentImport I18nResolver i18nResolver)
    {
        this.activeObjects = activeObjects;
        this.templateDao = templateDao;
        this.i18nResolver = i18nResolver;
    }

    /**
     * Gets the stored template for the space, type and language.
     */
    public Template get(Space space, Template.Type type, String locale)
    {
        return templateDao.get(activeObjects, space, type, locale);
    }

    /**
     * Returns a CustomizableTemplate which wraps the template returned by the standard lookup, or the default
     * language file template if no template has been customized. The CustomizableTemplate includes a flag
     * indicating whether the template was from the database.
     *
     * @param type   Type of template to return
     * @param locale Language requested, as a language tag java.util.Locale can understand.
     * @return The template requested, or the default language file template. Never null.
     */
    public CustomizableTemplate getDefault(Template.Type type, String locale)
    {
        boolean customized = true;

        // The global template is the one stored with a null space.
        Template template = get(null, type, locale);

        if (template == null)
        {
            template = getLanguageFileTemplate(type, locale);
            // false marks a template built from the language file rather than read from the
            // database.
            customized = false;
        }

        return new CustomizableTemplate(template, customized);
    }

    /**
     * Retrieves the default template from the language file for the requested language.
     * <p>
     * If a template for a language can't be found, use English.
     *
     * @param alertType        The type of the alert template to retrieve.
     * @param languageTagLocal A language tag, like what's returned by Locale.toLanguageTag(),
     *                         if it can't be parsed, the local system's locale is used.
     * @return A new transient Template object like what you'd get by querying the DB
     */
    public Template getLanguageFileTemplate(Template.Type alertType, String languageTagLocal)
    {
        Locale locale;
        // Locale.forLanguageTag throws NullPointerException for a null tag. That case falls back
        // to the system default locale. The tag is also replaced, so the built Template carries a
        // usable tag instead of null.
        try
        {
            locale = Locale.forLanguageTag(languageTagLocal);
        }
        catch (Throwable e)
        {
            locale = Locale.getDefault();
            logger.error("Could not parse language tag for {}; using default locale {}.", languageTagLocal, locale.toLanguageTag());
            languageTagLocal = locale.toLanguageTag();
        }

        try
        {
            return buildTemplate(locale, languageTagLocal, alertType);
        }
        catch (Throwable e)
        {
            logger.error("Could not fetch language file template for locale " + locale.toLanguageTag() +
                    "; using default English template.", e);
            locale = Locale.US;
            return buildTemplate(locale, locale.toLanguageTag(), alertType);
        }
    }

    /**
     * Wrapper around i18nResolver calls
     */
    private Template buildTemplate(Locale locale, String languageTag, Template.Type alertType)
    {
        String subject, body;

        // Switching on a null type throws NullPointerException before any text lookup. In
        // getLanguageFileTemplate that also makes the English retry throw.
        switch (alertType)
        {
            case WARNING:
                subject = i18nResolver.getText(locale, "com.obrono.plugins.lockpoint.defaultWarningTemplateSubject");
                body = i18nResolver.getText(locale, "com.obrono.plugins.lockpoint.defaultWarningTemplateBody");
                break;
            case UNLOCK:
                subject = i18nResolver.getText(locale, "com.obrono.plugins.lockpoint.defaultForcedCheckinTemplateSubject");
                body = i18nResolver.getText(locale, "com.obrono.plugins.lockpoint.defaultForcedCheckinTemplateBody");
                break;
            case NOTIFY:
                subject = i18nResolver.getText(locale, "com.obrono.plugins.lockpoint.notificationemailsubject");
                body = i18nResolver.getText(locale, "com.obrono.plugins.lockpoint.notificationemailbody");
                break;
            default:
                throw new IllegalArgumentException("Unexpected template type: " + alertType);
        }

        // Built fresh on every call and never saved. It keeps whichever language tag was passed
        // in.
        return new Template(null, Template.Format.TEXT, alertType, languageTag, subject, body);
    }

    public void set(Template template)
    {
        templateDao.save(activeObjects, template);
    }

    public void remove(Space space, Template.Type type, String locale)
    {
        templateDao.delete(activeObjects, space, type, locale);
    }
}
