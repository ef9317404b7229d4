/*
 * Represents one attachment's checkout record, kept in Bandana storage under the space of the
 * attachment's page and keyed by a SHA-1 hash of the container id and the lower-cased file name.
 * Construction looks up plugin components, resolves the attachment by container and file name, and
 * derives the space and the storage key. The getters then read the stored record on each call and
 * report nothing when Lockpoint is disabled for that space. Static helpers scan every key in a
 * space to list checked-out attachments, dropping entries whose page cannot be loaded, and rewrite
 * stored usernames as user keys. Instances order by file name.
 */
package com.normevio.lockpoint;

import com.obrono.plugins.lockpoint.model.AttachmentBandanaData;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.normevio.lockpoint.settings.LockpointGlobalSettingsManager;
import com.normevio.lockpoint.bandana.LockpointBandanaManager;
import com.normevio.lockpoint.licensing.SimpleLicenseManager;
import com.normevio.lockpoint.locks.AttachmentHtmlLockStatusGenerator;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import com.normevio.lockpoint.util.LockpointPluginContainerManager;
import com.normevio.lockpoint.util.LockpointUtil;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checkout record of an attachment, read from the Bandana data of its space.
 */
public class CheckedOutAttachment implements Comparable
{

    private static final Logger log = LoggerFactory.getLogger(CheckedOutAttachment.class);

    /**
     * Every checkout key starts with this prefix; loadFromBandana and migrateUserKeys use it to
     * skip other entries stored in the same space.
     */
    private static String bandanaKeyPrefix = "com.obrono.plugins.lockpoint.checkout-data";

    // Variables (components)
    private ContentEntityObject container;
    private String fileName;
    private Attachment attachment;
    private Space space;
    private LockpointBandanaManager bandanaManager;
    private SpaceAttributesManager spaceAttributesManager;
    private AttachmentManager attachmentManager;

    // Variables (internal)
    private String bandanaKey;

    /**
     * Constructor.
     *
     * @param container
     *            the container (page or blog) where this attachment resides
     * @param fileName
     *            the name of this attachment
     */
    private CheckedOutAttachment(ContentEntityObject container, String fileName)
    {
        // Uses the user bound to the current request thread.
        this(container, fileName, AuthenticatedUserThreadLocal.get());
    }

    /**
     * Constructor.
     *
     * @param container
     *            the container (page or blog) where this attachment resides
     * @param fileName
     *            the name of this attachment
     * @param userObject
     *            the user making this request
     */
    private CheckedOutAttachment(ContentEntityObject container, String fileName, ConfluenceUser userObject)
    {
        // Order matters: components must exist before loadAttachment calls the attachment manager,
        // and the container must be stored before initSpaceAndKey reads it.
        try (ProfilingSpan nested = Profiler.startNestedSpan("IntAttDao#new-b"))
        {
            initComponents();

            loadAttachment(container, fileName);

            checkUser(userObject);

            initSpaceAndKey();
        }
    }

    private void initComponents()
    {
        try (ProfilingSpan nested = Profiler.startNestedSpan("IntAttDao#doConstruct1"))
        {
            LockpointPluginContainerManager manager = LockpointPluginContainerManager.getInstance();
            // The attachment manager comes from the host container, while the other components
            // come through the plugin's own container manager.
            attachmentManager = (AttachmentManager) ContainerManager.getComponent("attachmentManager");
            LockpointGlobalSettingsManager lockpointGlobalSettingsManager = manager.getComponent("lockpointGlobalSettingsManager", LockpointGlobalSettingsManager.class);
            // The Bandana manager and the space attributes manager are kept in fields for the
            // per-call reads in getBandanaData and isLockpointEnabled.
            bandanaManager = manager.getComponent("lockpointBandanaManager", LockpointBandanaManager.class);
            spaceAttributesManager = manager.getComponent("spaceAttributesManager", SpaceAttributesManager.class);
            UserAccessor userAccessor = manager.getComponent("userAccessor", UserAccessor.class);
            SimpleLicenseManager licenseManager = manager.getComponent(SimpleLicenseManager.class);
            AttachmentHtmlLockStatusGenerator attachmentHtmlLockStatusGenerator = manager.getComponent("attachmentHtmlLockStatusGenerator", AttachmentHtmlLockStatusGenerator.class);
        }
    }

    private void loadAttachment(ContentEntityObject container, String fileName)
    {
        try (ProfilingSpan nested = Profiler.startNestedSpan("IntAttDao#doConstruct2a"))
        {
            // If the page lookup in loadFromBandana yields null, this IllegalArgumentException is
            // what that method catches before removing the stale entry.
            if (container == null || fileName == null)
            {
                throw new IllegalArgumentException("PageCEO and filename must both be non-null");
            }
            this.container = container;
            this.fileName = fileName;
            // Can leave attachment null when no file of that name is on the container; the object
            // is still built, and getCheckedOutAttachments filters such records out.
            attachment = attachmentManager.getAttachment(container, fileName);
            if (attachment != null)
            {
                long attId = attachment.getId();
            }
        }
    }

    private void checkUser(ConfluenceUser userObject)
    {
        try (ProfilingSpan nested = Profiler.startNestedSpan("IntAttDao#doConstruct3-byuser"))
        {
            if (userObject != null)
            {
                String userName = userObject.getKey().getStringValue();
            }
        }
    }

    private void initSpaceAndKey()
    {
        // The container must be an AbstractPage, such as a page or a blog post; any other type
        // throws ClassCastException here.
        this.space = ((AbstractPage) container).getSpace();
        this.bandanaKey = buildAttachmentKey(this.container.getId(), this.fileName);
    }

    private static String buildAttachmentKey(long containerId, String fileName)
    {
        try (ProfilingSpan nested = Profiler.startNestedSpan("IntAttDao#constructAttachmentKey"))
        {
            String key = null;
            try
            {
                // Lower-casing makes the key ignore the case of the file name: for container 42,
                // both report.PDF and report.pdf hash the text 42:report.pdf.
                String keyStr = Long.valueOf(containerId).toString() + ":" + fileName.toLowerCase();
                MessageDigest digester = MessageDigest.getInstance("SHA1");
                byte[] digested = digester.digest(keyStr.getBytes("UTF-8"));
                // Hex-encoding the 20-byte SHA-1 digest gives 40 lowercase hex characters, so the
                // full key is the prefix, a colon and those 40 characters.
                key = new String(Hex.encodeHex(digested));
            }
            catch (Exception e)
            {
                log.error(new StringBuilder().append("Caught exception: ").append(e).toString());
                // Any failure here, such as an unavailable digest algorithm, gives a null key
                // instead of an exception.
                return null;
            }

            return (bandanaKeyPrefix + ":" + key);
        }
    }

    // Getters and Setters

    /**
     * @return the attachment corresponding to this record
     */
    public final Attachment getAttachment()
    {
        return attachment;
    }

    /**
     * @return the name of this attachment
     */
    private String getFileName()
    {
        return fileName;
    }

    // Utility

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Shows the container id and the file name as given, not the hashed storage key.
        return new StringBuilder().append("AA[").append(this.container.getId()).append(", ").append(fileName).append("]").toString();
    }

    /**
     * @return true if this attachment is checked out
     */
    private boolean isCheckedOut()
    {

        // Checked out means Lockpoint is on for the space and the stored record names a user.
        if (isLockpointEnabled() && getCheckedOutUsername() != null)
        {
            return true;
        }

        return false;

    }

    /**
     * @return true if this attachment is checked out via WebDAV
     */
    public final boolean isCheckedOutWebDav()
    {

        AttachmentBandanaData bandanaData = getBandanaData();

        // A missing record counts as not checked out over WebDAV.
        if (isLockpointEnabled() && bandanaData != null && bandanaData.getCheckedOutWebDav())
        {
            return true;
        }

        return false;

    }

    /**
     * @return the Username of the user who has this attachment checked out
     */
    public final String getCheckedOutUsername()
    {

        AttachmentBandanaData bandanaData = getBandanaData();

        if (isLockpointEnabled() && bandanaData != null)
        {
            return bandanaData.getCheckedOutUsername();
        }

        return null;

    }

    /**
     * Generic getter for Bandana's object.
     * @return a Bandana data object.
     */
    private AttachmentBandanaData getBandanaData()
    {
        try (ProfilingSpan nested = Profiler.startNestedSpan("IntAttDao#getBandanaObject"))
        {
            // Read fresh on each call, so every getter sees the currently stored record, at the
            // cost of one storage read per getter.
            return bandanaManager.get(space, bandanaKey, AttachmentBandanaData.class);
        }
    }

    /**
     * Loads a CheckedOutAttachment from Bandana, provided a key; this method DELETES the Bandana entry if the attachment cannot be constructed from it
     *
     * @param bandanaManager
     *          an instance of the Lockpoint Bandana Manager
     * @param space
     *          the space where we are looking for the checkout
     * @param pageManager
     *          an instance of the Page Manager
     * @param bandanaKey
     *          the key to fetch the bandana field at
     * @return
     *          a CheckedOutAttachmentObject, <code>null</code> otherwise
     */
    private static CheckedOutAttachment loadFromBandana(LockpointBandanaManager bandanaManager, Space space, PageManager pageManager, String bandanaKey)
    {
        CheckedOutAttachment coa = null;
        // Keys without the checkout prefix belong to other data and are ignored without being
        // read.
        if (!bandanaKey.startsWith(bandanaKeyPrefix))
        {
            return null;
        }

        AttachmentBandanaData attBandanaData;
        try
        {
            attBandanaData = bandanaManager.get(space, bandanaKey, AttachmentBandanaData.class);
        }
        catch (Exception ex)
        {
            log.warn(new StringBuilder().append("Could not extract Bandana data for key ").append(bandanaKey).append(" of space ").append(space).append(": ").append(ex.getMessage()).toString());
            return null;
        }
        // A record with no page id or an empty file name cannot locate an attachment, so it is
        // skipped but left in storage, unlike the failing-page case below.
        if (attBandanaData == null || attBandanaData.getPageID() == 0 || attBandanaData.getFileName() == null || attBandanaData.getFileName().length() == 0)
        {
            return null;
        }
        try
        {
            coa = new CheckedOutAttachment(pageManager.getAbstractPage(attBandanaData.getPageID()), attBandanaData.getFileName());
        }
        catch (IllegalArgumentException iae)
        {
            // The container could not be loaded, so the stale Bandana entry is removed
            log.warn(new StringBuilder().append("Could not retrieve attachment data for file ").append(attBandanaData.getFileName()).append(" on page ").append(attBandanaData.getPageID()).append(" of space ").append(space.getKey()).append(": ").append(iae.getMessage()).toString());
            // Only a failed construction deletes the entry; a record whose file is gone from a
            // page that still loads is kept.
            bandanaManager.remove(space, bandanaKey);
            return null;
        }
        return coa;

    }


    /**
     * Fetches all the checked out attachments in the given Space
     *
     * @param space
     *            the space where we are looking for the checkouts
     * @return a <code>List</code> of <code>CheckedOutAttachment</code> objects
     */
    public static List<CheckedOutAttachment> getCheckedOutAttachments(Space space)
    {
        CheckedOutAttachment coa;
        List<CheckedOutAttachment> checkedOutAttachments = new ArrayList<CheckedOutAttachment>();
        // When Lockpoint is off for the space, or the space is null, an empty list is returned
        // without touching storage.
        if (!isLockpointEnabledInSpace(space))
        {
            return checkedOutAttachments;
        }
        PageManager pageManager = (PageManager) ContainerManager.getComponent("pageManager");
        LockpointPluginContainerManager manager = LockpointPluginContainerManager.getInstance();
        LockpointBandanaManager bandanaManager = manager.getComponent("lockpointBandanaManager", LockpointBandanaManager.class);
        // Walks every stored key of the space, so the cost grows with all its Bandana entries, not
        // only with checkouts.
        Iterator<String> iter = bandanaManager.getKeys(space).iterator();
        while (iter.hasNext())
        {
            String bandanaKey = iter.next();
            coa = loadFromBandana(bandanaManager, space, pageManager, bandanaKey);
            // Skips records that could not be loaded, that name no user, or whose file is gone
            // from the page, so each returned item has a live attachment.
            if (coa == null || !coa.isCheckedOut() || coa.getAttachment() == null)
            {
                continue;
            }
            checkedOutAttachments.add(coa);
        }
        return checkedOutAttachments;
    }

    /**
     * Rewrites each checkout record in the space so the owner and the notification list hold user
     * keys from LockpointUtil.getStringKeyForUsername instead of usernames. Unlike the listing
     * path, it does not check whether Lockpoint is enabled for the space, and it never deletes
     * entries.
     */
    public static void migrateUserKeys(Space space)
    {
        LockpointPluginContainerManager manager = LockpointPluginContainerManager.getInstance();
        LockpointBandanaManager bandanaManager = manager.getComponent("lockpointBandanaManager", LockpointBandanaManager.class);
        for (String bandanaKey : bandanaManager.getKeys(space))
        {
            if (!bandanaKey.startsWith(bandanaKeyPrefix))
            {
                continue;
            }
            AttachmentBandanaData attBandanaData;
            try
            {
                attBandanaData = bandanaManager.get(space, bandanaKey, AttachmentBandanaData.class);
            }
            catch (Exception ex)
            {
                log.warn(new StringBuilder().append("Could not extract Bandana data for key ").append(bandanaKey).append(" of space ").append(space).append(": ").append(ex.getMessage()).toString());
                continue;
            }
            if (attBandanaData == null || attBandanaData.getPageID() == 0 || attBandanaData.getFileName() == null || attBandanaData.getFileName().length() == 0)
            {
                continue;
            }
            String username = attBandanaData.getCheckedOutUsername();
            String key = LockpointUtil.getStringKeyForUsername(username);
            // When no key is found the old value stays and is logged, so the record is saved with
            // the unmigrated name.
            if (key == null)
            {
                log.error(new StringBuilder().append("Lockpoint could not migrate data for username ").append(username).append(" because that user could no longer be found").toString());
            }
            else
            {
                attBandanaData.setCheckedOutUsername(key);
            }
            Set<String> notifications = attBandanaData.getNotifications();
            Set<String> newNotifications = new HashSet<String>();
            for (String notifyUsername : notifications)
            {
                String notifyKey = LockpointUtil.getStringKeyForUsername(notifyUsername);
                if (notifyKey == null)
                {
                    log.error(new StringBuilder().append("Lockpoint could not migrate data for username ").append(notifyUsername).append(" because that user could no longer be found").toString());
                    // An unresolved name is carried over unchanged, so that subscriber stays in
                    // the list.
                    newNotifications.add(notifyUsername);
                }
                else
                {
                    newNotifications.add(notifyKey);
                }
            }
            attBandanaData.setNotifications(newNotifications);
            // Every record that passed the checks is written back, including those where no name
            // could be resolved.
            bandanaManager.set(space, bandanaKey, AttachmentBandanaData.class, attBandanaData);
        }
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    private int compareFileName(CheckedOutAttachment other)
    {
        // Uses case-sensitive String order, unlike the lower-cased file name used in the storage
        // key.
        return this.getFileName().compareTo(other.getFileName());
    }

    public final Date getCheckedOutDate()
    {

        AttachmentBandanaData bandanaData = getBandanaData();

        if (isLockpointEnabled() && bandanaData != null)
        {

            // The stored value is taken as epoch milliseconds, as the Date(long) constructor
            // expects.
            return new Date(bandanaData.getCheckedOutDate());

        }

        return null;

    }

    /**
     * Access I18N text.
     * @param key
     *            the i18n key.
     * @return i18n text.
     */
    @HtmlSafe
    public static String getText(String key)
    {

        return ConfluenceActionSupport.getTextStatic(key);

    }

    /**
     * Access I18N text.
     * @return i18n text.
     */
    @HtmlSafe
    public String getText(String key, String defaultValue)
    {

        String text = ConfluenceActionSupport.getTextStatic(key);
        // A missing translation can come back as null or as the key itself; both give the default
        // value.
        return (text == null || text.equals(key)) ? defaultValue : text;

    }

    /**
     * Get translated strings.
     * @param key
     *            the i18n key.
     * @param args
     *            parameters.
     * @return the translation.
     */
    @HtmlSafe
    public String getText(String key, Object[] args)
    {

        return ConfluenceActionSupport.getTextStatic(key, args);

    }

    /**
     * Get translated strings.
     * @param key
     *            the i18n key.
     * @param args
     *            parameters.
     * @return the translation.
     */
    @HtmlSafe
    public String getText(String key, List args)
    {

        // The list is turned into an array, so a null list throws NullPointerException.
        return ConfluenceActionSupport.getTextStatic(key, args.toArray());

    }

    private Boolean isLockpointEnabled() {

        // A null space counts as disabled, so the getters return null or false.
        return space != null && spaceAttributesManager.isLockpointEnabledInSpace(space);

    }

    private static Boolean isLockpointEnabledInSpace(Space space) {
        LockpointPluginContainerManager manager = LockpointPluginContainerManager.getInstance();
        // Looked up on each call, since this static path has no instance fields to use.
        SpaceAttributesManager spaceAttributesManager = manager.getComponent("spaceAttributesManager", SpaceAttributesManager.class);
        return space != null && spaceAttributesManager.isLockpointEnabledInSpace(space);
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for any argument that is not a CheckedOutAttachment.
        return this.compareFileName((CheckedOutAttachment)o);
    }
}
