/*
 * Keeps older per-space Lockpoint settings in Bandana through LockpointBandanaManager. The
 * enablement flag is stored as a String, the warning and unlock timeouts as Long values per
 * attachment realm, and the warning, unlock and notify emails as subject and body strings. Writing
 * null removes a key. Template getters build an EmailTemplate whose subject and body each fall
 * back separately to i18n text in the user's locale, with a customized flag set when either key is
 * stored. Timeout getters fall back to fixed per-realm defaults.
 */
package com.normevio.lockpoint.settings;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.normevio.lockpoint.attdao.IntAttachmentRealm;
import com.normevio.lockpoint.bandana.LockpointBandanaManager;
import com.normevio.lockpoint.model.EmailTemplate;
import com.normevio.lockpoint.model.Timeouts;

import java.util.Locale;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Settings kept per space in Bandana under "com.obrono.plugins.lockpoint." keys. An absent key
 * always means "use the default", whether that is a built-in timeout, the i18n text or null.
 */
@Component("legacySpaceAttributesManager")
public class LegacySpaceAttributesManager {
	private final static Logger LOGGER = LoggerFactory.getLogger(LegacySpaceAttributesManager.class);
    private LockpointBandanaManager bandanaManager;
    private I18nResolver i18nResolver;
    private LocaleManager localeManager;
    /**
     * These fields are filled lazily by the default*Timeout methods below; once first read, each
     * keeps its fixed value, and nothing here resets it.
     */
    private Long cachedConfluenceWarningTimeout;
    private Long cachedOtherWarningTimeout;
    private Long cachedConfluenceUnlockTimeout;
    private Long cachedOtherUnlockTimeout;

    @Inject
    public LegacySpaceAttributesManager(LockpointBandanaManager bandanaManager, @ComponentImport I18nResolver i18nResolver, @ComponentImport LocaleManager localeManager) {
        this.bandanaManager = bandanaManager;
        this.i18nResolver = i18nResolver;
        this.localeManager = localeManager;
    }
    
    /**
     * Warning defaults are 48 for the CONFLUENCE realm and 24 for any other realm.
     */
    private long defaultConfluenceWarningTimeout() {
        if (cachedConfluenceWarningTimeout == null) {
            cachedConfluenceWarningTimeout = Long.valueOf(48);
        }
        return cachedConfluenceWarningTimeout.longValue();
    }

    private long defaultOtherWarningTimeout() {
        if (cachedOtherWarningTimeout == null) {
            cachedOtherWarningTimeout = Long.valueOf(24);
        }
        return cachedOtherWarningTimeout.longValue();
    }

    /**
     * Unlock defaults are 72 for the CONFLUENCE realm and 48 for any other; they apply only while
     * no key is stored.
     */
    private long defaultConfluenceUnlockTimeout() {
        if (cachedConfluenceUnlockTimeout == null) {
            cachedConfluenceUnlockTimeout = Long.valueOf(72);
        }
        return cachedConfluenceUnlockTimeout.longValue();
    }

    private long defaultOtherUnlockTimeout() {
        if (cachedOtherUnlockTimeout == null) {
            cachedOtherUnlockTimeout = Long.valueOf(48);
        }
        return cachedOtherUnlockTimeout.longValue();
    }
    
    /**
     * Only the exact stored string "true" gives TRUE, and any other stored string gives FALSE. An
     * absent key gives null, so callers can apply their own default.
     */
    public Boolean isLockpointEnabledInSpaceWithNullForDefault(Space space) {
        String val;
        if ((val = bandanaManager.get(space, "com.obrono.plugins.lockpoint.EnabledInSpace", String.class)) != null) {
            return val.equals("true");
        }
        return null;
    }

    public void setLockpointEnabled(Space space, Boolean enabled) {
    	// A null value deletes the key, returning the space to the default; a Boolean is written
    	// as "true" or "false", matching the read above.
    	if (enabled == null)
    		bandanaManager.remove(space, "com.obrono.plugins.lockpoint.EnabledInSpace");
    	else
    		bandanaManager.set(space, "com.obrono.plugins.lockpoint.EnabledInSpace", String.class, enabled?"true":"false");
    }
    
    /**
     * For example, op "unlock.timeout" gives "com.obrono.plugins.lockpoint.unlock.timeout."
     * followed by realm.toString(). The getters and setters must build keys through this method to
     * stay in step.
     */
    private static String timeoutKey(String op, IntAttachmentRealm realm) {
        return "com.obrono.plugins.lockpoint." + op + "." + realm.toString();
    }

    /**
     * A null value removes the key and restores the realm default; any other value, 0 included, is
     * stored.
     */
    private void setTimeout(String op, Space space, IntAttachmentRealm realm, final Long val) {
        final String key = timeoutKey(op, realm);

        if (val == null) {
            bandanaManager.remove(space, key);
        } else {
            // Stored with Long.class, the same type the getters and hasCustomized* read back with.
            bandanaManager.set(space, key, Long.class, val);
        }
    }

    public void setUnlockTimeoutForSpace(Space space, IntAttachmentRealm realm, final Long val) {
        setTimeout("unlock.timeout", space, realm, val);
    }
    
    /**
     * Removing the key is not the same as disabling: after this call the getter returns the realm
     * default again.
     */
    public void useSystemDefaultUnlockTimeoutForSpace(Space space, IntAttachmentRealm realm) {
    	setUnlockTimeoutForSpace(space, realm, null);
    }

    public void disableUnlockTimeoutForSpace(Space space, IntAttachmentRealm realm) {
    	// Stores 0 instead of removing the key, so hasCustomizedUnlockTimeout reports true and the
    	// getter returns 0 rather than the default.
    	setUnlockTimeoutForSpace(space, realm, Long.valueOf(0));
    }

    public void setWarningTimeoutForSpace(Space space, IntAttachmentRealm realm, final Long val) {
        setTimeout("warn.timeout", space, realm, val);
    }
    
    public void useSystemDefaultWarningTimeoutForSpace(Space space, IntAttachmentRealm realm) {
    	setWarningTimeoutForSpace(space, realm, null);
    }
    
    public void disableWarningTimeoutForSpace(Space space, IntAttachmentRealm realm) {
    	// As with disableUnlockTimeoutForSpace, 0 is stored, not removed, and it counts as
    	// customized.
    	setWarningTimeoutForSpace(space, realm, Long.valueOf(0));
    }

    public Timeouts getUnlockTimeoutsForSpace(Space space) {
        // Only the CONFLUENCE realm's value is passed, which is 72 when nothing is stored.
        return new Timeouts(getUnlockTimeoutForSpace(space, IntAttachmentRealm.CONFLUENCE));
    }
    
    /**
     * True whenever the key exists, whatever its value, so a stored 0 counts as customized.
     */
    public boolean hasCustomizedUnlockTimeout(Space space, IntAttachmentRealm realm) {
    	Long val;
    	final String key = timeoutKey("unlock.timeout", realm);
    	if ((val = bandanaManager.get(space, key, Long.class)) != null) {
    		return true;
    	}
    	return false;
    }

    /**
     * Example: with no stored key, CONFLUENCE gives 72 and any other realm gives 48, while a
     * stored 0 is returned as 0.
     */
    public long getUnlockTimeoutForSpace(Space space, IntAttachmentRealm realm) {
    	Long val;
        final String key = timeoutKey("unlock.timeout", realm);
    	if ((val = bandanaManager.get(space, key, Long.class)) == null) {
            val = (realm == IntAttachmentRealm.CONFLUENCE) ? defaultConfluenceUnlockTimeout() : defaultOtherUnlockTimeout();
        }
        return val.longValue();
    }

    public Timeouts getWarningTimeoutsForSpace(Space space) {
        // Only the CONFLUENCE realm is used here, and its default is 48.
        return new Timeouts(getWarningTimeoutForSpace(space, IntAttachmentRealm.CONFLUENCE));
    }

    public boolean hasCustomizedWarningTimeout(Space space, IntAttachmentRealm realm) {
    	Long val;
    	final String key = timeoutKey("warn.timeout", realm);
    	if ((val = bandanaManager.get(space, key, Long.class)) != null) {
    		return true;
    	}
        return false;
    }

    /**
     * Example: with no stored key, CONFLUENCE gives 48 and any other realm gives 24; stored
     * values, 0 included, come back unchanged.
     */
    public long getWarningTimeoutForSpace(Space space, IntAttachmentRealm realm) {
    	Long val;
        final String key = timeoutKey("warn.timeout", realm);
    	if ((val = bandanaManager.get(space, key, Long.class)) == null) {
            val = (realm == IntAttachmentRealm.CONFLUENCE) ? defaultConfluenceWarningTimeout() : defaultOtherWarningTimeout();
        }
        return val.longValue();
    }

    /**
     * A presence test over getSetting, where any non-null stored string counts.
     */
    private boolean hasSetting(Space space, String key) {
        if (getSetting(key, space) != null) {
            return true;
        }
        return false;
    }

    private String getSetting(String key, Space space) {
    	String val;
    	// Template and enablement keys are all read and written with String.class.
    	if ((val = bandanaManager.get(space, key, String.class)) != null) {
    		return val;
    	}
        return null;
    }

    /**
     * The stored value wins; only an absent key falls back to the i18n text under textKey in the
     * given locale.
     */
    private String getSettingOrText(String key, Space space, Locale locale, String textKey) {
    	String val;
    	if ((val = getSetting(key, space)) != null) 
    		return val;
        return this.i18nResolver.getText(locale, textKey);
    }

    private void setSetting(String key, Space space, String val) {
    	// Null deletes the key, so getSettingOrText falls back to the i18n default again.
    	if (val != null)
    		bandanaManager.set(space, key, String.class, val);
    	else
			bandanaManager.remove(space, key);   		
    }

    public EmailTemplate getWarningTemplate(Space space, ConfluenceUser user) {
        // The customized flag is true if either the subject or the body key is stored, yet each
        // part falls back to i18n text on its own. Example: a stored subject alone gives
        // customized=true with that subject and the i18n default body.
        return new EmailTemplate(hasWarningSubject(space) || hasWarningBody(space),
        		getWarningSubjectForUser(space, user),
        		getWarningBodyForUser(space, user));
    }

    /**
     * Tests only whether the subject key is present, not whether its value differs from the i18n
     * default.
     */
    public boolean hasWarningSubject(Space space) {
        return hasSetting(space, "com.obrono.plugins.lockpoint.warn.subject");
    }

    /**
     * Raw getters return the stored value or null, never the i18n fallback.
     */
    public String getRawWarningSubject(Space space) {
        return getSetting("com.obrono.plugins.lockpoint.warn.subject", space);
    }

    private String getWarningSubjectForUser(Space space, ConfluenceUser user) {
        return getWarningSubject(space, localeForUser(user));
    }

    private String getWarningSubject(Space space, Locale locale) {
        return getSettingOrText("com.obrono.plugins.lockpoint.warn.subject", space, locale, "com.obrono.plugins.lockpoint.defaultWarningTemplateSubject");
    }

    public boolean hasWarningBody(Space space) {
        return hasSetting(space, "com.obrono.plugins.lockpoint.warn.body");
    }

    public String getRawWarningBody(Space space) {
        return getSetting("com.obrono.plugins.lockpoint.warn.body", space);
    }

    private String getWarningBodyForUser(Space space, ConfluenceUser user) {
        return getWarningBody(space, localeForUser(user));
    }

    private String getWarningBody(Space space, Locale locale) {
        return getSettingOrText("com.obrono.plugins.lockpoint.warn.body", space, locale, "com.obrono.plugins.lockpoint.defaultWarningTemplateBody");
    }

    private void setWarningSubject(Space space, String val) {
        setSetting("com.obrono.plugins.lockpoint.warn.subject", space, val);
    }

    private void setWarningBody(Space space, String val) {
    	setSetting("com.obrono.plugins.lockpoint.warn.body", space, val);
    }

    /**
     * A non-customized template clears both keys. A customized one writes both, and a null subject
     * or body in it removes just that key.
     */
    public void setWarningTemplate(Space space, EmailTemplate template) {
        String subject = null;
        String body = null;
        if (template.isCustomized()) {
            subject = template.getSubject();
            body = template.getBody();
        }
        setWarningSubject(space, subject);
        setWarningBody(space, body);
    }

    public EmailTemplate getUnlockTemplate(Space space, ConfluenceUser user) {
        // Built the same way as getWarningTemplate, using the unlock keys and the forced-checkin
        // i18n fallback keys.
        return new EmailTemplate(hasUnlockSubject(space) || hasUnlockBody(space),
        		getUnlockSubjectForUser(space, user),
        		getUnlockBodyForUser(space, user));
    }

    public boolean hasUnlockSubject(Space space) {
        return hasSetting(space, "com.obrono.plugins.lockpoint.unlock.subject");
    }

    public String getRawUnlockSubject(Space space) {
        return getSetting("com.obrono.plugins.lockpoint.unlock.subject", space);
    }

    private String getUnlockSubjectForUser(Space space, ConfluenceUser user) {
        return getUnlockSubject(space, localeForUser(user));
    }

    private String getUnlockSubject(Space space, Locale locale) {
        return getSettingOrText("com.obrono.plugins.lockpoint.unlock.subject", space, locale, "com.obrono.plugins.lockpoint.defaultForcedCheckinTemplateSubject");
    }

    public boolean hasUnlockBody(Space space) {
        return hasSetting(space, "com.obrono.plugins.lockpoint.unlock.body");
    }

    public String getRawUnlockBody(Space space) {
        return getSetting("com.obrono.plugins.lockpoint.unlock.body", space);
    }

    private String getUnlockBodyForUser(Space space, ConfluenceUser user) {
        return getUnlockBody(space, localeForUser(user));
    }

    private String getUnlockBody(Space space, Locale locale) {
        return getSettingOrText("com.obrono.plugins.lockpoint.unlock.body", space, locale, "com.obrono.plugins.lockpoint.defaultForcedCheckinTemplateBody");
    }

    private void setUnlockSubject(Space space, String val) {
        setSetting("com.obrono.plugins.lockpoint.unlock.subject", space, val);
    }

    private void setUnlockBody(Space space, String val) {
    	setSetting("com.obrono.plugins.lockpoint.unlock.body", space, val);
    }

    /**
     * Follows the same rules as setWarningTemplate, applied to the unlock keys.
     */
    public void setUnlockTemplate(Space space, EmailTemplate template) {
        String subject = null;
        String body = null;
        if (template.isCustomized()) {
            subject = template.getSubject();
            body = template.getBody();
        }
        setUnlockSubject(space, subject);
        setUnlockBody(space, body);
    }

    public EmailTemplate getNotifyTemplate(Space space, ConfluenceUser user) {
        // Follows the same pattern for the notify email, falling back to the notification i18n
        // keys.
        return new EmailTemplate(hasNotifySubject(space) || hasNotifyBody(space),
        		getNotifySubjectForUser(space, user),
        		getNotifyBodyForUser(space, user));
    }

    public boolean hasNotifySubject(Space space) {
        return hasSetting(space, "com.obrono.plugins.lockpoint.notify.subject");
    }

    public String getRawNotifySubject(Space space) {
        return getSetting("com.obrono.plugins.lockpoint.notify.subject", space);
    }

    private String getNotifySubjectForUser(Space space, ConfluenceUser user) {
        return getNotifySubject(space, localeForUser(user));
    }

    private String getNotifySubject(Space space, Locale locale) {
        return getSettingOrText("com.obrono.plugins.lockpoint.notify.subject", space, locale, "com.obrono.plugins.lockpoint.notificationemailsubject");
    }

    public boolean hasNotifyBody(Space space) {
        return hasSetting(space, "com.obrono.plugins.lockpoint.notify.body");
    }

    public String getRawNotifyBody(Space space) {
        return getSetting("com.obrono.plugins.lockpoint.notify.body", space);
    }

    private String getNotifyBodyForUser(Space space, ConfluenceUser user) {
        return getNotifyBody(space, localeForUser(user));
    }

    private String getNotifyBody(Space space, Locale locale) {
        return getSettingOrText("com.obrono.plugins.lockpoint.notify.body", space, locale, "com.obrono.plugins.lockpoint.notificationemailbody");
    }

    private void setNotifySubject(Space space, String val) {
        setSetting("com.obrono.plugins.lockpoint.notify.subject", space, val);
    }

    private void setNotifyBody(Space space, String val) {
    	setSetting("com.obrono.plugins.lockpoint.notify.body", space, val);
    }

    /**
     * Follows the same rules as setWarningTemplate, applied to the notify keys.
     */
    public void setNotifyTemplate(Space space, EmailTemplate template) {
        String subject = null;
        String body = null;
        if (template.isCustomized()) {
            subject = template.getSubject();
            body = template.getBody();
        }
        setNotifySubject(space, subject);
        setNotifyBody(space, body);
    }

    private Locale localeForUser(ConfluenceUser user) {
        // Every i18n fallback in this class uses the locale that LocaleManager gives for this
        // user.
        return localeManager.getLocale(user);
    }
}
