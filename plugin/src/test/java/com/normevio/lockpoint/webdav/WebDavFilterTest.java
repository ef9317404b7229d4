package com.normevio.lockpoint.webdav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.host.ConfluenceHost;
import com.atlassian.confluence.host.MemoryAttachmentManager;
import com.atlassian.confluence.user.UserAccessor;
import com.normevio.lockpoint.HostHttp;
import com.normevio.lockpoint.PaidLicenseManager;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import com.normevio.lockpoint.webdav.methods.UnlockHandler;
import com.normevio.lockpoint.webdav.methods.WebDavHandlerParams;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletResponse;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** WebDAV requests through the plug-in's filter to the host's WebDAV, over HTTP. */
class WebDavFilterTest {
    private static final String PLAN = "/plugins/servlet/confluence/default/Global/DOC/Project%20plan/plan.docx";
    private int call(ConfluenceHost host, String user, String method, String path, String... headers) throws Exception {
        String body = method.equals("PUT") ? "new content" : "";
        return HostHttp.send(host, user, method, path, body, headers).statusCode();
    }

    private String destination(ConfluenceHost host, String path) {
        return "http://127.0.0.1:" + host.getPort() + path;
    }

    @Test
    void aWebDavLockIsALockpointLockThatGuardsTheFileUntilUnlocked() throws Exception {
        PaidLicenseManager licences = new PaidLicenseManager();
        licences.setPaid(true);
        try (ConfluenceHost host = licences.startHost()) {
            host.getComponent(SpaceAttributesManager.class).setDefaultLockpointEnabled(true);
            LockService locks = host.getComponent(LockService.class);
            MemoryAttachmentManager attachments = host.getComponent(MemoryAttachmentManager.class);

            assertEquals(200, call(host, "alice", "LOCK", PLAN));
            assertTrue(locks.getLock(1000L).isLocked());
            assertTrue(locks.getLock(1000L).getLockModel().isLockedWithWebDav());

            assertNotEquals(201, call(host, "admin", "MOVE", PLAN, "Destination", destination(host, PLAN.replace("plan.docx", "moved.docx"))));
            assertEquals("plan.docx", attachments.getAttachment(1000L).getFileName());
            assertNotEquals(204, call(host, "admin", "PUT", PLAN));
            assertEquals(204, call(host, "alice", "PUT", PLAN));

            // An UNLOCK that WebDAV refuses leaves the WebDAV lock, and so the Lockpoint lock.
            assertEquals(400, call(host, "alice", "UNLOCK", PLAN));
            assertTrue(locks.getLock(1000L).isLocked());
            assertEquals(204, call(host, "alice", "UNLOCK", PLAN, "Lock-Token", "<opaquelocktoken:plan>"));
            assertFalse(locks.getLock(attachments.getAttachment(attachments.getAttachment(1000L).getContainer(),
                    "plan.docx")).isLocked());
            assertEquals(201, call(host, "admin", "COPY", PLAN, "Destination", destination(host, PLAN.replace("plan.docx", "copy.docx"))));
        }
    }

    @Test
    void theSharedUnlockHandlerJudgesEachOfTwoConcurrentUnlocksByItsOwnAnswer() throws Exception {
        PaidLicenseManager licences = new PaidLicenseManager();
        licences.setPaid(true);
        ExecutorService otherThread = Executors.newSingleThreadExecutor();
        try (ConfluenceHost host = licences.startHost()) {
            host.getComponent(SpaceAttributesManager.class).setDefaultLockpointEnabled(true);
            assertEquals(200, call(host, "alice", "LOCK", PLAN));
            UnlockHandler handler = host.getComponent(UnlockHandler.class);

            // While WebDAV refuses alice's UNLOCK, bob's UNLOCK runs through the same handler and succeeds.
            WebDavHandlerParams bobs = params(host, "bob", (request, response) ->
                    ((HttpServletResponse) response).setStatus(HttpServletResponse.SC_NO_CONTENT));
            WebDavHandlerParams alices = params(host, "alice", (request, response) -> {
                try {
                    otherThread.submit(() -> unlock(handler, bobs)).get();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                ((HttpServletResponse) response).setStatus(HttpServletResponse.SC_BAD_REQUEST);
            });
            unlock(handler, alices);

            assertEquals(HttpServletResponse.SC_BAD_REQUEST, alices.response.getStatus());
            assertTrue(host.getComponent(LockService.class).getLock(1000L).isLocked());
        } finally {
            otherThread.shutdown();
        }
    }

    /** The handler's steps for one request, in the order WebDavFilter takes them. */
    private static Void unlock(UnlockHandler handler, WebDavHandlerParams params) throws Exception {
        handler.doFilter(params);
        handler.handlePostFilter(params);
        handler.commitServletResult(params);
        return null;
    }

    private static WebDavHandlerParams params(ConfluenceHost host, String user, FilterChain webDav) {
        WebDavHandlerParams params = new WebDavHandlerParams();
        params.request = new MockHttpServletRequest("UNLOCK", PLAN);
        params.response = new MockHttpServletResponse();
        params.filterChain = webDav;
        params.user = host.getComponent(UserAccessor.class).getUserByName(user);
        params.attachment = host.getComponent(WebDavUtil.class).resolveTarget(params.user,
                WebDavUtil.splitRequestPath(params.request, WebDavUtil.toUriPath(PLAN)));
        return params;
    }
}
