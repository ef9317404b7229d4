/*
 * Reads and writes per-space Lockpoint settings (enablement, warning and unlock timeouts, and the
 * warning, unlock and notify email templates) by delegating to the attribute, timeout and template
 * services. Getters try the space's own stored value first and fall back to the system-wide
 * default, and report whether that happened. Default timeouts and default templates are written
 * with a null space. Users are turned into language tags by LanguageHelper before template
 * lookups, and the key GLOBAL expands to every supported language only when writing defaults.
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
import java.util.List;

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

    @Inject
    public DefaultSpaceAttributesManager(AttributeService attributeService, TemplateService templateService,
                                         TimeoutService timeoutService, LanguageHelper languageHelper) {
    	this.attributeService = attributeService;
        this.templateService = templateService;
        this.timeoutService = timeoutService;
        this.languageHelper = languageHelper;
    }

    @Override
	public Boolean getLockpointEnabled(Space space) {
        return attributeService.getLockpointEnabled(space);
    }

    @Override
    public void setLockpointEnabled(Space space, Boolean enabled) {
        // A null space together with a null value is rejected; every other combination is passed
        // to the attribute service unchanged.
        if (space == null && enabled == null) {
            throw new IllegalArgumentException("Cannot set tristate value for system-wide space enablement");
        }
        attributeService.setLockpointEnabled(space, enabled);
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
    public boolean isLockpointEnabledInSpace(Space space) {
        // The space's own value wins when present. Example: stored false with default true gives
        // false, but nothing stored gives true.
        Boolean lockpointEnabled;
    	if ((lockpointEnabled = attributeService.getLockpointEnabled(space)) != null) {
    		return lockpointEnabled.booleanValue();
    	}
    	return attributeService.getLockpointEnabledDefault();
    }

    @Override
    public boolean isLockpointEnabledInSpace(ContentEntityObject object) {
    	// Only AbstractPage content carries a space here; any other content type, or null, yields
    	// false.
    	if (object instanceof AbstractPage) {
    		AbstractPage page = (AbstractPage)object;
            if (isLockpointEnabledInSpace(page.getSpace()))
                return true;
    	}
        return false;
    }

    @Override
    public boolean isLockpointEnabledInSpace(Attachment attachment) {
        if (attachment != null) {
            // Resolves through the attachment's container, so a container that is not an
            // AbstractPage yields false.
            return isLockpointEnabledInSpace(attachment.getContainer());
        }
        return false;
    }

    @Override
    public SpaceTimeoutsTransport getTimeoutsForSpace(Space space) {
        Timeout timeout = timeoutService.get(space);
        Timeout defaultTimeout = timeoutService.getDefault();
        // Captured before the fallback so the transport can report that the space has no timeout
        // record of its own.
        boolean useSystemDefaults = timeout == null;

        if (timeout == null) {
            timeout = defaultTimeout;
        }

        return new SpaceTimeoutsTransport(
                timeout.getWarningTimeout(),
                timeout.getUnlockTimeout(),
                useSystemDefaults
        );
    }

    @Override
    public SpaceTimeoutsTransport getDefaultTimeouts() {
        Timeout defaultTimeout = timeoutService.getDefault();
        return new SpaceTimeoutsTransport(
            defaultTimeout.getWarningTimeout(),
            defaultTimeout.getUnlockTimeout(),
            true
        );
    }

    @Override
    public void setTimeoutsForSpace(Space space, SpaceTimeoutsTransport timeoutsTransport) {
        // Only a real space can drop its override. With a null space the else branch runs even
        // when useSystemDefaults is set, so the default record is written.
        if (space != null && timeoutsTransport.isUseSystemDefaults()) {
            timeoutService.remove(space);
        } else {
            timeoutService.set(new Timeout(space, timeoutsTransport.getWarningTimeout(), timeoutsTransport.getUnlockTimeout()));
        }
    }

    @Override
    public void setDefaultTimeouts(SpaceTimeoutsTransport timeoutsTransport) {
        setTimeoutsForSpace(null, timeoutsTransport);
    }

    @Override
    public SpaceTemplatesTransport getTemplatesForSpace(Space space, ConfluenceUser user) {
        return getTemplatesForSpace(space, languageHelper.getLanguageTagForUser(user));
    }

    @Override
    public EmailTemplate getDefaultTemplate(String languageKey, Template.Type type) {
        // A fetch needs one concrete language, so GLOBAL is rejected here, while
        // setDefaultTemplate and revertDefaultTemplate expand it.
        if (languageKey.equals("GLOBAL"))
            throw new IllegalArgumentException("Cannot fetch template of type " + type + " for global language");


        return getTemplateForSpace(null, type, languageKey);
    }

    @Override
    public EmailTemplate getTemplateForSpace(Space space, Template.Type type, ConfluenceUser user) {
        return getTemplateForSpace(space, type, languageHelper.getLanguageTagForUser(user));
    }

    @Override
    public EmailTemplate getTemplateForSpace(@Nullable Space space, Template.Type type, String languageKey) {
        Template template = null;
        // Stays true when a space template is found, because any stored space template counts as
        // customized.
        boolean customized = true;

        if (space != null) {
            // Space templates are stored and looked up with a null language key, so one space
            // template serves every language.
            template = templateService.get(space, type, null);
        }

        if (template == null) {
            // space template not found, fallback to default
            CustomizableTemplate defaultTemplate = templateService.getDefault(type, languageKey);
            template = defaultTemplate.getTemplate();
            // A fallback is never customized when a space was asked for. Example: space S with no
            // template and a customized default gives false, while a null space gives true.
            customized = space == null && defaultTemplate.isCustomized();
        }

        return new EmailTemplate(template, customized);
    }

    @Override
    public SpaceTemplatesTransport getTemplatesForSpace(Space space, String languageKey) {
        EmailTemplate warningTemplate = getTemplateForSpace(space, Template.Type.WARNING, languageKey);
        EmailTemplate unlockTemplate = getTemplateForSpace(space, Template.Type.UNLOCK, languageKey);
        EmailTemplate notifyTemplate = getTemplateForSpace(space, Template.Type.NOTIFY, languageKey);

        return new SpaceTemplatesTransport(warningTemplate, unlockTemplate, notifyTemplate);
    }

    @Override
    public void setTemplatesForSpace(@Nonnull Space space, SpaceTemplatesTransport templates) {
        // A template whose customized flag is false removes that type's stored space template, so
        // later reads fall back to the default.
        saveTemplate(space, Template.Type.WARNING, null, templates.getWarning(), templates.getWarning().isCustomized());
        saveTemplate(space, Template.Type.UNLOCK, null, templates.getUnlock(), templates.getUnlock().isCustomized());
        saveTemplate(space, Template.Type.NOTIFY, null, templates.getNotify(), templates.getNotify().isCustomized());
    }

    private List<String> resolveLanguageKeys(String languageKey) {
        // GLOBAL expands to every supported language key; any other key becomes a one-element
        // list.
        return !languageKey.equals("GLOBAL") ? Collections.singletonList(languageKey) : languageHelper.getSupportedLanguageKeys();
    }

    @Override
    public void setDefaultTemplate(String languageKey, Template.Type type, EmailTemplate template) {
        for(String language : resolveLanguageKeys(languageKey)) {
            // Written with a null space, so it becomes that language's default, and it is always
            // stored with save set to true.
            saveTemplate(null, type, language, template, true);
        }
    }

    @Override
    public void revertDefaultTemplate(String languageKey, Template.Type type) {
        for(String language : resolveLanguageKeys(languageKey)) {
            // save=false means the null template is never dereferenced; the stored default is
            // removed for each resolved language.
            saveTemplate(null, type, language, null, false);
        }
    }

    private void saveTemplate(Space space, Template.Type type, String languageKey, EmailTemplate template, boolean save) {
        if (save) {
            // Every saved template gets the TEXT format and takes only the subject and body from
            // the EmailTemplate.
            templateService.set(new Template(space, Template.Format.TEXT, type, languageKey, template.getSubject(), template.getBody()));
        } else {
            templateService.remove(space, type, languageKey);
        }
    }

}
