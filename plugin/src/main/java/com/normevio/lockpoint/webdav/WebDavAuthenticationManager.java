/*
 * Resolves the user name for a WebDAV request and records it in the HTTP session as a
 * FilterSession. authenticateRequest tries three sources in order: a FilterSession already stored
 * under the plugin's session attribute, the user bound to the current thread, and a Seraph login
 * with the name and password that getAuthorizationKeys decodes from the Authorization header.
 * Whichever source succeeds, its FilterSession is written back to the session, so later requests
 * on that session take the first path.
 */
package com.normevio.lockpoint.webdav;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.SeraphUtils;
import com.atlassian.seraph.config.SecurityConfig;
import com.normevio.lockpoint.framework.LockpointServletActionContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Authentication manager for WebDav plugin requests. Uses the filter session stored
 * in the HTTP session or the logged-in user; otherwise tries a Seraph login with
 * HTTP-basic credentials.
 */
@Component
public class WebDavAuthenticationManager
{

    private static final Logger log = LoggerFactory.getLogger(WebDavAuthenticationManager.class);

    /**
     * Supplies the request and response passed to the Seraph authenticator; these come from the
     * action context, not from the request given to authenticateRequest.
     */
    private LockpointServletActionContext lockpointServletActionContext;

    public WebDavAuthenticationManager(LockpointServletActionContext lockpointServletActionContext) {
        this.lockpointServletActionContext = lockpointServletActionContext;
    }

    /**
     * Parses a header of the form "<scheme> <base64(user:password)>" into {user, password}, or
     * returns null. Malformed input also returns null: a missing header, fewer than two
     * space-separated parts (the index access throws and is caught), no colon in the decoded text
     * (substring with -1 throws), or an empty user or password. For example, "Basic dXNlcjpwdw=="
     * decodes to "user:pw" and yields {"user", "pw"}.
     */
    private static String[] getAuthorizationKeys(HttpServletRequest req)
    {
        try {
            String enc = req.getHeader("Authorization");
            if ( enc == null ) {
                return null;
            }

            enc = enc.trim();
            String[] encParts = enc.split(" ");
            if ( encParts == null || StringUtils.isEmpty(encParts[0]) || StringUtils.isEmpty(encParts[1]) ) {
                return null;
            }
            byte[] authDecoded = Base64.decodeBase64(encParts[1].getBytes("UTF-8"));
            if ( authDecoded == null) {
                return null;
            }
            
            String usernpw = new String(authDecoded, "UTF-8");
            int col = usernpw.indexOf(':');

            // Splitting at the first colon keeps any later colons in the password, so "a:b:c"
            // gives user "a" and password "b:c".
            String username = usernpw.substring(0, col);

            if(col >= usernpw.length())
            {
                return null;
            }
            String passwd = usernpw.substring(col+1);
            if ( StringUtils.isEmpty(username) || StringUtils.isEmpty(passwd) ) {
                return null;
            }

            log.debug("Found base64 authentication header for user=" + username);
            return new String[] { username, passwd };
        } catch (Exception x) {
            return null;
        }
    }

    /**
     * Tries to find some way of authentication.
     *
     * @param request
     *
     * @return the username if successful, null otherwise
     */
    public String authenticateRequest(HttpServletRequest request)
    {
        String username = null;
        FilterSession sess = null;

        // A FilterSession stored by an earlier call takes precedence over the other two sources,
        // so the user it holds stays in place for the rest of the HTTP session.
        Object storedSession = request.getSession().getAttribute("com.obrono.plugins.lockpoint.webdav");
        if ( storedSession != null && storedSession instanceof FilterSession ) {
            sess = (FilterSession)storedSession;
        } else if ( (username = AuthenticatedUserThreadLocal.getUsername()) != null ) {
            sess = new FilterSession(username);
        } else {
            // No other way, so try HTTP-BASIC authentication with seraph creating
            // the session.
            String [] seraphKeys = getAuthorizationKeys(request);

            // Try authenticating with seraph
            SecurityConfig cfg = SeraphUtils.getConfig(request);
            if (cfg != null && seraphKeys != null ) {
                String basicUser = seraphKeys[0];
                String basicPassword = seraphKeys[1];

                log.debug("Trying seraph authentication with user=" + basicUser);
                try {
                    final HttpServletRequest servletRequest = lockpointServletActionContext.getRequest();
                    final HttpServletResponse servletResponse = lockpointServletActionContext.getResponse();
                    // A failed login leaves sess null. An exception from the authenticator is
                    // swallowed and also ends with null, so the caller sees the same result as
                    // when no credentials are sent.
                    if ( cfg.getAuthenticator().login(servletRequest,servletResponse,basicUser,basicPassword) ) {
                        sess = new FilterSession(basicUser);
                        log.debug("Created new session with Seraph authenticator for " + basicUser);
                    }
                } catch (Exception x) {
                    sess = null;
                }
            }
        }

        if ( sess == null ) {
            return null;
        }

        // Written after every success, including the stored-session and thread-local branches, so
        // the attribute is refreshed on each call.
        request.getSession().setAttribute("com.obrono.plugins.lockpoint.webdav", sess);
        return sess.getUserName();
    }
}
