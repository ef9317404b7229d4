/*
 * Intercepts servlet requests and decides whether the plugin's WebDAV handlers or the rest of the
 * filter chain serves each one. Requests pass straight to the chain before final plugin
 * initialisation, for the placeholder workspace, for unauthenticated users (OPTIONS gets special
 * treatment), when neither the target space nor the destination space has Lockpoint enabled, and
 * for methods with no handler. Otherwise WebDavUtil resolves the request path and any Destination
 * header to attachments, and the handler chosen by HTTP method runs its lock check, pre-filter,
 * filter, post-filter and commit in that order. The pre-filter and post-filter steps each run
 * inside a transaction. A weak-reference cache keyed by user name carries the DAV session object
 * across HTTP sessions of the same user.
 */
package com.normevio.lockpoint.webdav;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.normevio.lockpoint.PageAttachmentInfo;
import com.normevio.lockpoint.lifecycle.PluginState;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import com.normevio.lockpoint.CapturingResponseWrapper2;
import com.normevio.lockpoint.webdav.methods.CopyHandler;
import com.normevio.lockpoint.webdav.methods.LockHandler;
import com.normevio.lockpoint.webdav.methods.MoveHandler;
import com.normevio.lockpoint.webdav.methods.UnlockHandler;
import com.normevio.lockpoint.webdav.methods.WebDavHandlerParams;
import com.normevio.lockpoint.webdav.methods.WebDavMethodHandler;
import com.normevio.lockpoint.webdav.methods.WebDavModifyingAndHeaderCheckingMethodHandler;
import com.normevio.lockpoint.webdav.methods.WebDavModifyingMethodHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * This class routes incoming requests to the plugin's WebDav methods implementation.
 */
public class WebDavFilter implements Filter
{

    private static final Logger log = LoggerFactory.getLogger(WebDavFilter.class);

    private final WebDavAuthenticationManager authenticationManager;

    private final WebDavUtil webDavUtil;

    private final PluginState pluginState;

    private final UserAccessor userAccessor;

    private final SpaceAttributesManager spaceAttributesManager;

    private final LockHandler lockHandler;

    private final MoveHandler moveHandler;

    private final UnlockHandler unlockHandler;

    private final CopyHandler copyHandler;

    /**
     * One instance serves POST, DELETE, MKCOL and PROPPATCH; PUT goes to the header-checking
     * variant instead.
     */
    private final WebDavModifyingMethodHandler modifyingMethodHandler;

    private final WebDavModifyingAndHeaderCheckingMethodHandler modifyingAndHeaderCheckingHandler;

    @Inject
    public WebDavFilter(final WebDavUtil webDavUtil,
                        @ComponentImport final UserAccessor userAccessor,
                        final SpaceAttributesManager spaceAttributesManager,
                        final PluginState pluginState,
                        final WebDavAuthenticationManager authenticationManager,
                        final LockHandler lockHandler,
                        final MoveHandler moveHandler,
                        final UnlockHandler unlockHandler,
                        final CopyHandler copyHandler,
                        @Qualifier("webDavModifyingMethodHandler") final WebDavModifyingMethodHandler modifyingMethodHandler,
                        final WebDavModifyingAndHeaderCheckingMethodHandler modifyingAndHeaderCheckingHandler)
    {
        this.webDavUtil = webDavUtil;
        this.userAccessor = userAccessor;
        this.spaceAttributesManager = spaceAttributesManager;
        this.pluginState = pluginState;
        this.authenticationManager = authenticationManager;
        this.lockHandler = lockHandler;
        this.moveHandler = moveHandler;
        this.unlockHandler = unlockHandler;
        this.copyHandler = copyHandler;
        this.modifyingMethodHandler = modifyingMethodHandler;
        this.modifyingAndHeaderCheckingHandler = modifyingAndHeaderCheckingHandler;
    }

    public void init(FilterConfig filterConfig)
    {
    }

    public void destroy()
    {
    }

    /**
     * Splits request path
     *
     * @param path
     *
     * @return the path segments, or null if there is no request or the path cannot be parsed
     */
    private String[] splitRequestPath(HttpServletRequest request,
                                      String path)
    {
        return WebDavUtil.splitRequestPath(request, WebDavUtil.toUriPath(path));
    }

    public void doFilter(ServletRequest servletRequest,
                         ServletResponse servletResponse,
                         final FilterChain filterChain) throws IOException, ServletException
    {
        // Non-HTTP requests, and any request arriving before final plugin initialisation, bypass
        // all plugin logic.
        if (!(servletRequest instanceof HttpServletRequest)
            || !pluginState.getFinalInitPerformed())
        {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        final HttpServletResponse response = (HttpServletResponse) servletResponse;

        // Break request in bits
        String uriPath = request.getRequestURI();
        String[] uriBits = splitRequestPath(request, uriPath);
        log.debug("WebDAV method {} for: {}",
                  request.getMethod(), StringUtils.join(uriBits, "/"));
        // The placeholder workspace is passed on before authentication, so authenticateRequest is
        // never called for it.
        if(uriBits != null
           && uriBits.length > 0
           && uriBits[0] != null
           && uriBits[0].equals("placeholder"))
        {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        String username = authenticationManager.authenticateRequest(request);
        final ConfluenceUser user = userAccessor.getUserByName(username);
        if (username == null || user == null)
        {
            // unauthenticated - so pass to default WebDAV handler
            log.debug("    Unauthenticated user - passing to default handler");
            // OPTIONS is buffered so that a 401 from downstream can be replaced. On 401, the
            // buffered headers and body are dropped and a 200 is sent advertising DAV classes 1
            // and 2 and the listed methods. Any other status is replayed unchanged through
            // writeBufferedResponse.
            if (request.getMethod().equals("OPTIONS"))
            {
                CapturingResponseWrapper2 capturingResponse = new CapturingResponseWrapper2(response);
                filterChain.doFilter(request, capturingResponse);
                log.debug("Result for OPTIONS was {}", capturingResponse.getStatus());

                if (capturingResponse.getStatus() == HttpServletResponse.SC_UNAUTHORIZED)
                {
                    // answer OPTIONS with 200 and the supported methods instead of the 401
                    response.setStatus(HttpServletResponse.SC_OK);
                    response.setHeader("Allow", "OPTIONS, GET, HEAD, POST, TRACE, PROPFIND, PROPPATCH, MKCOL, COPY, PUT, DELETE, MOVE, LOCK, UNLOCK");
                    response.setHeader("DAV", "1, 2");
                    response.setHeader("MS-Author-Via", "DAV");
                } else {
                    WebDavUtil.writeBufferedResponse(capturingResponse, response);
                }
            } else {
                filterChain.doFilter(servletRequest, servletResponse);
            }
            return;
        }

        // Restore session from cache
        restoreDavSession(request, username);

        // Null when the path matches neither URL pattern, when the page or attachment is missing,
        // or when the user lacks view permission on it.
        PageAttachmentInfo target = webDavUtil.resolveTarget(user, uriBits);

        String destHeaderValue = request.getHeader("Destination");
        String[] destBits = null;
        PageAttachmentInfo destinationAttachment = null;

        if (destHeaderValue != null) {
            destBits = splitRequestPath(request, destHeaderValue);
        }

        if ( destBits != null ) {
            log.debug("WebDAV destination: {}", StringUtils.join(destBits, "/"));
            destinationAttachment = webDavUtil.resolveTarget(user, destBits);
        }

        // Either side being in a Lockpoint-enabled space is enough, so a MOVE or COPY from a plain
        // space into a Lockpoint space still reaches a handler.
        Boolean hasLockpoint = (target != null) && spaceAttributesManager.isLockpointEnabledInSpace(target.space);
        Boolean hasLockpointOnDest = (destinationAttachment != null) && spaceAttributesManager.isLockpointEnabledInSpace(destinationAttachment.space);

        if (!hasLockpoint && !hasLockpointOnDest)
        {
            filterChain.doFilter(servletRequest, servletResponse);
            // add session to the cache
            rememberDavSession(request.getSession(),username);
            return;
        }

        // Get the handler for the method and execute the filter
        WebDavMethodHandler handler = getMethodHandlers().get(request.getMethod());
        // A handler runs without a resolved target only if it declares
        // acceptsNonAttachmentArguments. Methods with no map entry, such as GET or PROPFIND, fall
        // to the chain.
        if (handler != null && (target != null || handler.acceptsNonAttachmentArguments())) {
            WebDavHandlerParams p = new WebDavHandlerParams();
            p.request = request;
            p.response = response;
            p.filterChain = filterChain;
            p.attachment = target;
            p.user = user;
            p.destination = destinationAttachment;

            // When the handler reports a lock conflict, the request ends here without reaching the
            // chain. On this return and the two early returns below, the DAV session is not
            // remembered.
            if (handler.shouldAccessBeDeniedDueToLock(p)) return;

            // Deny with 412 when If-None-Match is present
            if (handler.mustDenyIfNoneMatch()) {
                String ifNoneMatch = request.getHeader("If-None-Match");
                if (ifNoneMatch != null) {
                    log.debug("Returning 412 for PUT with If-None-Match");
                    p.response.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
                    return;
                }
                // Otherwise... do proceed with the filter chain
            }

            // True means the pre-filter either fully handled the request or failed with a checked
            // exception; in both cases the handler's filter, post-filter and commit are skipped.
            if (invokePreFilter(handler, p))
            {
                return;
            }

            // process the filter
            handler.doFilter(p);

            // Call post-filter handler
            invokePostFilter(handler, p);

            // Runs after the post-filter, so post-filter work inside its transaction has finished
            // before the result is committed.
            handler.commitServletResult(p);

            // add session to the cache
            rememberDavSession(request.getSession(),username);
        }
        else
        {
            filterChain.doFilter(servletRequest, servletResponse);
            // add session to the cache
            rememberDavSession(request.getSession(),username);
        }
    }

    /**
     * Builds a new map on every call. Lookup uses the method name exactly as the client sent it,
     * so matching is case-sensitive.
     */
    private Map<String, WebDavMethodHandler> getMethodHandlers()
    {
        Map<String, WebDavMethodHandler> m = new HashMap<String, WebDavMethodHandler>();

        // Add the known method handlers
        m.put("LOCK", lockHandler);
        m.put("MOVE", moveHandler);
        m.put("UNLOCK", unlockHandler);
        m.put("COPY", copyHandler);
        m.put("POST", modifyingMethodHandler);
        m.put("DELETE", modifyingMethodHandler);
        m.put("MKCOL", modifyingMethodHandler);
        m.put("PUT", modifyingAndHeaderCheckingHandler);
        m.put("PROPPATCH", modifyingMethodHandler);

        return m;
    }

    /**
     * Carries a handler's boolean result and any checked exception out of a TransactionCallback,
     * because doInTransaction cannot throw IOException or ServletException.
     */
    public static final class FilterOutcome
    {
        public boolean handled;
        public Exception error;

        private FilterOutcome() {}
    }

    /**
     * Runs handlePreFilter inside a transaction. A captured IOException or ServletException is
     * logged once the transaction returns, and it becomes a 500 unless the response is already
     * committed; true is then returned so the caller stops. Runtime exceptions are not captured
     * here and propagate out of tt.execute.
     */
    private Boolean invokePreFilter(final WebDavMethodHandler handler, final WebDavHandlerParams params)
    {
        final TransactionTemplate tt = webDavUtil.getTransactionTemplate();
        FilterOutcome outcome = tt.execute(new TransactionCallback<FilterOutcome>() {
            @Override
            public final FilterOutcome doInTransaction()
            {
                FilterOutcome outcome = new FilterOutcome();
                outcome.handled = false;
                outcome.error = null;
                try {
                    if (false) throw new IOException();
                    outcome.handled = handler.handlePreFilter(params);
                } catch (IOException x) {
                    outcome.error = x;
                } catch (ServletException x) {
                    outcome.error = x;
                }
                return outcome;
            }
        });
        try {
            if (outcome.error != null) throw outcome.error;
        } catch (Exception ex) {
            log.error("Error propagating exception",ex);
            if (!params.response.isCommitted()) {
                params.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            return true;
        }
        return outcome.handled;
    }

    /**
     * Uses the same transaction wrapping for handlePostFilter, but errors are only logged and the
     * response status is left as it is. doFilter does not use the returned value.
     */
    private Boolean invokePostFilter(final WebDavMethodHandler handler, final WebDavHandlerParams params)
    {
        final TransactionTemplate tt = webDavUtil.getTransactionTemplate();
        FilterOutcome outcome = tt.execute(new TransactionCallback<FilterOutcome>() {
            @Override
            public final FilterOutcome doInTransaction()
            {
                FilterOutcome outcome = new FilterOutcome();
                outcome.handled = false;
                outcome.error = null;
                try {
                    if (false) throw new IOException();
                    outcome.handled = handler.handlePostFilter(params);
                } catch (IOException x) {
                    outcome.error = x;
                } catch (ServletException x) {
                    outcome.error = x;
                }
                return outcome;
            }
        });
        try {
            if (outcome.error != null) throw outcome.error;
        } catch (Exception ex) {
            log.error("Error propagating exception",ex);
        }
        return outcome.handled;
    }

    /**
     * Maps each user name to the last DAV session object seen for that user. The weak references
     * let the object be collected once no HTTP session holds it, and restoreDavSession removes the
     * stale entries lazily.
     */
    private Map<String, WeakReference<Object>> davSessions = new ConcurrentHashMap<String, WeakReference<Object>>();

    /**
     * Copies the cached object into this HTTP session only when the session has none yet, so a DAV
     * session already present takes precedence.
     */
    private void restoreDavSession(HttpServletRequest request, String userName)
    {
        // do not override existing session
        HttpSession session = request.getSession();
        if (session.getAttribute("com.atlassian.confluence.extra.webdav.ConfluenceDavSession") != null) return;
        if (!davSessions.containsKey(userName)) return;

        try {
            WeakReference<Object> ref = davSessions.get(userName);
            if (ref == null) return;

            Object obj = ref.get();

            // referent was garbage-collected, drop the entry
            if (obj == null)
            {
                davSessions.remove(userName);
                return;
            }

            session.setAttribute("com.atlassian.confluence.extra.webdav.ConfluenceDavSession",obj);
        } catch (Throwable e) {
            // just in case, make sure no error will be thrown
            log.warn("WebDav session had expired, so removing",e);
            davSessions.remove(userName);
        }
    }

    /**
     * Called after the chain or handler has run, so it captures a DAV session created during this
     * request. A later call for the same user replaces the earlier entry.
     */
    private void rememberDavSession(HttpSession session, String userName)
    {
        if (session == null) return;
        Object davObject = session.getAttribute("com.atlassian.confluence.extra.webdav.ConfluenceDavSession");
        if (davObject == null) return;

        WeakReference<Object> ref = new WeakReference<Object>(davObject);
        davSessions.put(userName, ref);
    }
}
