/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.struts.multipart;

import java.io.IOException;
import javax.servlet.http.HttpServletRequest;
import org.apache.struts2.dispatcher.multipart.JakartaMultiPartRequest;

/**
 * The host's multipart parser for Struts (its struts.multipart.parser): Struts' Jakarta parser that
 * leaves itself on the request it parsed, so that MultiPartUtil finds it again.
 */
public class AtlassianJakartaMultiPartRequest extends JakartaMultiPartRequest {
    static final String REQUEST_ATTRIBUTE = AtlassianJakartaMultiPartRequest.class.getName();

    @Override
    public void parse(HttpServletRequest request, String saveDir) throws IOException {
        request.setAttribute(REQUEST_ATTRIBUTE, this);
        super.parse(request, saveDir);
    }

    public boolean hasErrors() {
        return !getErrors().isEmpty();
    }
}
