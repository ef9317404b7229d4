/*
 * Resolves and stores per-space and system-wide lockpoint settings: the enable flag, the warning
 * and unlock timeouts, and the email templates, with storage handled by the attribute, timeout and
 * template services. Each setting follows one pattern: the space's own value is looked up first,
 * and when it is absent the system-wide default is used; a null Space passed to a service
 * addresses that default. Templates add a language layer, where the user's language tag picks the
 * default template and an un-customized default may fall back to a counterpart language from the
 * static table. Writes with the language "GLOBAL" are repeated for every supported language key.
 */
package com.normevio.lockpoint.settings;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.normevio.lockpoint.activeobjects.models.CustomizableTemplate;
import com.normevio.lockpoint.activeobjects.models.Template;
import com.normevio.lockpoint.activeobjects.models.Timeout;
import com.normevio.lockpoint.activeobjects.services.AttributeService;
import com.normevio.lockpoint.activeobjects.services.TemplateService;
import com.normevio.lockpoint.activeobjects.services.TimeoutService;
import com.normevio.lockpoint.i18n.LanguageHelper;
import com.normevio.lockpoint.model.EmailTemplate;
import com.normevio.lockpoint.rest.transport.SpaceTemplatesTransport;
import com.normevio.lockpoint.rest.transport.SpaceTimeoutsTransport;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component("spaceAttributesManager")
public class DefaultSpaceAttributesManager implements SpaceAttributesManager {
    private AttributeService attributeService;
    private TemplateService templateService;
    private TimeoutService timeoutService;
    private LanguageHelper languageHelper;
    /**
     * Maps a language tag to the variant tried when the default template for that tag is not
     * customized. en-GB and en-UK both map to en-US, while en-US maps back to en-GB, so the lookup
     * is a single step and never a chain. Tags absent from the table get no fallback.
     */
    private static final Map<String, String> counterpartLanguages = new HashMap<String, String>();

    static {
        // English variants.
        counterpartLanguages.put("en-GB", "en-US");
        counterpartLanguages.put("en-UK", "en-US");
        counterpartLanguages.put("en-US", "en-GB");

        // French variants.
        counterpartLanguages.put("fr-FR", "fr-CA");
        counterpartLanguages.put("fr-CA", "fr-FR");
    }

    @Inject
    public DefaultSpaceAttributesManager(AttributeService attributeService,
                                         TemplateService templateService, TimeoutService timeoutService, LanguageHelper languageHelper) {
        this.attributeService = attributeService;
        this.templateService = templateService;
        this.timeoutService = timeoutService;
        this.languageHelper = languageHelper;
    }

    @Override
    public Boolean getLockpointEnabled(Space s) {
        return attributeService.getLockpointEnabled(s);
    }

    @Override
    public void setLockpointEnabled(Space s, Boolean enabled) {
        // A null space addresses the system-wide setting, which must be a definite true or false;
        // a null enabled value is accepted only for a real space, where it is passed on to the
        // attribute service as the third state.
        if(s == null && enabled == null) {
            throw new IllegalArgumentException("Cannot set tristate value for system-wide space enablement");
        }
        attributeService.setLockpointEnabled(s, enabled);
    }

    @Override
    public boolean getDefaultLockpointEnabled() {
        return attributeService.getLockpointEnabledDefault();
    }

    @Override
    public void setDefaultLockpointEnabled(boolean enabled) {
        attributeService.setLockpointEnabledDefault(enabled);
    }

    @Override
    public boolean isLockpointEnabledInSpace(Space s) {
        // Three-state lookup: a non-null space value wins, e.g. space false with default true
        // gives false, and a null space value falls through to the system default.
        Boolean spaceDefault = attributeService.getLockpointEnabled(s);
        if(spaceDefault != null) { return spaceDefault; }

        return attributeService.getLockpointEnabledDefault();
    }

    @Override
    public boolean isLockpointEnabledInSpace(ContentEntityObject contentEntityObject) {
        // Only AbstractPage content, meaning pages and blog posts, has a space here; any other
        // content type, and null, yields false without reading any setting.
        return contentEntityObject instanceof AbstractPage && isLockpointEnabledInSpace(((AbstractPage) contentEntityObject).getSpace());
    }

    @Override
    public boolean isLockpointEnabledInSpace(Attachment attachment) {
        // Checks the attachment's container; a container that is not a page or blog post falls to
        // false in the overload above.
        return attachment != null && isLockpointEnabledInSpace((ContentEntityObject)attachment.getContainer());
    }

    @Override
    public SpaceTimeoutsTransport getTimeoutsForSpace(Space s) {
        final Timeout customTimeout = timeoutService.get(s);
        final Timeout defaultTimeout = timeoutService.getDefault();
        // Both rows are read even when the space has its own timeouts; effectiveTimeout is used
        // without a null check, so a default row must exist whenever the space has no custom one.
        final Timeout effectiveTimeout = customTimeout != null ? customTimeout : defaultTimeout;

        // The third argument is true exactly when the values were inherited from the system
        // default, so a caller can tell inherited values from custom ones.
        return new SpaceTimeoutsTransport(effectiveTimeout.getWarningTimeout(), effectiveTimeout.getUnlockTimeout(), customTimeout == null);
    }

    @Override
    public SpaceTimeoutsTransport getDefaultTimeouts() {
        final Timeout timeout = timeoutService.getDefault();
        return new SpaceTimeoutsTransport(timeout.getWarningTimeout(), timeout.getUnlockTimeout(), true);
    }

    @Override
    public void setTimeoutsForSpace(Space s, SpaceTimeoutsTransport inTimeout) {
        // For a real space, choosing system defaults deletes its custom row so later reads fall
        // through to the default; with a null space this branch is skipped, so the default row is
        // always written even when the flag is set.
        if(s != null && inTimeout.isUseSystemDefaults()) {
            timeoutService.remove(s);
        } else {
            timeoutService.set(new Timeout(s, inTimeout.getWarningTimeout(), inTimeout.getUnlockTimeout()));
        }
    }

    @Override
    public void setDefaultTimeouts(SpaceTimeoutsTransport inTimeout) {
        // Reuses the space path with a null space, which always lands in the set branch there.
        setTimeoutsForSpace(null, inTimeout);
    }

    @Override
    public SpaceTemplatesTransport getTemplatesForSpace(Space s, ConfluenceUser user) {
        return getTemplatesForSpace(s, languageHelper.getLanguageTagForUser(user));
    }

    @Override
    public EmailTemplate getDefaultTemplate(String language, Template.Type type) {
        // In this class GLOBAL only names all supported languages at once for set and revert, so
        // it names no single template to read.
        if(language.equals("GLOBAL")) {
            throw new IllegalArgumentException("Cannot fetch template of type " + type + " for global language");
        }

        // No space and no counterpart: the result is the stored default for exactly this language.
        return getTemplateForSpace(null, type, language, null);
    }

    @Override
    public EmailTemplate getTemplateForSpace(Space s, Template.Type type, ConfluenceUser user) {
        final String languageTag = languageHelper.getLanguageTagForUser(user);
        // An unknown tag, or a null tag, gets a null counterpart, which turns the language
        // fallback off.
        final String counterpartLanguage = languageTag != null ? counterpartLanguages.get(languageTag) : null;
        return getTemplateForSpace(s, type, languageTag, counterpartLanguage);
    }

    @Override
    public EmailTemplate getTemplateForSpace(@Nullable Space s, final Template.Type type, final String language,
                                             final String counterpartLanguage) {
        // Starts true because a template found for the space is by definition a space
        // customization.
        boolean customized = true;
        Template template = null;

        if(s != null) {
            // Space templates are stored with a null language, so one template per type serves
            // every language.
            template = templateService.get(s, type, null);
        }

        if(template == null) {
            CustomizableTemplate customizableTemplate = templateService.getDefault(type, language);

            if(!customizableTemplate.isCustomized() && counterpartLanguage != null) {
                // An un-customized default template falls back to its "counterpart" language variant,
                // such as en-US -> en-GB. Space templates do not fall back to other languages.
                customizableTemplate = templateService.getDefault(type, counterpartLanguage);
            }

            template = customizableTemplate.getTemplate();
            // Under a space, a default template is always reported as not customized, meaning
            // inherited; only reads with a null space report the default's own flag. After a
            // counterpart fallback the flag is the counterpart's, e.g. an un-customized en-US
            // falling back to a customized en-GB reports true.
            customized = s == null && customizableTemplate.isCustomized();
        }

        return new EmailTemplate(template, customized);
    }

    @Override
    public SpaceTemplatesTransport getTemplatesForSpace(Space s, String language) {
        // No counterpart is passed, so these reads never use the language fallback.
        EmailTemplate warning = getTemplateForSpace(s, Template.Type.WARNING, language, null);
        EmailTemplate unlock = getTemplateForSpace(s, Template.Type.UNLOCK, language, null);
        EmailTemplate notify = getTemplateForSpace(s, Template.Type.NOTIFY, language, null);
        return new SpaceTemplatesTransport(warning, unlock, notify);
    }

    @Override
    public void setTemplatesForSpace(@Nonnull Space s, SpaceTemplatesTransport inTemplates) {
        // Each type is written or removed by its own customized flag: an un-customized entry
        // deletes the space template so later reads fall back to the default.
        storeTemplate(s, Template.Type.WARNING, null, inTemplates.getWarning(), inTemplates.getWarning().isCustomized());
        storeTemplate(s, Template.Type.UNLOCK, null, inTemplates.getUnlock(), inTemplates.getUnlock().isCustomized());
        storeTemplate(s, Template.Type.NOTIFY, null, inTemplates.getNotify(), inTemplates.getNotify().isCustomized());
    }

    private List<String> resolveLanguages(String commaSeparatedLanguages) {
        // The string is not split on commas: any value other than GLOBAL is treated as one
        // language tag.
        if(!commaSeparatedLanguages.equals("GLOBAL")) {
            return Collections.singletonList(commaSeparatedLanguages);
        } else {
            return languageHelper.getSupportedLanguageKeys();
        }
    }

    @Override
    public void setDefaultTemplate(String language, Template.Type t, EmailTemplate template) {
        for(String nextLanguage : resolveLanguages(language)) {
            // Defaults are always stored, one row per resolved language, each with the same
            // subject and body.
            storeTemplate(null, t, nextLanguage, template, true);
        }
    }

    @Override
    public void revertDefaultTemplate(String commaSeparatedLanguages, Template.Type type) {
        for(String language : resolveLanguages(commaSeparatedLanguages)) {
            // Removes the default row for each language; the null template is never read because
            // set is false.
            storeTemplate(null, type, language, null, false);
        }
    }

    /**
     * Every stored template is saved in TEXT format; the language is null for space templates and
     * a concrete tag for defaults.
     */
    private void storeTemplate(Space s, Template.Type type, String language, EmailTemplate template, boolean set) {
        if(set) {
            templateService.set(new Template(s, Template.Format.TEXT, type, language, template.getSubject(), template.getBody()));
        } else {
            templateService.remove(s, type, language);
        }
    }
}
