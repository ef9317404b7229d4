/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import java.security.SecureRandom;
import java.util.HexFormat;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/** XSRF tokens kept in the HTTP session: one random token per session, in the parameter atl_token. */
public class SessionXsrfTokenGenerator
        implements com.atlassian.xwork.XsrfTokenGenerator, com.atlassian.struts.xsrf.XsrfTokenGenerator {
    private static final String TOKEN_NAME = "atl_token";
    private static final String SESSION_ATTRIBUTE = SessionXsrfTokenGenerator.class.getName();

    private final SecureRandom random = new SecureRandom();

    @Override
    public String getXsrfTokenName() {
        return TOKEN_NAME;
    }

    @Override
    public String getToken(HttpServletRequest request, boolean create) {
        HttpSession session = request.getSession(create);
        if (session == null) {
            return null;
        }
        synchronized (session) {
            String token = (String) session.getAttribute(SESSION_ATTRIBUTE);
            if (token == null && create) {
                byte[] bytes = new byte[20];
                random.nextBytes(bytes);
                token = HexFormat.of().formatHex(bytes);
                session.setAttribute(SESSION_ATTRIBUTE, token);
            }
            return token;
        }
    }

    @Override
    public String generateToken(HttpServletRequest request) {
        return getToken(request, true);
    }
}
