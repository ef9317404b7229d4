/*
 * Display condition for the Office Connector links on an attachment. isAttachmentAllowed accepts
 * an attachment when Office Connector is enabled and either its file extension or its media type
 * is in a recognised set. Word, Excel and PowerPoint types always count; Visio and Project types
 * count only when their global setting is on. The lookup sets start empty and are filled in init,
 * so nothing is recognised until init has run. shouldDisplay then hides the links in a
 * Lockpoint-enabled space while someone other than the current user holds the lock.
 */
package com.normevio.lockpoint.modules.conditions;

import com.atlassian.confluence.pages.Attachment;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.settings.LockpointGlobalSettingsManager;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import com.normevio.lockpoint.xrefs.PluginXrefManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * Don't display if plugin not enabled
 * Office links are not lock aware, so they are not shown while another user holds the lock
 */
public class ConditionCanAccessOfficeLinks extends LockAwareCondition
{
    private final PluginXrefManager pluginXrefManager;
    private final LockpointGlobalSettingsManager globalSettingsManager;
    private final SpaceAttributesManager spaceAttributesManager;

    /**
     * These per-instance sets are empty at construction and are filled from the static arrays in
     * init.
     */
    private final HashSet<String> wordExtensionSet = new HashSet<String>();
    private final HashSet<String> visioExtensionSet = new HashSet<String>();
    private final HashSet<String> projectExtensionSet = new HashSet<String>();

    /**
     * The "word" group covers Word, Excel and PowerPoint extensions together. Entries are matched
     * to the attachment's extension by exact string equality.
     */
    private static final String[] wordExtensions =
            {
                    "doc", "dot", "docx", "dotx",
                    "xls", "xlt", "xlsx", "xlst", "xlsm",
                    "ppt", "pot", "pptx", "ppsx", "potx", "pptm"
            };

    /**
     * Consulted only when Visio documents are enabled in the global settings.
     */
    private static final String[] visioExtensions =
            {
                    "vsd", "vss", "vst",
                    "vdx", "vsx", "vtx",
                    "vsdm", "vsdx", "vssm", "vssx", "vstm", "vstx"
            };

    /**
     * Consulted only when Project documents are enabled in the global settings.
     */
    private static final String[] projectExtensions =
            {
                    "mpp", "mpt", "mpd", "mpx"
            };

    private final HashSet<String> wordMimeTypeSet = new HashSet<String>();
    private final HashSet<String> visioMimeTypeSet = new HashSet<String>();
    private final HashSet<String> projectMimeTypeSet = new HashSet<String>();

    /**
     * Entries are matched to the attachment's media type by exact, case-sensitive string equality.
     */
    private static final String[] wordMimeTypes =
            {
                    "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.template",
                    "vnd.ms-word.document.macroEnabled.12", "vnd.ms-word.template.macroEnabled.12",
                    "application/excel", "application/x-excel", "application/x-msexcel", "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.template",
                    "vnd.ms-excel.sheet.macroEnabled.12", "vnd.ms-excel.template.macroEnabled.12",
                    "application/powerpoint", "application/mspowerpoint", "application/x-mspowerpoint",
                    "application/vnd.ms-powerpoint",
                    "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                    "application/vnd.openxmlformats-officedocument.presentationml.slideshow",
                    "application/vnd.openxmlformats-officedocument.presentationml.template",
                    "vnd.ms-powerpoint.template.macroEnabled.12", "vnd.ms-powerpoint.addin.macroEnabled.12",
                    "vnd.ms-powerpoint.slideshow.macroEnabled.12", "vnd.ms-powerpoint.presentation.macroEnabled.12"};

    private static final String[] visioMimeTypes =
            {
                    "application/visio", "application/x-visio", "application/vnd.visio", "application/vnd.ms-visio.drawing",
                    "application/vnd.ms-visio.viewer", "application/visio.drawing",
                    "application/vsd", "application/x-vsd", "image/x-vsd"
            };

    private static final String[] projectMimeTypes =
            {
                    "application/vnd.ms-project", "application/msproj", "application/msproject",
                    "application/x-msproject", "application/x-ms-project", "application/x-dos_ms_project",
                    "application/mpp"
            };

    @Inject
    public ConditionCanAccessOfficeLinks(final SpaceAttributesManager spaceAttributesManager,
                                         final LockpointGlobalSettingsManager globalSettingsManager,
                                         final PluginXrefManager pluginXrefManager,
                                         final LockService lockService, final LockHelper lockHelper)
    {
        // The base-class flags differ between conditions. This one passes true, false, false.
        super(lockService, lockHelper, true, false, false);
        this.spaceAttributesManager = spaceAttributesManager;
        this.globalSettingsManager = globalSettingsManager;
        this.pluginXrefManager = pluginXrefManager;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void init(final Map<String, String> params)
    {
        // The base init runs first. The sets below ignore duplicate entries, so calling init more
        // than once leaves them unchanged.
        super.init(params);

        Collections.addAll(wordExtensionSet, wordExtensions);
        Collections.addAll(visioExtensionSet, visioExtensions);
        Collections.addAll(projectExtensionSet, projectExtensions);

        Collections.addAll(wordMimeTypeSet, wordMimeTypes);
        Collections.addAll(visioMimeTypeSet, visioMimeTypes);
        Collections.addAll(projectMimeTypeSet, projectMimeTypes);
    }

    /**
     * Check that Office Connector is enabled and that the file extension or media type is one it handles
     * Visio and Project types only count when enabled in the global settings
     * @param attachment File to check
     * @return true if extension or mimetype is recognised
     */
    @Override
    protected final boolean isAttachmentAllowed(@Nullable final Attachment attachment)
    {
        // Office Connector must be enabled no matter what the file type is; without it every
        // attachment is rejected.
        if (attachment == null || !pluginXrefManager.isPluginEnabled("com.atlassian.confluence.extra.officeconnector"))
        {
            return false;
        }

        final String mimeType = attachment.getMediaType();
        // A null media type or extension simply finds no match, because HashSet.contains(null) is
        // false when no null was added.
        String extension = attachment.getFileExtension();

        // The settings are read on every call, so changing them takes effect without calling init
        // again.
        boolean visioEnabled = globalSettingsManager.getEnableVisioDocuments();
        boolean projectEnabled = globalSettingsManager.getEnableProjectDocuments();

        // Each group is checked only while nothing has matched yet. For example, "vsdx" with Visio
        // turned off is skipped at the Visio step and fails the extension test.
        boolean extensionDetected = wordExtensionSet.contains(extension);
        if (!extensionDetected && visioEnabled)
        {
            extensionDetected = visioExtensionSet.contains(extension);
        }
        if (!extensionDetected && projectEnabled)
        {
            extensionDetected = projectExtensionSet.contains(extension);
        }
        boolean mimeTypeDetected = wordMimeTypeSet.contains(mimeType);
        if (!mimeTypeDetected && visioEnabled)
        {
            mimeTypeDetected = visioMimeTypeSet.contains(mimeType);
        }
        if (!mimeTypeDetected && projectEnabled)
        {
            mimeTypeDetected = projectMimeTypeSet.contains(mimeType);
        }

        // Either test on its own is enough. For example, extension "bin" with media type
        // "application/msword" is accepted.
        return extensionDetected || mimeTypeDetected;
    }

    /**
     * Trace in an enabled space: when B holds the lock and A is viewing, the result is false. When
     * A holds it, or the attachment is unlocked, the result is true.
     */
    @Override
    public boolean shouldDisplay(final AttachmentLockInfo attachmentLockInfo)
    {
        // Checks: not locked by another user in a Lockpoint-enabled space
        if (spaceAttributesManager.isLockpointEnabledInSpace(attachmentLockInfo.getSpace()) &&
                !lockHelper.isLockedByCurrentUser(attachmentLockInfo) &&
                lockHelper.isLockedByAnyone(attachmentLockInfo))
        {
            return false;
        }else{
            return true;
        }
    }
}
