/*
 * Answers lock-status questions about attachments for page rendering, and builds the URLs, dates
 * and flags that the rendered markup needs. Each lock query fetches an AttachmentLockInfo from
 * LockService and passes it to LockHelper or the status generator to interpret. Whenever the
 * attachment is not found, the query returns a neutral value (false, "" or null) instead of
 * throwing. The current HTTP request is read from actionContext on every call, and the current
 * user is read from AuthenticatedUserThreadLocal, so results depend on the calling thread. Many
 * methods run inside profiling spans that are closed by try-with-resources, including on early
 * returns.
 */
package com.normevio.lockpoint.velocity;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.actions.AbstractPageAwareAction;
import com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.normevio.lockpoint.ProfilingSpan;
import com.normevio.lockpoint.Profiler;
import com.normevio.lockpoint.activeobjects.exceptions.LockpointAttachmentNotFoundException;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.framework.LockpointServletActionContext;
import com.normevio.lockpoint.licensing.SimpleLicenseManager;
import com.normevio.lockpoint.locks.AttachmentHtmlLockStatusGenerator;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import com.normevio.lockpoint.util.DateHelper;
import com.normevio.lockpoint.util.LockpointUtil;
import com.normevio.lockpoint.util.NullAcceptingDateFormat;
import com.normevio.lockpoint.xrefs.PluginLinksManager;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Holds only the collaborators set once in the constructor and no mutable state of its own, so
 * concurrent calls share nothing beyond what those services keep.
 */
@Component
public class VelocityHelper {
    private static final Logger logger = LoggerFactory.getLogger(VelocityHelper.class);
    private final PageManager pageManager;
    private final SimpleLicenseManager licenseManager;
    private final SpaceManager spaceManager;
    private final LockpointUtil lockpointUtil;
    private final SpaceAttributesManager spaceAttributesManager;
    private final PluginLinksManager pluginLinksManager;
    private final ThemeManager themeManager;
    private final DateHelper dateHelper;
    private final AttachmentHtmlLockStatusGenerator attachmentLockStatusGenerator;
    private final XsrfTokenGenerator xsrfTokenGenerator;
    private final LockpointServletActionContext actionContext;
    private final LockService lockService;
    private final LockHelper lockHelper;

    @Inject
    public VelocityHelper(final SimpleLicenseManager licenseManager, final @ComponentImport PageManager pageManager, final DateHelper dateHelper, final LockpointUtil lockpointUtil, final @ComponentImport SpaceManager spaceManager, final SpaceAttributesManager spaceAttributesManager, final PluginLinksManager pluginLinksManager, final @ComponentImport ThemeManager themeManager, final @ComponentImport XsrfTokenGenerator xsrfTokenGenerator, final AttachmentHtmlLockStatusGenerator attachmentLockStatusGenerator, final LockpointServletActionContext actionContext, final LockService lockService, final LockHelper lockHelper) {
        this.licenseManager = licenseManager;
        this.pageManager = pageManager;
        this.dateHelper = dateHelper;
        this.lockpointUtil = lockpointUtil;
        this.spaceManager = spaceManager;
        this.spaceAttributesManager = spaceAttributesManager;
        this.pluginLinksManager = pluginLinksManager;
        this.themeManager = themeManager;
        this.xsrfTokenGenerator = xsrfTokenGenerator;
        this.attachmentLockStatusGenerator = attachmentLockStatusGenerator;
        this.actionContext = actionContext;
        this.lockService = lockService;
        this.lockHelper = lockHelper;
    }

    /**
     * Splits the query on '&', drops every parameter whose token starts with "onSuccess="
     * (case-sensitive), and rejoins the rest in their original order. For example,
     * "a=1&onSuccess=x&b=2" becomes "a=1&b=2". Empty tokens vanish because StringTokenizer skips
     * them, so "a=1&&b=2" becomes "a=1&b=2".
     */
    private static String stripOnSuccessParams(final String queryString) {
        if (queryString == null) {
            return queryString;
        }
        final StringTokenizer st = new StringTokenizer(queryString, "&");
        final List<String> params = new LinkedList<String>();
        while (st.hasMoreTokens()) {
            final String token = st.nextToken();
            if (!token.equals("&") && !token.startsWith("onSuccess=")) {
                params.add(token);
            }
        }
        final ListIterator<String> it = params.listIterator();
        String newQuery = "";
        while (it.hasNext()) {
            if (!newQuery.equals("")) {
                newQuery += "&";
            }
            newQuery += it.next();
        }
        // Returning null rather than "" lets the caller tell "no query left" apart and skip
        // appending the '?'; for example, "onSuccess=x" alone yields null.
        if (newQuery.equals("")) {
            newQuery = null;
        }
        return newQuery;
    }

    /**
     * The leading '&' means the result is meant to be appended after an existing parameter. For
     * example, "/display/DOC/Home?a=1" becomes "&onSuccess=%2Fdisplay%2FDOC%2FHome%3Fa%3D1". The
     * Java platform always supports UTF-8, so the "" fallback is not reached in practice.
     */
    private static String buildOnSuccessParam(final String onSuccess) {
        String ret;
        try {
            ret = "&onSuccess=" + URLEncoder.encode(onSuccess, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ret = "";
        }
        return ret;
    }

    /**
     * Falls back to "" when no request is bound, so callers can still prefix it to a path without
     * a null check.
     */
    public String getContextPath() {
        HttpServletRequest req = actionContext.getRequest();
        if (req == null) {
            return "";
        }
        return req.getContextPath();
    }

    /**
     * Builds an onSuccess parameter that points back at the page currently being viewed. It
     * returns "" when the page id is null, no request is bound, or the page does not exist.
     */
    public String getOnSuccess(final Long pageId) {
        if (pageId == null) {
            return "";
        }
        final HttpServletRequest request = actionContext.getRequest();
        if (request == null) {
            return "";
        }
        final AbstractPage page = pageManager.getAbstractPage(pageId);
        if (page == null) {
            return "";
        }
        final String contextName = actionContext.getContextName();
        if (contextName != null) {
            // For these four contexts no return parameter is produced at all.
            if (contextName.equals("unlock") || contextName.equals("lock") || contextName.equals("notifyme") || contextName.equals("cancelnotify")) {
                return "";
            } else if (contextName.equals("rendermacro")) {
                final String pageUrl = page.getUrlPath();
                logger.debug("Returning special URL path for rendermacro: {}", pageUrl);
                return buildOnSuccessParam(page.getUrlPath());
            }
        }
        final String contextPath = request.getContextPath();
        final String requestUri = request.getRequestURI();
        String queryString = request.getQueryString();
        // Any onSuccess already in the query is removed first, so the new parameter does not carry
        // a nested copy of the old one.
        queryString = stripOnSuccessParams(queryString);
        // Only the first contextPath.length() characters of the URI are compared, so the URI must
        // start with the context path or no parameter is produced.
        if (!requestUri.substring(0, contextPath.length()).equals(contextPath)) {
        	return "";
        }
        // For example, with context path "/wiki", URI "/wiki/display/DOC/Home" and query
        // "a=1&onSuccess=x", this becomes "/display/DOC/Home?a=1" before encoding.
        String strippedRequestUri = request.getRequestURI().substring(contextPath.length());
        if (queryString != null) {
            strippedRequestUri = strippedRequestUri + "?" + queryString;
        }
        
        return buildOnSuccessParam(strippedRequestUri);
    }

    /**
     * Returns the full name of the user who holds the lock, or null when LockHelper reports no
     * owner or the attachment is unknown.
     */
    public String lockedUserDisplayName(final Attachment attachment) {
        try (final ProfilingSpan ps = Profiler.startNestedSpan("VelocityHelper#lockedUserDisplayName")) {
            final AttachmentLockInfo lock = lockService.getLock(attachment);
            
            final ConfluenceUser user = lockHelper.getLockOwnerUser(lock);
            return user != null ? user.getFullName() : null;
        } catch (LockpointAttachmentNotFoundException ex) {
            return null;
        }
    }

    /**
     * Formats the lock date with the current user's date-time format. It returns "" for a null
     * page, an unknown attachment, or a null formatted result.
     */
    public String getLockDate(final AbstractPage page, final String attachmentName) {
        if (page == null) {
            logger.error("Page cannot be null");
            return "";
        }
        final AttachmentLockInfo lock;
        try {
            lock = lockService.getLock(page, attachmentName);
            
            final NullAcceptingDateFormat df = this.dateHelper.getDateTimeFormatForUser(AuthenticatedUserThreadLocal.get());
            final String ret = df.format(lockHelper.getLockDate(lock));
            if (ret != null) {
                return ret;
            } else {
                return "";
            }
        } catch (LockpointAttachmentNotFoundException ex) {
            return "";
        }
    }

    /**
     * Reports whether anyone holds a lock on the named attachment of the page; a null page or an
     * unknown attachment counts as unlocked.
     */
    public boolean isLocked(final AbstractPage page, final String attachmentName) {
        try (final ProfilingSpan ps = Profiler.startNestedSpan("VelocityHelper#isLocked.a")) {
            if (page == null) {
                logger.error("Page cannot be null");
                return false;
            }
            AttachmentLockInfo lock;
            // The nested spans time the lock lookup and the lock evaluation separately under the
            // outer span.
            try (final ProfilingSpan ps2 = Profiler.startNestedSpan("VelocityHelper#isLocked.a.1")) {
                lock = lockService.getLock(page, attachmentName);
            } catch (LockpointAttachmentNotFoundException ex) {
                return false;
            }
            try (final ProfilingSpan ps3 = Profiler.startNestedSpan("VelocityHelper#isLocked.a.2")) {
                return lockHelper.isLockedByAnyone(lock);
            }
        }
    }

    /**
     * Same check as the page-and-name overload, keyed by the attachment itself; an unknown
     * attachment counts as unlocked.
     */
    public boolean isLocked(final Attachment attachment) {
        try (final ProfilingSpan ps = Profiler.startNestedSpan("VelocityHelper#isLocked.b")) {
            final AttachmentLockInfo lock;
            try {
                lock = lockService.getLock(attachment);
            } catch (LockpointAttachmentNotFoundException ex) {
                return false;
            }

            return lockHelper.isLockedByAnyone(lock);
        }
    }

    /**
     * True only when LockHelper finds that the lock belongs to the thread's authenticated user.
     * The outer catch still closes the span before returning false for an unknown attachment.
     */
    public boolean isLockedByCurrentUser(final AbstractPage page, final String attachmentName) {
        try (final ProfilingSpan ps = Profiler.startNestedSpan("VelocityHelper#isLockedByCurrentUser.a")) {
            final AttachmentLockInfo lock;
            if (page == null) {
                logger.error("Page cannot be null");
                return false;
            }
            lock = lockService.getLock(page, attachmentName);
            
            return lockHelper.isLockedByGivenUser(lock, AuthenticatedUserThreadLocal.get());
        } catch (LockpointAttachmentNotFoundException ex) {
            return false;
        }
    }

    /**
     * Attachment-keyed form of the current-user check, with the same false result for an unknown
     * attachment.
     */
    public boolean isLockedByCurrentUser(final Attachment attachment) {
        try (final ProfilingSpan ps = Profiler.startNestedSpan("VelocityHelper#isLockedByCurrentUser.b")) {
            final AttachmentLockInfo lock = lockService.getLock(attachment);
            return lockHelper.isLockedByGivenUser(lock, AuthenticatedUserThreadLocal.get());
        } catch (LockpointAttachmentNotFoundException ex) {
            return false;
        }
    }

    public String addSafeEditPrefix(final String url, final AbstractPage page, final String bypassCode) {
        if (page == null) {
            logger.error("Page cannot be null");
            return url;
        }
        final URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException ex) {
            logger.error("Could not process URL '{}' for safe edit: {}", url, ex);
            return url;
        }
        // getPath returns the decoded path, which is why it is re-quoted when the new URI is
        // assembled below.
        String path = uri.getPath();

        final HttpServletRequest request = actionContext.getRequest();
        if (request == null) {
            logger.debug("Unable to get request from LockpointServletActionContext in order to fix URL {}", url);
            return url;
        }

        String contextPath = request.getContextPath();
        // The context path is re-attached only if the original path began with it; a path without
        // it stays without it in the rewritten URL.
        if (contextPath != null && path.startsWith(contextPath)) {
            /* Strip off context path */
            path = path.substring(contextPath.length());
        } else {
            contextPath = null;
        }
        
        final String newUrl = "/plugins/servlet/lockpoint/safeedit/" + page.getId() + "/" + bypassCode + path;
        
        String adjustedNewUrl = contextPath != null ? contextPath + newUrl : newUrl;
        
        final URI newUri;
        try {
            // The multi-argument URI constructor quotes characters that are illegal in the path,
            // the raw query and fragment are kept as they were, and toASCIIString then escapes any
            // non-ASCII ones.
            newUri = new URI(new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), adjustedNewUrl, null, null).toString()
                    + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "")
                    + (uri.getRawFragment() != null ? "#" + uri.getRawFragment() : ""));
        } catch (URISyntaxException ex) {
            logger.warn("Unable to parse newly-generated URL: {}", adjustedNewUrl);
            return url;
        }

        return newUri.toASCIIString();
    }

    /**
     * Treats the argument as epoch milliseconds and formats it in the current user's date-time
     * format.
     */
    public String getFancyDateFromLong(final long timestamp) {
        final NullAcceptingDateFormat df = this.dateHelper.getDateTimeFormatForUser(AuthenticatedUserThreadLocal.get());
        return df.format(new Date(timestamp));
    }

    /**
     * Matches the attachment's extension, lowercased, against the PowerPoint extensions listed
     * below, so "Deck.PPTX" gives TRUE. A null page or an unknown attachment gives FALSE.
     */
    public Boolean isPowerPoint(final AbstractPage page, final String attachmentName) {
        if (page == null) {
            logger.error("Page cannot be null");
            return Boolean.FALSE;
        }
        
        final String[] extensions = new String[]{"ppt", "pot", "pptx", "ppsx", "potx", "pptm"};
        final String extension;
        try {
            final AttachmentLockInfo lock = lockService.getLock(page, attachmentName);
            extension = lock.getAttachment().getFileExtension().toLowerCase(Locale.getDefault());
            for (final String e : extensions) {
                if (e.equals(extension)) {
                    return Boolean.TRUE;
                }
            }
        } catch (LockpointAttachmentNotFoundException ex) {
        }
        return Boolean.FALSE;
    }

    /**
     * Replaces the first occurrence of "pparam=filename" in the URL with the URL-encoded filename.
     * For example, with pparam "name" and filename "my file.doc", "/x?name=my file.doc" becomes
     * "/x?name=my+file.doc". The URL is returned unchanged when encoding leaves the name as it was
     * or when the text is not found.
     */
    public static String fixUnencodedFilenameInURL(final String url, final String pparam, final String filename) {
        final String encodedFilename;
        try {
            encodedFilename = URLEncoder.encode(filename, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return url;
        }

        if (encodedFilename.equals(filename)) {
            return url;
        }

        final String param = pparam + "=" + filename;

        // This is a plain substring search, so it also matches when the text sits inside a longer
        // parameter.
        final int paramOffset = url.indexOf(param);
        if (paramOffset == -1) {
            return url;
        }

        final String suffix = url.substring(paramOffset + param.length());
        final String newUrl = url.substring(0, paramOffset) + pparam + "=" + encodedFilename + suffix;

        logger.debug("Converted URL from {} to {}", url, newUrl);

        return newUrl;
    }

    public Boolean getShowAttachmentOwners() {
        return this.attachmentLockStatusGenerator.getShowAttachmentOwners();
    }

    public Boolean isNoncommercialLicense() {
        return this.licenseManager.isNoncommercialLicense();
    }

    public Boolean isDevelopmentLicense() {
        return this.licenseManager.isDevelopmentLicense();
    }

    /**
     * Sets fromAttachmentsMacro=true on the context produced by copyOf and returns that context
     * rather than the argument.
     */
    public WebInterfaceContext injectWebInterfaceContextForAttachmentsMacro(final WebInterfaceContext webInterfaceContext) {
        final DefaultWebInterfaceContext context = DefaultWebInterfaceContext.copyOf(webInterfaceContext);
        context.setParameter("fromAttachmentsMacro", "true");
        return context;
    }
    
    /**
     * Chooses "spacecontentpanel" when the space's theme has a sidebar. A null space or key skips
     * the theme lookup and falls to "spaceadminpanel".
     */
    public String getAdminPanelContext(final Space space) {
        final String key = space != null ? space.getKey() : null;
        final boolean spaceHasSidebar = key != null && this.themeManager.getSpaceTheme(key).hasSpaceSideBar();
        
        if (spaceHasSidebar) {
            return "spacecontentpanel";
        } else {
            return "spaceadminpanel";
        }
    }

    /**
     * A null space short-circuits to false before the attributes manager is consulted.
     */
    public Boolean enabledInSpace(final Space space) {
        try (final ProfilingSpan ps = Profiler.startNestedSpan("VelocityHelper#enabledInSpace-a")) {
            return space != null && this.spaceAttributesManager.isLockpointEnabledInSpace(space);
        }
    }

    /**
     * No null check is made here; the entity goes straight to the attributes manager.
     */
    public Boolean enabledInSpace(final ContentEntityObject ceo) {
        try (final ProfilingSpan ps = Profiler.startNestedSpan("VelocityHelper#enabledInSpace-b")) {
            return this.spaceAttributesManager.isLockpointEnabledInSpace(ceo);
        }
    }

    /**
     * Resolves the key to a Space and reuses the Space overload, which turns a null lookup result
     * into false.
     */
    public Boolean enabledInSpace(final String spaceKey) {
        try (final ProfilingSpan ps = Profiler.startNestedSpan("VelocityHelper#enabledInSpace-c")) {
            return this.enabledInSpace(this.spaceManager.getSpace(spaceKey));
        }
    }

    /**
     * Builds a lock-all or unlock-all link for every given attachment. It returns "#" when no
     * request is bound, the list is empty, or encoding fails. For example, with context "/wiki",
     * page 5, attachments 7 and 9, and token "t", the link is
     * "/wiki/lockpoint/lockall.action?pageId=5&onSuccess=%2Fpages%2Fviewpage.action%3FpageId%3D5&a=7,9&atl_token=t".
     */
    private String buildLockOrUnlockAllLink(final AbstractPageAwareAction action, final String operation, final AbstractPage page, final List<Attachment> attachments) {
        try (final ProfilingSpan ps = Profiler.startNestedSpan("VelocityHelper#getLockOrUnlockAllLink")) {
            final HttpServletRequest request = actionContext.getRequest();
            if (request == null) {
                return "#";
            }
            String ret = "#";
            if (attachments.size() > 0) {
                try {
                    final String additionalRequest;
                    // The atl_token parameter is appended only when the generator returns a token;
                    // otherwise the link carries none.
                    final String xsrfToken = xsrfTokenGenerator.getToken(request, false);
                    if (xsrfToken != null) {
                        additionalRequest = "&atl_token=" + xsrfToken;
                    } else {
                        additionalRequest = "";
                    }
                    final String attachmentIds = attachments
                            .stream()
                            .map(attachment -> attachment.getId())
                            .map(id -> Long.toString(id))
                            .collect(Collectors.joining(","));
                    // pageId comes from the page argument, while the onSuccess target uses the
                    // action's page id, so the two can differ.
                    return request.getContextPath() + "/lockpoint/" + operation + "?pageId=" + page.getId() + "&onSuccess=" + URLEncoder.encode("/pages/viewpage.action?pageId=" + action.getPageId(), "UTF-8") + "&a=" + attachmentIds + additionalRequest;
                } catch (UnsupportedEncodingException ex) {
                }
            }
            return ret;
        }
    }

    /**
     * Passes the lockall.action operation to the shared link builder.
     */
    public String getLockAllLink(final AbstractPageAwareAction action, final AbstractPage page, final List<Attachment> attachments) {
        return buildLockOrUnlockAllLink(action, "lockall.action", page, attachments);
    }

    /**
     * Passes the unlockall.action operation to the shared link builder.
     */
    public String getUnlockAllLink(final AbstractPageAwareAction action, final AbstractPage page, final List<Attachment> attachments) {
        return buildLockOrUnlockAllLink(action, "unlockall.action", page, attachments);
    }

    public Boolean hasPermissionToLockUnlockAll(final ConfluenceUser user, final ContentEntityObject ceo) {
        try (final ProfilingSpan ps = Profiler.startNestedSpan("VelocityHelper#hasPermissionToLockUnlockAll")) {
            return this.lockpointUtil.hasPermissionToLockUnlockAll(user, ceo);
        }
    }

    /**
     * Builds a CSS selector list from the link names to hide. For example, {"foo", "bar"} gives
     * ".foo, .bar" in the set's iteration order, and an empty set gives "".
     */
    public String getHiddenClasses() {
        Set<String> hiddenLinks = this.pluginLinksManager.getLinksToHide();
        StringBuilder hiddenItems = new StringBuilder();
        for (final String hiddenLink : hiddenLinks) {
            if (hiddenItems.length() != 0) {
                hiddenItems.append(", ");
            }
            hiddenItems.append('.').append(hiddenLink);
        }
        return hiddenItems.toString();
    }

    @HtmlSafe
    public String getAttachmentColumnHtml(Attachment attachment) {
        try {
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();

            final AttachmentLockInfo lockInfo = lockService.getLock(attachment);
            return attachmentLockStatusGenerator.getAttachmentColumnHtmlFromAugmentedLock(lockInfo, user);
        } catch (LockpointAttachmentNotFoundException ex) {
            return "";
        }
    }

    /**
     * Returns true unconditionally.
     */
    public boolean isActive() {
        return true;
    }

    /**
     * Returns LockHelper's display string for the lock as markup that is not escaped, or "" when
     * the attachment is unknown. Unlike the other page-based methods, it does not check for a null
     * page here.
     */
    @HtmlSafe
    public String getUserDisplayStringForAttachmentHtml(AbstractPage page, String attachmentName) {
        final AttachmentLockInfo lock;
        try {
            lock = lockService.getLock(page, attachmentName);
        } catch (LockpointAttachmentNotFoundException ex) {
            return "";
        }
        
        return lockHelper.getUserDisplayStringForLock(lock);
    }
}
