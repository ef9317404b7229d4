/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.opensymphony.xwork2.ActionInvocation;
import javax.servlet.http.HttpServletResponse;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.result.StrutsResultSupport;
import org.apache.velocity.VelocityContext;

/**
 * Confluence's "velocity" result: draws the template with the host's Velocity engine; the context holds
 * the action ($action), the request ($req) and the web items ($webItems). An optional status is set
 * first, for results that report an error, unless the action has set one.
 */
public class HostVelocityResult extends StrutsResultSupport {
    private HostWebItems webItems;
    private int status = HttpServletResponse.SC_OK;

    /** The host's web items, wired by name as the host wires its results. */
    public void setWebItems(HostWebItems webItems) {
        this.webItems = webItems;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    protected void doExecute(String location, ActionInvocation invocation) throws Exception {
        HttpServletResponse response = ServletActionContext.getResponse();
        VelocityContext context = new VelocityContext();
        context.put("action", invocation.getAction());
        context.put("req", ServletActionContext.getRequest());
        context.put("webItems", webItems);
        if (response.getStatus() == HttpServletResponse.SC_OK) {
            response.setStatus(status);
        }
        response.setContentType("text/html;charset=UTF-8");
        VelocityUtils.getVelocityEngine().getTemplate(location, "UTF-8").merge(context, response.getWriter());
    }
}
