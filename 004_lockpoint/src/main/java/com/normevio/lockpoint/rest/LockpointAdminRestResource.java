/*
 * Exposes a JSON REST API for global Lockpoint settings. It covers feature flags, default lock
 * timeouts and default email templates for each language and type, plus a list of supported
 * languages. Every handler except the language list first checks that the current user is a
 * Confluence administrator. Reads pass false to that check and writes pass true. Write handlers
 * store the values through the settings managers and, for features and timeouts, read them back so
 * the response shows what was stored. The global-template endpoints pass the fixed language
 * "GLOBAL" to the per-language template handlers.
 */
package com.normevio.lockpoint.rest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.normevio.lockpoint.MessageResult;
import com.normevio.lockpoint.activeobjects.models.Template;
import com.normevio.lockpoint.i18n.LanguageHelper;
import com.normevio.lockpoint.licensing.SimpleLicenseManager;
import com.normevio.lockpoint.model.EmailTemplate;
import com.normevio.lockpoint.rest.transport.AdminFeaturesResponseTransport;
import com.normevio.lockpoint.rest.transport.AdminFeaturesTransport;
import com.normevio.lockpoint.rest.transport.LanguagesTransport;
import com.normevio.lockpoint.rest.transport.RestResultWithPayload;
import com.normevio.lockpoint.rest.transport.SpaceTemplatesTransport;
import com.normevio.lockpoint.rest.transport.SpaceTimeoutsTransport;
import com.normevio.lockpoint.services.LockpointConfluencePermissionService;
import com.normevio.lockpoint.settings.LockpointGlobalSettingsManager;
import com.normevio.lockpoint.settings.SpaceAttributesManager;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web sudo is required for the whole resource, so every endpoint below needs a recent admin
 * re-authentication.
 */
@Path("/admin")
@WebSudoRequired
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class LockpointAdminRestResource {
    /**
     * Log output from this class is recorded under the LockpointSpaceRestResource logger category.
     */
    private static final Logger log = LoggerFactory.getLogger(LockpointSpaceRestResource.class);

    private final LockpointGlobalSettingsManager globalSettingsManager;
    private final LockpointConfluencePermissionService lockpointConfluencePermissionService;
    private final I18nResolver i18nResolver;
    private final SpaceAttributesManager spaceAttributesManager;
    private final SimpleLicenseManager simpleLicenseManager;
    private final LanguageHelper languageHelper;

    @Inject
    public LockpointAdminRestResource(
            @ComponentImport I18nResolver i18nResolver,
            LockpointConfluencePermissionService lockpointConfluencePermissionService,
            SpaceAttributesManager spaceAttributesManager,
            LanguageHelper languageHelper,
            LockpointGlobalSettingsManager globalSettingsManager,
            SimpleLicenseManager simpleLicenseManager
    ) {
        this.globalSettingsManager = globalSettingsManager;
        this.lockpointConfluencePermissionService = lockpointConfluencePermissionService;
        this.i18nResolver = i18nResolver;
        this.spaceAttributesManager = spaceAttributesManager;
        this.languageHelper = languageHelper;
        this.simpleLicenseManager = simpleLicenseManager;
    }

    /**
     * No administrator check is made here, so any caller who reaches the resource gets the
     * language list and their own language tag.
     */
    @GET
    @Path("/languages")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLanguages() {
        List supportedLanguages = languageHelper.getSupportedLanguages();
        // The current user may be null; how that is handled is left to LanguageHelper.
        String languageTag = languageHelper.getLanguageTagForUser(AuthenticatedUserThreadLocal.get());
        LanguagesTransport result = new LanguagesTransport(languageTag, supportedLanguages);
        return Response
                .status(Response.Status.OK)
                .entity(new RestResultWithPayload<>(result))
                .build();
    }

    @GET
    @Path("/features")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAdminFeatures() {
        // Reads pass false and writes pass true; what that flag changes is decided inside
        // RestUtil.throwNoAccessError.
        verifyAdminPermissions(false);

        return Response
                .status(Response.Status.OK)
                .entity(new RestResultWithPayload<>(generateAdminFeaturesResponse()))
                .build();
    }

    @PUT
    @Path("/features")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response setAdminFeatures(final AdminFeaturesTransport transport) {
        verifyAdminPermissions(true);
        log.debug("Set admin permissions: {}", transport);

        // Each field is applied only when present, so a body of {"showAttachmentOwners":true}
        // changes that setting alone. The smartLocking field maps to the
        // permit-upload-without-lock setting.
        if (transport.isSmartLocking() != null){
            globalSettingsManager.setPermitUploadWithoutLock(transport.isSmartLocking());
        }

        if (transport.isShowAttachmentOwners() != null) {
            globalSettingsManager.setShowAttachmentOwners(transport.isShowAttachmentOwners());
        }

        if (transport.getDefaultSpaceEnabled() != null) {
            spaceAttributesManager.setDefaultLockpointEnabled(transport.getDefaultSpaceEnabled());
        }

        // The response carries the freshly rebuilt feature state together with the confirmation
        // message.
        String message = i18nResolver.getText("com.obrono.plugins.lockpoint.systemsettings.settingsupdated");

        return Response
                .status(Response.Status.OK)
                .entity(new RestResultWithPayload<>(generateAdminFeaturesResponse(), message))
                .build();
    }

    @GET
    @Path("/timeouts")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTimeouts() {
        verifyAdminPermissions(false);

        SpaceTimeoutsTransport result = spaceAttributesManager.getDefaultTimeouts();
        return Response
                .status(Response.Status.OK)
                .entity(new RestResultWithPayload<>(result))
                .build();
    }

    @PUT
    @Path("/timeouts")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response setTimeouts(final SpaceTimeoutsTransport transport) {
        // The administrator check runs before the transport is stored, so a rejected caller
        // changes nothing.
        verifyAdminPermissions(true);

        spaceAttributesManager.setDefaultTimeouts(transport);

        String message = i18nResolver.getText("com.obrono.plugins.lockpoint.edittimeouts.timeoutsupdated");
        // The timeouts are read back after saving, so the client sees the stored values rather
        // than an echo of its request.
        SpaceTimeoutsTransport result = spaceAttributesManager.getDefaultTimeouts();
        return Response
                .status(Response.Status.OK)
                .entity(new RestResultWithPayload<>(result, message))
                .build();
    }

    @GET
    @Path("/templates/{language}/{type}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTemplates(
            @PathParam("language") String language,
            @PathParam("type") String type
    ) {
        verifyAdminPermissions(false);

        // An unknown type such as "reminder" throws before any template lookup takes place.
        Template.Type templateType = typeToTemplateType(type);

        EmailTemplate templates = spaceAttributesManager.getDefaultTemplate(language, templateType);
        return Response
                .status(Response.Status.OK)
                .entity(new RestResultWithPayload<>(templates))
                .build();
    }

    @PUT
    @Path("/templates/{language}/{type}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response setTemplates(
            @PathParam("language") String language,
            @PathParam("type") String type,
            final EmailTemplate template
    ) {
        verifyAdminPermissions(true);

        Template.Type templateType = typeToTemplateType(type);

        // Unlike the feature and timeout writes, this returns only a message and not the stored
        // template.
        spaceAttributesManager.setDefaultTemplate(language, templateType, template);

        String message = i18nResolver.getText("com.obrono.plugins.lockpoint.editemailtemplates.updatedOne");
        return Response
                .status(Response.Status.OK)
                .entity(new MessageResult(message))
                .build();
    }

    @DELETE
    @Path("/templates/{language}/{type}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response revertTemplates(
            @PathParam("language") String language,
            @PathParam("type") String type
    ) {
        verifyAdminPermissions(true);

        Template.Type templateType = typeToTemplateType(type);

        spaceAttributesManager.revertDefaultTemplate(language, templateType);

        // Reverting reuses the update message, so clients cannot tell a revert from a save by its
        // text.
        String message = i18nResolver.getText("com.obrono.plugins.lockpoint.editemailtemplates.updatedOne");
        return Response
                .status(Response.Status.OK)
                .entity(new MessageResult(message))
                .build();
    }

    @PUT
    @Path("/globalTemplates/{type}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response setGlobalTemplates(
            @PathParam("type") String type,
            final EmailTemplate template
    ) {
        // Global templates are stored as the language "GLOBAL" and go through the same
        // administrator check as per-language writes.
        return setTemplates("GLOBAL", type, template);
    }

    @DELETE
    @Path("/globalTemplates/{type}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response revertGlobalTemplates(@PathParam("type") String type) {
        return revertTemplates("GLOBAL", type);
    }

    /**
     * Counts which of the warning, unlock and notify templates are set; with warning and notify
     * set and unlock null the result is 2.
     */
    private int countTemplates(SpaceTemplatesTransport result) {
        int count = 0;
        count += result.getWarning() != null ? 1 : 0;
        count += result.getUnlock() != null ? 1 : 0;
        count += result.getNotify() != null ? 1 : 0;
        return count;
    }

    private AdminFeaturesResponseTransport generateAdminFeaturesResponse() {
        AdminFeaturesTransport adminFeaturesTransport = new AdminFeaturesTransport()
                .setDefaultSpaceEnabled(spaceAttributesManager.getDefaultLockpointEnabled())
                .setShowAttachmentOwners(globalSettingsManager.getShowAttachmentOwners())
                .setSmartLocking(globalSettingsManager.getPermitUploadWithoutLock());
        
        // License validity is sent next to the settings, so the admin UI receives both in one
        // response.
        return new AdminFeaturesResponseTransport(adminFeaturesTransport, simpleLicenseManager.licenseIsValid());
    }

    private void verifyAdminPermissions(boolean forceEnforce) {
        // Whether the caller is an administrator is decided by the permission service, which also
        // receives a null user for anonymous callers.
        if (!lockpointConfluencePermissionService.isConfluenceAdministrator(AuthenticatedUserThreadLocal.get())) {
            RestUtil.throwNoAccessError(i18nResolver, forceEnforce);
        }
    }

    /**
     * Matching is exact and case-sensitive, so "Warning" is rejected while "warning" maps to
     * WARNING.
     */
    private Template.Type typeToTemplateType(String type) {
        if (type.equals("warning")) {
            return Template.Type.WARNING;
        }
        if (type.equals("unlock")) {
            return Template.Type.UNLOCK;
        }
        if (type.equals("notify")) {
            return Template.Type.NOTIFY;
        }
        throw new IllegalArgumentException("Invalid template type: " + type);
    }
}
