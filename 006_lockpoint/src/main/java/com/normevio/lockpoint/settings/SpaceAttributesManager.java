/*
 * Contract for reading and writing lockpoint settings per space and as system-wide defaults: the
 * enable flag, the warning and unlock timeouts, and email templates by type and language.
 * Space-scoped getters resolve to the default when the space has no own value, and the
 * isLockpointEnabledInSpace overloads let callers check content or attachments directly. Template
 * reads take either a user, whose language is looked up, or an explicit language with an optional
 * fallback language.
 */
package com.normevio.lockpoint.settings;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.normevio.lockpoint.activeobjects.models.Template;
import com.normevio.lockpoint.model.EmailTemplate;
import com.normevio.lockpoint.rest.transport.SpaceTemplatesTransport;
import com.normevio.lockpoint.rest.transport.SpaceTimeoutsTransport;

public interface SpaceAttributesManager {
    /**
     * Returns the space's own three-state value, possibly null; isLockpointEnabledInSpace gives
     * the resolved boolean.
     */
    Boolean getLockpointEnabled(Space s);
    void setLockpointEnabled(Space s, Boolean enabled);
    boolean getDefaultLockpointEnabled();
    void setDefaultLockpointEnabled(boolean enabled);
    boolean isLockpointEnabledInSpace(Space s);
    boolean isLockpointEnabledInSpace(ContentEntityObject contentEntityObject);
    boolean isLockpointEnabledInSpace(Attachment attachment);
    SpaceTimeoutsTransport getTimeoutsForSpace(Space s);
    void setTimeoutsForSpace(Space s, SpaceTimeoutsTransport inTimeout);
    SpaceTimeoutsTransport getDefaultTimeouts();
    void setDefaultTimeouts(SpaceTimeoutsTransport inTimeout);
    EmailTemplate getTemplateForSpace(Space s, Template.Type type, ConfluenceUser user);
    /**
     * fallbackLanguage is consulted only when the default template for language is not customized.
     */
    EmailTemplate getTemplateForSpace(Space s, Template.Type type, String language, String fallbackLanguage);
    SpaceTemplatesTransport getTemplatesForSpace(Space s, ConfluenceUser user);
    SpaceTemplatesTransport getTemplatesForSpace(Space s, String language);
    void setTemplatesForSpace(Space s, SpaceTemplatesTransport inTemplates);
    EmailTemplate getDefaultTemplate(String language, Template.Type type);
    void setDefaultTemplate(String language, Template.Type t, EmailTemplate templateModel);
    void revertDefaultTemplate(String language, Template.Type type);
}
