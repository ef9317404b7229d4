/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.opensymphony.xwork2.ActionInvocation;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.result.StrutsResultSupport;
import org.apache.velocity.VelocityContext;

/**
 * Confluence's "velocity" result: draws the template with the host's Velocity engine; the context holds
 * the action ($action), the request ($req) and the web items ($webItems). An optional status is set
 * first, for results that report an error, unless the action has set one. It draws the results of
 * Struts and, on a host before 8.0, those of XWork 1.
 */
public class HostVelocityResult extends StrutsResultSupport implements com.opensymphony.xwork.Result {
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
        render(location, invocation.getAction(), ServletActionContext.getRequest(), ServletActionContext.getResponse());
    }

    @Override
    public void execute(com.opensymphony.xwork.ActionInvocation invocation) throws Exception {
        render(getLocation(), invocation.getAction(), com.opensymphony.webwork.ServletActionContext.getRequest(),
                com.opensymphony.webwork.ServletActionContext.getResponse());
    }

    private void render(String location, Object action, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        VelocityContext context = new VelocityContext();
        context.put("action", action);
        context.put("req", request);
        context.put("webItems", webItems);
        if (response.getStatus() == HttpServletResponse.SC_OK) {
            response.setStatus(status);
        }
        response.setContentType("text/html;charset=UTF-8");
        VelocityUtils.getVelocityEngine().getTemplate(location, "UTF-8").merge(context, response.getWriter());
    }
}
