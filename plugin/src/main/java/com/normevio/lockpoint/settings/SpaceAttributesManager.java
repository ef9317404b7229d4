/*
 * Declares how per-space and system-wide Lockpoint settings (enablement, timeouts and email
 * templates) are read and written; DefaultSpaceAttributesManager implements it on top of the
 * attribute, timeout and template services. Space-level accessors sit beside system-wide default
 * ones. Template overloads take either a ConfluenceUser, whose language is looked up, or a
 * language key directly.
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
     * Returns null when the space has no own value; isLockpointEnabledInSpace gives the resolved
     * boolean.
     */
    Boolean getLockpointEnabled(Space space);
    
    void setLockpointEnabled(Space space, Boolean enabled);
    
    boolean getDefaultLockpointEnabled();
    
    void setDefaultLockpointEnabled(boolean enabled);
    
    boolean isLockpointEnabledInSpace(Space space);
    
    boolean isLockpointEnabledInSpace(ContentEntityObject object);

    boolean isLockpointEnabledInSpace(Attachment attachment);

    SpaceTimeoutsTransport getTimeoutsForSpace(Space space);

    void setTimeoutsForSpace(Space space, SpaceTimeoutsTransport timeoutsTransport);

    SpaceTimeoutsTransport getDefaultTimeouts();

    void setDefaultTimeouts(SpaceTimeoutsTransport timeoutsTransport);

    EmailTemplate getTemplateForSpace(Space space, Template.Type type, ConfluenceUser user);

    EmailTemplate getTemplateForSpace(Space space, Template.Type type, String languageKey);
    
    SpaceTemplatesTransport getTemplatesForSpace(Space space, ConfluenceUser user);

    SpaceTemplatesTransport getTemplatesForSpace(Space space, String languageKey);

    void setTemplatesForSpace(Space space, SpaceTemplatesTransport templates);

    /**
     * In DefaultSpaceAttributesManager the key GLOBAL is rejected here, while the two methods
     * below expand it to every supported language.
     */
    EmailTemplate getDefaultTemplate(String languageKey, Template.Type type);

    void setDefaultTemplate(String languageKey, Template.Type type, EmailTemplate template);

    void revertDefaultTemplate(String languageKey, Template.Type type);
}
