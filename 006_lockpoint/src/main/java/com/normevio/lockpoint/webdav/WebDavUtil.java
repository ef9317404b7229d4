/*
 * Turns WebDAV request URIs into Lockpoint resources and writes buffered results back to the
 * servlet response. extractPath takes the path part of a URI. splitRequestPath strips the servlet
 * prefixes and splits what is left into components. resolvePath maps those components to a page, a
 * space and an attachment the user may view, or returns null. writeResult copies an HttpResult's
 * headers, status and body to the response, and isEnabledInSpace feeds the handlers' lock checks.
 */
package com.normevio.lockpoint.webdav;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.normevio.lockpoint.WebDavResource;
import com.normevio.lockpoint.CompanionEventHelper;
import com.normevio.lockpoint.services.LockpointAttachmentService;
import com.normevio.lockpoint.services.LockpointConfluencePermissionService;
import com.normevio.lockpoint.services.LockpointContentService;
import com.normevio.lockpoint.services.LockpointSpaceService;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import com.normevio.lockpoint.HttpResult;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WebDavUtil {
	
	
    private static final Logger LOGGER = LoggerFactory.getLogger(WebDavUtil.class);
    

    /**
     * Injected services. resolvePath uses the space, content, attachment and permission services,
     * and isEnabledInSpace uses the attributes manager. The transaction template is only handed
     * out through its getter.
     */
    private final LockpointSpaceService spaceService;
	private final TransactionTemplate transactionTemplate;
	private final LockpointConfluencePermissionService permissionService;
	private final SpaceAttributesManager spaceAttributesManager;
	private final LockpointAttachmentService attachmentService;
	private final LockpointContentService contentService;

    @Inject
	public WebDavUtil(
			LockpointSpaceService spaceService, 
			@ComponentImport TransactionTemplate transactionTemplate, 
			LockpointConfluencePermissionService permissionService, 
			SpaceAttributesManager spaceAttributesManager, 
			LockpointAttachmentService attachmentService,
			LockpointContentService contentService) {
		this.spaceService = spaceService;
		this.transactionTemplate = transactionTemplate;
		this.permissionService = permissionService;
		this.spaceAttributesManager = spaceAttributesManager;
		this.attachmentService = attachmentService;
		this.contentService = contentService;
	}


	public final TransactionTemplate getTransactionTemplate() {
		return transactionTemplate;
	}



	/**
	 * Looks only at the components from index 3 on, that is the parts after workspace,
	 * Global/Personal and space key. For example, default/Global/KEY/a@b/file.docx gives true,
	 * because "a@b" sits at index 3.
	 */
	private static Boolean containsAtSign(String[] components) {
	    Boolean result = false;
	    for (int i = 3; i < components.length; i++) {
	        String component = components[i];
	        if (component.indexOf("@") != -1) {
	            return true;
	        }
	    }
	    return result;
	}


	/**
	 * Accepts two path shapes and returns null as soon as any step fails: a bad page id, a missing
	 * space, page or attachment, or no VIEW permission on the attachment. Callers therefore get
	 * either a fully filled resource or null.
	 */
	public final WebDavResource resolvePath(ConfluenceUser user, String[] components) {
	
	    WebDavResource result = new WebDavResource();
	    // Keeps the joined path for log messages such as the ones in LockHandler.
	    result.path = String.join("/", components);
	
	    // For example, editinword/12345/attachments/report.docx gives page id 12345 and file name
	    // report.docx. Components after index 3 are ignored.
	    if (components.length >= 4 && components[0].equals("editinword") && components[2].equals("attachments")) {
	        long pageId = -1;
	        try {
	            // A non-numeric id such as "abc" throws NumberFormatException, which is a
	            // RuntimeException, so the path resolves to null.
	            pageId = Long.parseLong(components[1]);
	        } catch (RuntimeException e) {
	            LOGGER.debug("Could not parse page number: {}", components[1]);
	            return null;
	        }
	        result.page = contentService.getAbstractPageById(pageId);
	
	        if (result.page == null) {
	            return null;
	        }
	
	        // In this shape the space key and space come from the page, not from the path.
	        result.spaceKey = result.page.getSpaceKey();
	        result.space = result.page.getSpace();
	        result.fileName = components[3];
	        result.attachment = attachmentService.getAttachmentByFilename(result.page, result.fileName);
	
	        if (result.attachment == null) {
	            return null;
	        }
	        if (!permissionService.hasPermission(user, Permission.VIEW, result.attachment)) {
	            return null;
	        }
	        return result;
	


	    } else if (components.length >= 5 && components[0].equals("default") 
	            && (components[1].equals("Global") || components[1].equals("Personal"))) {
	        if (containsAtSign(components)) {
	            // Block WebDAV resources with @ in path
	            return null;
	        }
	
	        // For example, default/Personal/KEY/Folder/Page/file.docx gives space KEY, page title
	        // "Page" (second to last) and file "file.docx". Components between the space key and
	        // the title are not matched against anything.
	        result.spaceKey = components[2];
	        final String pageTitle = components[components.length - 2];
	        result.space = spaceService.getSpaceByKey(result.spaceKey);
	        if (result.space == null) {
	            return null;
	        }
	        result.page = contentService.getPageByTitle(result.spaceKey, pageTitle);
	        if (result.page == null) {
	            return null;
	        }
	        result.fileName = components[components.length - 1];
	        result.attachment = attachmentService.getAttachmentByFilename(result.page, result.fileName);
	        if (result.attachment == null) {
	            return null;
	        }
	        if (!permissionService.hasPermission(user, Permission.VIEW, result.attachment)) {
	            return null;
	        }
	        return result;
	    }
	    // Any other workspace or a too-short path resolves to nothing.
	    return null;
	}


	/**
	 * Returns the decoded path component, or null when the URI cannot be parsed. URI.getPath also
	 * yields null for an opaque URI.
	 */
	public static String extractPath(String uri) {
	    URI parsed;
	
	    try {
	        parsed = new URI(uri);
	    } catch (URISyntaxException e) {
	        LOGGER.warn("Error parsing WebDAV URI from client: {}", uri);
	        return null;
	    }
	    String path = parsed.getPath();
	    
	    return path;
	}


	/**
	 * Each prefix is stripped at most once and in this order: context path, /plugins/servlet,
	 * /confluence. With context path /ctx,
	 * "/ctx/plugins/servlet/confluence/default/Global/KEY/Page/file.docx/" becomes
	 * "default/Global/KEY/Page/file.docx" before it goes to CompanionEventHelper.splitOn with '/'.
	 */
	public static String[] splitRequestPath(HttpServletRequest request, String path) {
	    if (request == null) {
	        return null;
	    }
	    String contextPath = request.getContextPath();
	
	    if (path.startsWith(contextPath)) {
	        path = path.substring(contextPath.length());
	    }
	
	    if (path.startsWith("/plugins/servlet")) {
	        path = path.substring("/plugins/servlet".length());
	    }
	    if (path.startsWith("/confluence")) {
	        path = path.substring("/confluence".length());
	    }
	
	    if (path.length() > 0 && path.substring(path.length() - 1).equals("/")) {
	        // Remove trailing slash
	        path = path.substring(0, path.length() - 1);
	    }
	
	    // An unknown workspace is only logged. The path is still split and returned, and
	    // resolvePath rejects it later.
	    if (!CompanionEventHelper.isEmpty(path) && !path.startsWith("/default") 
	            && !path.startsWith("/editinword") && !path.startsWith("/placeholder")
	            && !path.startsWith("/-daily-summary-email") && !path.startsWith("-daily-summary-email")) {
	        LOGGER.warn("URI path does not start with known workspace name: {}", path);
	    }
	
	    // The trailing slash is checked again because the earlier check ran before the leading
	    // slash was removed; for "/", that first check leaves an empty string.
	    if (path.startsWith("/")) {
	        path = path.substring(1);
	    }
	    if (path.endsWith("/")) {
	        path = path.substring(0, path.length() - 1);
	    }
	
	    String[] components = CompanionEventHelper.splitOn(path, '/');
	    return components;
	}


	/**
	 * Headers go first. A header marked replace overwrites earlier values through setHeader, and
	 * any other header is appended with addHeader.
	 */
	public static void writeResult(HttpResult httpResult, HttpServletResponse response) throws IOException {
	    byte[] entity = httpResult.getBody();
	
	    for (HttpResult.Header header : httpResult.getHeaders()) {
	        if (header.replace()) {
	            response.setHeader(header.getName(), header.getValue());
	        } else {
	            response.addHeader(header.getName(), header.getValue());
	        }
	    }
	
	    // An error with an empty body goes through sendError, with the message when there is one.
	    // For example, status 423 with no body and no message calls sendError(423). An error that
	    // carries a body, and any success, use setStatus so the body is sent as is.
	    if (httpResult.isError() && entity.length == 0) {
	        String message = httpResult.getMessage();
	        if (message != null) {
	            response.sendError(httpResult.getStatus(), message);
	        } else {
	            response.sendError(httpResult.getStatus());
	        }
	    } else {
	        response.setStatus(httpResult.getStatus());
	    }
	
	    // The content length is taken from the body length, the body is written once, and the
	    // stream is closed.
	    final ServletOutputStream sos = response.getOutputStream();
	    response.setContentLength(entity.length);
	    sos.write(entity);
	    sos.close();

	    response.setStatus(httpResult.getStatus());

	}
    

	/**
	 * Delegates to the per-space setting. WebDavMethodHandler skips every lock check in spaces
	 * where this returns false.
	 */
	public final Boolean isEnabledInSpace(Space space) {
		return spaceAttributesManager.isLockpointEnabledInSpace(space);
	}


}
