/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.web.Condition;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The links Confluence would render in a section for an attachment: at /plugins/webitems?section=
 * {section}&attachmentId={id}, the keys of the enabled plug-in's web items whose conditions all
 * pass for the logged-in user, as a JSON array.
 */
public class WebItemsServlet extends HttpServlet {
    /** The conditions of each web item, by section and then by key. */
    private final Map<String, Map<String, List<Condition>>> sections = new ConcurrentHashMap<>();
    private final MemoryAttachmentManager attachments;

    public WebItemsServlet(MemoryAttachmentManager attachments) {
        this.attachments = attachments;
    }

    void add(String key, String section, List<Condition> conditions) {
        conditions.forEach(condition -> condition.init(new HashMap<>()));
        sections.computeIfAbsent(section, s -> new ConcurrentHashMap<>()).put(key, conditions);
    }

    void removeAll() {
        sections.clear();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Attachment attachment = attachments.getAttachment(Long.parseLong(request.getParameter("attachmentId")));
        Map<String, Object> context = new HashMap<>();
        context.put("attachment", attachment);
        context.put("page", attachment == null ? null : attachment.getContainer());
        context.put("user", AuthenticatedUserThreadLocal.get());
        List<String> shown = new ArrayList<>();
        sections.getOrDefault(request.getParameter("section"), Map.of()).forEach((key, conditions) -> {
            if (conditions.stream().allMatch(condition -> condition.shouldDisplay(context))) {
                shown.add(key);
            }
        });
        response.setContentType("application/json");
        response.getWriter().write(shown.stream().sorted().map(k -> "\"" + k + "\"")
                .collect(Collectors.joining(",", "[", "]")));
    }
}
