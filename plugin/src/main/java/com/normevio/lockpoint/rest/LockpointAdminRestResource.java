/*
 * Serves the administrator REST endpoints under /admin: the supported languages, the global
 * feature switches, the default space timeouts and the default email templates, either per
 * language or for the GLOBAL set. Every handler except the language list first calls
 * verifyAdminPermissions, which requires the current user to be a Confluence administrator. PUT
 * and DELETE handlers pass true to that check and GET handlers pass false. Reads and writes go
 * through SpaceAttributesManager and LockpointGlobalSettingsManager. Feature and timeout writes
 * then read the stored values back, so the reply shows what was saved. Replies are wrapped in
 * RestResultWithPayload, or in EmptyPayloadResult for template writes, and writes also carry a
 * localized success message.
 */
package com.normevio.lockpoint.rest;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.normevio.lockpoint.EmptyPayloadResult;
import com.normevio.lockpoint.activeobjects.models.Template;
import com.normevio.lockpoint.settings.LockpointGlobalSettingsManager;
import com.normevio.lockpoint.i18n.LanguageHelper;
import com.normevio.lockpoint.licensing.SimpleLicenseManager;
import com.normevio.lockpoint.model.EmailTemplate;
import com.normevio.lockpoint.rest.transport.AdminFeaturesResponseTransport;
import com.normevio.lockpoint.rest.transport.AdminFeaturesTransport;
import com.normevio.lockpoint.rest.transport.LanguageTransport;
import com.normevio.lockpoint.rest.transport.LanguagesTransport;
import com.normevio.lockpoint.rest.transport.RestResultWithPayload;
import com.normevio.lockpoint.rest.transport.SpaceTemplatesTransport;
import com.normevio.lockpoint.rest.transport.SpaceTimeoutsTransport;
import com.normevio.lockpoint.settings.SpaceAttributesManager;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/admin")
@WebSudoRequired
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
public class LockpointAdminRestResource {

    private static final Logger log = LoggerFactory.getLogger(LockpointAdminRestResource.class);

    private PermissionManager permissionManager;
    private I18nResolver i18nResolver;
    private SpaceAttributesManager spaceAttributesManager;
    private LockpointGlobalSettingsManager globalSettingsManager;
    private SimpleLicenseManager simpleLicenseManager;
    private LocaleManager localeManager;
    private LanguageHelper languageHelper;

    @Inject
    public LockpointAdminRestResource(
            @ComponentImport I18nResolver i18nResolver,
            @ComponentImport PermissionManager permissionManager,
            SpaceAttributesManager spaceAttributesManager,
            LanguageHelper languageHelper,
            LockpointGlobalSettingsManager globalSettingsManager,
            SimpleLicenseManager simpleLicenseManager,
            @ComponentImport LocaleManager localeManager) {
        this.globalSettingsManager = globalSettingsManager;
        this.permissionManager = permissionManager;
        this.i18nResolver = i18nResolver;
        this.spaceAttributesManager = spaceAttributesManager;
        this.languageHelper = languageHelper;
        this.simpleLicenseManager = simpleLicenseManager;
        this.localeManager = localeManager;
    }

    @GET
    @Path("/languages")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response getLanguages() {
        List<LanguageTransport> languages = languageHelper.getSupportedLanguages();
        // The default language is the current user's Confluence locale rendered as a BCP 47 tag,
        // for example en-GB. It is returned alongside the full supported-language list.
        String defaultLang = localeManager.getLocale(AuthenticatedUserThreadLocal.get()).toLanguageTag();
        LanguagesTransport response = new LanguagesTransport(defaultLang, languages);
        return Response.status(Response.Status.OK).entity(new RestResultWithPayload<>(response)).build();
    }

    @GET
    @Path("/features")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response getAdminFeatures() {
        verifyAdminPermissions(false);
        return Response.status(Response.Status.OK).entity(new RestResultWithPayload<>(generateAdminFeaturesResponse())).build();
    }

    @PUT
    @Path("/features")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response setAdminFeatures(AdminFeaturesTransport features) {
        verifyAdminPermissions(true);
        log.debug("Set admin permissions: {}", features);
        // Each switch is written only when the body carries it, so a body holding just the smart
        // locking flag changes that one setting and leaves the others as stored. Smart locking is
        // persisted as the permit-upload-without-lock setting.
        if (features.isEnableProjectDocuments() != null) {
            globalSettingsManager.setEnableProjectDocuments(features.isEnableProjectDocuments());
        }
        if (features.isEnableVisioDocuments() != null) {
            globalSettingsManager.setEnableVisioDocuments(features.isEnableVisioDocuments());
        }
        if (features.isSmartLocking() != null) {
            globalSettingsManager.setPermitUploadWithoutLock(features.isSmartLocking());
        }
        if (features.isShowAttachmentOwners() != null) {
            globalSettingsManager.setShowAttachmentOwners(features.isShowAttachmentOwners());
        }
        // Unlike the switches above, the default-enabled flag is stored through
        // SpaceAttributesManager as the default for spaces rather than as a global setting.
        if (features.getDefaultSpaceEnabled() != null) {
            spaceAttributesManager.setDefaultLockpointEnabled(features.getDefaultSpaceEnabled());
        }

        // The reply rebuilds the features from storage after the writes instead of echoing the
        // request, so fields left out of the body come back with their stored values.
        String success = i18nResolver.getText("com.obrono.plugins.lockpoint.systemsettings.settingsupdated");
        return Response.status(Response.Status.OK)
                .entity(new RestResultWithPayload<>(generateAdminFeaturesResponse(), success)).build();
    }

    @GET
    @Path("/timeouts")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response getTimeouts() {
        verifyAdminPermissions(false);
        SpaceTimeoutsTransport response = spaceAttributesManager.getDefaultTimeouts();
        return Response.status(Response.Status.OK).entity(new RestResultWithPayload<>(response)).build();
    }

    @PUT
    @Path("/timeouts")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response setTimeouts(SpaceTimeoutsTransport timeouts) {
        verifyAdminPermissions(true);
        spaceAttributesManager.setDefaultTimeouts(timeouts);
        String successMessage = i18nResolver.getText("com.obrono.plugins.lockpoint.edittimeouts.timeoutsupdated");
        // The defaults are read back after saving, so the response carries what storage now holds
        // rather than the submitted object.
        SpaceTimeoutsTransport response = spaceAttributesManager.getDefaultTimeouts();
        return Response.status(Response.Status.OK).entity(new RestResultWithPayload<>(response, successMessage)).build();

    }

    @GET
    @Path("/templates/{language}/{type}")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response getTemplates(@PathParam("language") String language, @PathParam("type") String type) {
        verifyAdminPermissions(false);

        // The type segment is mapped before storage is touched: only warning, unlock or notify are
        // accepted, and anything else raises IllegalArgumentException.
        EmailTemplate template = spaceAttributesManager.getDefaultTemplate(language, typeToTemplateType(type));

        return Response.status(Response.Status.OK).entity(new RestResultWithPayload<>(template)).build();
    }

    @PUT
    @Path("/templates/{language}/{type}")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response setTemplates(@PathParam("language") String language, @PathParam("type") String type, EmailTemplate template) {
        verifyAdminPermissions(true);
        Template.Type templateType = typeToTemplateType(type);
        spaceAttributesManager.setDefaultTemplate(language, templateType, template);

        String successMessage = i18nResolver.getText("com.obrono.plugins.lockpoint.editemailtemplates.updatedOne");
        // Template writes answer with EmptyPayloadResult, which carries only the message and not
        // the saved template.
        return Response.status(Response.Status.OK).entity(new EmptyPayloadResult(successMessage)).build();
    }

    @DELETE
    @Path("/templates/{language}/{type}")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response revertTemplates(@PathParam("language") String language, @PathParam("type") String type) {
        verifyAdminPermissions(true);
        Template.Type templateType = typeToTemplateType(type);
        spaceAttributesManager.revertDefaultTemplate(language, templateType);

        // Reverting reuses the same success message key as saving a single template.
        String successMessage = i18nResolver.getText("com.obrono.plugins.lockpoint.editemailtemplates.updatedOne");
        return Response.status(Response.Status.OK).entity(new EmptyPayloadResult(successMessage)).build();
    }

    @PUT
    @Path("/globalTemplates/{type}")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response setGlobalTemplates(@PathParam("type") String type, EmailTemplate template) {
        // The global set is the template store under the language key GLOBAL. The admin check runs
        // inside setTemplates, so this delegate adds none of its own; revertGlobalTemplates works
        // the same way.
        return setTemplates("GLOBAL", type, template);
    }

    @DELETE
    @Path("/globalTemplates/{type}")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response revertGlobalTemplates(@PathParam("type") String type) {
        return revertTemplates("GLOBAL", type);
    }

    /**
     * Counts how many of the three template slots are non-null, giving 0 to 3. For example,
     * warning and notify set with unlock null gives 1 + 0 + 1 = 2.
     */
    private int countTemplates(SpaceTemplatesTransport templates) {
        return (templates.getWarning() != null ? 1 : 0) +
                (templates.getUnlock() != null ? 1 : 0) +
                (templates.getNotify() != null ? 1 : 0);
    }

    /**
     * Builds the feature switches through chained setters, each of which returns the transport. It
     * then wraps them with two values that cannot be set here: whether Visio and Project are
     * supported, and whether the license is valid.
     */
    private AdminFeaturesResponseTransport generateAdminFeaturesResponse() {
        AdminFeaturesTransport features = new AdminFeaturesTransport()
                .setDefaultSpaceEnabled(spaceAttributesManager.getDefaultLockpointEnabled())
                .setEnableProjectDocuments(globalSettingsManager.getEnableProjectDocuments())
                .setEnableVisioDocuments(globalSettingsManager.getEnableVisioDocuments())
                .setShowAttachmentOwners(globalSettingsManager.getShowAttachmentOwners())
                .setSmartLocking(globalSettingsManager.getPermitUploadWithoutLock());
        return new AdminFeaturesResponseTransport(features, globalSettingsManager.getSupportsVisioProject(), simpleLicenseManager.licenseIsValid());
    }

    /**
     * Only the Confluence administrator check is applied here. When it fails,
     * RestUtil.throwNoAccessError is called with the flag telling whether the request changes
     * state.
     */
    private void verifyAdminPermissions(boolean writeOperation) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (!permissionManager.isConfluenceAdministrator(user)) {
            RestUtil.throwNoAccessError(i18nResolver, writeOperation);
        }
    }

    /**
     * Matching is exact and case-sensitive, so "Warning" is rejected just like an unknown word.
     */
    private Template.Type typeToTemplateType(final String type) {
        if (type.equals("warning")) {
            return Template.Type.WARNING;
        } else if (type.equals("unlock")) {
            return Template.Type.UNLOCK;
        } else if (type.equals("notify")) {
            return Template.Type.NOTIFY;
        } else {
            throw new IllegalArgumentException("Invalid template type: " + type);
        }
    }

}
