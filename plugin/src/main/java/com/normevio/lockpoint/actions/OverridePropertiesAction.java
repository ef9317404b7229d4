/*
 * Guards the attachment move and properties action with Lockpoint locks in spaces where Lockpoint
 * is enabled. doDefault and execute first refresh the lock services from the plugin container.
 * They then require that the current user holds the attachment's lock, adding an error and
 * returning ERROR otherwise. After a successful move, execute resolves the destination page from
 * the new parent reference, or keeps the current page, and updates the lock record's space id when
 * the destination lies in another space. In spaces without Lockpoint the base action runs
 * unchanged.
 */
package com.normevio.lockpoint.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.actions.MoveAttachmentAction;
import com.atlassian.confluence.pages.actions.beans.BootstrapAware;
import com.atlassian.confluence.spaces.Space;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.activeobjects.exceptions.LockpointAttachmentNotFoundException;
import com.normevio.lockpoint.activeobjects.models.LockModel;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import com.normevio.lockpoint.util.LockpointPluginContainerManager;
import com.opensymphony.util.TextUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Overrides the standard MoveAttachmentAction so that only the user holding an attachment's lock
 * can change it, and keeps the lock's space in step after a move.
 *
 * @see com.atlassian.confluence.pages.actions.MoveAttachmentAction
 */
public class OverridePropertiesAction extends MoveAttachmentAction implements BootstrapAware {
    private final static Logger log = LoggerFactory.getLogger(OverridePropertiesAction.class);

    /**
     * Kept by setPageManager as well as passed to the base action; resolvePage looks pages and
     * blog posts up through it.
     */
    private PageManager pageManager;
    private SpaceAttributesManager spaceAttributesManager;
    private LockService lockService;
    private LockHelper lockHelper;

    @Override
    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
        super.setPageManager(pageManager);
    }

    public void setSpaceAttributesManager(SpaceAttributesManager spaceAttributesManager) {
        this.spaceAttributesManager = spaceAttributesManager;
    }

    /**
     * Injects the {@link LockService} instance
     *
     * @param lockService the {@link LockService} implementation to set
     */
    public void setLockService(LockService lockService) {
        this.lockService = lockService;
    }

    /**
     * Injects the {@link LockHelper} instance
     *
     * @param lockHelper the {@link LockHelper} implementation to set
     */
    public void setLockHelper(LockHelper lockHelper) {
        this.lockHelper = lockHelper;
    }

    /**
     * validate, doDefault and execute call this first, so these three fields are replaced by the
     * plugin container's components whatever the setters injected; pageManager is not looked up
     * here and comes only from setPageManager.
     */
    private void lookupComponents() {
        LockpointPluginContainerManager pluginContainerManager = LockpointPluginContainerManager.getInstance();

        spaceAttributesManager = pluginContainerManager.getComponent(SpaceAttributesManager.class);
        lockService = pluginContainerManager.getComponent(LockService.class);
        lockHelper = pluginContainerManager.getComponent(LockHelper.class);
    }


    public void setFileName(String fileName) {
        super.setFileName(fileName);
    }

    public void setVersion(int version) {
        super.setVersion(version);
    }

    /**
     * Gives the part before the colon only when the reference splits into exactly two parts:
     * "DOC:Home" yields "DOC", while "Home" or "a:b:c" yields null, as does a null or empty
     * reference.
     */
    private static String extractSpaceKey(String pageReference) {
        String spaceKey = null;
        if (TextUtils.stringSet(pageReference)) {
            String[] pageReferenceParts = pageReference.split(":");
            if (pageReferenceParts.length == 2) {
                spaceKey = pageReferenceParts[0];
            }
        }
        return spaceKey;
    }

    /**
     * Uses the same split as extractSpaceKey but returns the second part, or the whole reference
     * when it does not split in two: "DOC:Home" yields "Home", and "a:b:c" stays "a:b:c".
     */
    private static String extractTitle(String pageReference) {
        if (pageReference == null || "".equals(pageReference))
            return null;
        String[] pageReferenceParts = pageReference.split(":");
        if (pageReferenceParts.length == 2) {
            return pageReferenceParts[1];
        } else
            return pageReference;
    }

    /**
     * Splitting "/yyyy/mm/dd/Post" on slashes gives an empty first element, then year, month, day
     * and "Post", so index 4 is the post title; fewer than five parts gives null.
     */
    private static String extractBlogPostTitle(String title) {
        String[] parts = title.split("/");

        if (parts.length > 4) {
            return parts[4];
        } else
            return null;
    }

    /**
     * The whole string must match: a leading slash, four digits, two digits, two digits, a slash,
     * then anything. resolvePage applies it to the title part of the reference, without any space
     * key prefix.
     */
    static final Pattern blogPostPattern = Pattern.compile("/\\d{4}/\\d{2}/\\d{2}/.*");

    /**
     * Uses the same split as extractBlogPostTitle, taking parts 1 to 3 as year, month and day; a
     * non-numeric part gives null.
     */
    private static Calendar parseBlogPostDate(String title) {
        String[] parts = title.split("/");

        int year, month, day;
        try {
            year = Integer.parseInt(parts[1]);
            month = Integer.parseInt(parts[2]);
            day = Integer.parseInt(parts[3]);

            // Calendar months count from zero, so "05" becomes 4; a month of 0 is kept as 0.
            if (month != 0) {
                month = month - 1;
            }
        } catch (NumberFormatException e) {
            return null;
        }

        Calendar result = new GregorianCalendar(year, month, day);
        result.set(year, month, day);
        return result;
    }

    public void validate() {
        lookupComponents();
        super.validate();
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public String doDefault() {
        lookupComponents();

        if (spaceAttributesManager.isLockpointEnabledInSpace(getSpace())) {
            Attachment attachment = super.getAttachment();

            // A null attachment skips the lock check and falls through to the base doDefault.
            if (attachment != null) {

                AttachmentLockInfo attachmentLockInfo;
                // A missing lock record is reported with the same error as a lock the current user
                // does not hold.
                try {
                    attachmentLockInfo = lockService.getLock(attachment);
                } catch (LockpointAttachmentNotFoundException e) {
                    addActionError("com.obrono.plugins.lockpoint.filenotcheckedout", attachment.getFileName());
                    return ERROR;
                }

                if (!lockHelper.isLockedByCurrentUser(attachmentLockInfo)) {
                    addActionError("com.obrono.plugins.lockpoint.filenotcheckedout", attachment.getFileName());
                    return ERROR;
                }
            }
        }
        return super.doDefault();
    }


    /**
     * Resolves a page or blog post from a page reference.  Uses the current page's space when the
     * reference has no space key.
     *
     * @param pageReference String in the form {spacekey}:{title}
     * @return the resolved AbstractPage
     */
    private AbstractPage resolvePage(String pageReference) {
        String spaceKey = extractSpaceKey(pageReference);

        // For "Home" the space key is null, so the current page's space key is used; "DOC:Home"
        // keeps "DOC".
        if (StringUtils.isBlank(spaceKey)) {
            spaceKey = getPage().getSpaceKey();
        }

        String title = extractTitle(pageReference);

        Matcher m = blogPostPattern.matcher(title);
        AbstractPage pageOrBlogPost;


        // "DOC:/yyyy/mm/dd/Post" matches because only the title part is tested, and is looked up
        // as blog post "Post" on that date in space DOC; any other title is looked up as a page.
        if (m.matches()) {
            pageOrBlogPost = pageManager.getBlogPost(spaceKey, extractBlogPostTitle(title), parseBlogPostDate(title));
        } else {
            pageOrBlogPost = pageManager.getPage(spaceKey, title);
        }

        return pageOrBlogPost;
    }

    public String execute() throws Exception {
        lookupComponents();

        if (!spaceAttributesManager.isLockpointEnabledInSpace(getSpace())) {
            return super.execute();
        }

        AbstractPage currentPage = null;

        Attachment attachment = super.getAttachment();
        // Unlike in doDefault, a LockpointAttachmentNotFoundException from getLock is not caught
        // here and propagates out of execute.
        AttachmentLockInfo attachmentLock = lockService.getLock(attachment);

        // Read before super.execute runs the move, and used as the destination when no new parent
        // page was given.
        currentPage = super.getPage();

        if (!lockHelper.isLockedByCurrentUser(attachmentLock)) {
            addActionError("com.obrono.plugins.lockpoint.filenotcheckedout", attachment.getFileName());
            return ERROR;
        } else {
            String result = super.execute();

            String newPage = super.getNewParentPage();

            if (result != null) {
                if (result.equals(SUCCESS)) {

                    AbstractPage page = StringUtils.isEmpty(newPage) ? currentPage : resolvePage(newPage);

                    if (page != null) {
                        Space space = page.getSpace();

                        LockModel lockModel = attachmentLock.getLockModel();
                        // The model is saved only when the space id differs, so a move within the
                        // same space writes nothing.
                        if (space.getId() != lockModel.getSpaceId()) {
                            lockModel.setSpaceId(space.getId());
                            lockService.saveModel(lockModel);
                        }
                    }
                }
            }
            return result;
        }
    }
}
