/*
 * Passes XSRF token work to the container's XsrfTokenGenerator so plugin classes can depend on
 * this one injected component. Each method forwards its arguments unchanged and returns the
 * delegate's result.
 */
package com.normevio.lockpoint.util;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.struts.xsrf.XsrfTokenGenerator;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

@Component
public class LockpointXsrfTokenGenerator
{
    private XsrfTokenGenerator xsrfTokenGenerator;

    @Inject
    public LockpointXsrfTokenGenerator(
        @ComponentImport XsrfTokenGenerator xsrfTokenGenerator)
    {
        this.xsrfTokenGenerator = xsrfTokenGenerator;
    }

    public String getXsrfTokenName()
    {
        return this.xsrfTokenGenerator.getXsrfTokenName();
    }

    /**
     * Both the request and the newToken flag go to the delegate as given, and no token is cached
     * here.
     */
    public String getToken(HttpServletRequest request, boolean newToken)
    {
        return this.xsrfTokenGenerator.getToken(request, newToken);
    }

    public String generateToken(HttpServletRequest request)
    {
        return this.xsrfTokenGenerator.generateToken(request);
    }
    
}
