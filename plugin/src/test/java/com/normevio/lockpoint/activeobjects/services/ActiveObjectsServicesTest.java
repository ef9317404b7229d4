package com.normevio.lockpoint.activeobjects.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.host.HsqlActiveObjects;
import com.atlassian.confluence.host.MemoryAttachmentManager;
import com.atlassian.confluence.host.PropertiesI18nResolver;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.spaces.Space;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.activeobjects.entities.AttrEntity;
import com.normevio.lockpoint.activeobjects.entities.ConfigEntity;
import com.normevio.lockpoint.activeobjects.entities.LockEntity;
import com.normevio.lockpoint.activeobjects.entities.PermissionEntity;
import com.normevio.lockpoint.activeobjects.entities.TemplateEntity;
import com.normevio.lockpoint.activeobjects.models.Template;
import com.normevio.lockpoint.activeobjects.models.Timeout;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ActiveObjectsServicesTest {

    private final Space space = new Space(7L, "DOC", "Documentation");
    private final MemoryAttachmentManager attachments = new MemoryAttachmentManager();
    private AnnotationConfigApplicationContext context;

    @BeforeEach
    void start() {
        HsqlActiveObjects ao = new HsqlActiveObjects();
        ao.migrate(LockEntity.class, AttrEntity.class, ConfigEntity.class, PermissionEntity.class, TemplateEntity.class);
        context = new AnnotationConfigApplicationContext();
        context.registerBean(CacheManager.class);
        context.registerBean(ActiveObjects.class, () -> ao);
        context.registerBean(MemoryAttachmentManager.class, () -> attachments);
        context.registerBean(PropertiesI18nResolver.class, () -> new PropertiesI18nResolver("lockpoint.properties"));
        context.scan("com.normevio.lockpoint.activeobjects.daos", "com.normevio.lockpoint.activeobjects.services");
        context.refresh();
    }

    @AfterEach
    void stop() {
        context.close();
    }

    private Attachment attachment(long id, String fileName) {
        ContentEntityObject page = new ContentEntityObject() { };
        page.setId(100L);
        Attachment attachment = new Attachment();
        attachment.setId(id);
        attachment.setFileName(fileName);
        attachment.setContainer(page);
        attachment.setSpace(space);
        attachments.add(attachment);
        return attachment;
    }

    @Test
    void aLockIsSavedReadBackListedUpdatedAndRemoved() throws Exception {
        LockService locks = context.getBean(LockService.class);
        Attachment plan = attachment(42L, "plan.docx");
        attachment(43L, "budget.xlsx");

        assertFalse(locks.getLock(42L).isLocked());
        locks.lock(locks.getLock(42L), "alice", false, 1000L);
        locks.lock(locks.getLock(43L), "bob", true, 2000L);
        assertEquals("alice", locks.getLock(42L).getLockModel().getOwner());
        assertTrue(locks.getLock(plan.getContainer(), "plan.docx").isLocked());
        assertEquals(List.of("budget.xlsx", "plan.docx"), locks.getLockedAttachmentsForSpace(space).stream()
                .map(AttachmentLockInfo::getFileName).sorted().collect(Collectors.toList()));
        assertEquals(List.of("budget.xlsx", "plan.docx"), locks.getAllLocks().stream()
                .map(AttachmentLockInfo::getFileName).collect(Collectors.toList()));

        locks.lock(locks.getLock(42L), "carol", false, 3000L);
        assertEquals("carol", locks.getLock(42L).getLockModel().getOwner());

        locks.unlock(locks.getLock(42L));
        assertFalse(locks.getLock(42L).isLocked());
        assertEquals(List.of("budget.xlsx"), locks.getAllLocks().stream()
                .map(AttachmentLockInfo::getFileName).collect(Collectors.toList()));
    }

    @Test
    void spaceSettingsAreSavedAndReadBack() {
        TimeoutService timeouts = context.getBean(TimeoutService.class);
        assertNull(timeouts.get(space));
        assertEquals(48L, timeouts.getDefault().getUnlockTimeout());
        timeouts.set(new Timeout(null, 5L, 10L));
        timeouts.set(new Timeout(space, 1L, 2L));
        assertEquals(10L, timeouts.getDefault().getUnlockTimeout());
        assertEquals(1L, timeouts.get(space).getWarningTimeout());
        timeouts.remove(space);
        assertNull(timeouts.get(space));

        TemplateService templates = context.getBean(TemplateService.class);
        assertFalse(templates.getDefault(Template.Type.WARNING, "en").isCustomized());
        assertEquals("Your lock on $attachmentName ends soon",
                templates.getDefault(Template.Type.WARNING, "en").getTemplate().getSubject());
        templates.set(new Template(null, Template.Format.TEXT, Template.Type.WARNING, "en", "Global", "g"));
        templates.set(new Template(space, Template.Format.TEXT, Template.Type.WARNING, "de", "Raum", "r"));
        assertEquals("Global", templates.getDefault(Template.Type.WARNING, "en").getTemplate().getSubject());
        assertEquals("Raum", templates.get(space, Template.Type.WARNING, "de").getSubject());
        assertNull(templates.get(space, Template.Type.WARNING, "en"));
        templates.remove(null, Template.Type.WARNING, "en");
        assertFalse(templates.getDefault(Template.Type.WARNING, "en").isCustomized());

        PermissionService permissions = context.getBean(PermissionService.class);
        permissions.setPermissionsForSpace(space, "lock", List.of("user:alice", "group:editors"));
        assertEquals(List.of("user:alice", "group:editors"), permissions.getPermissionsForSpace(space, "lock"));
        permissions.setPermissionsForSpace(space, "lock", List.of("group:editors"));
        assertEquals(List.of("group:editors"), permissions.getPermissionsForSpace(space, "lock"));
        assertEquals(List.of(), permissions.getPermissionsForSpace(space, "unlock"));

        ConfigService config = context.getBean(ConfigService.class);
        config.setSmartLocking(false);
        config.setShowAttachmentOwners(true);
        assertFalse(config.getSmartLocking());
        assertTrue(config.getShowAttachmentOwners());

        AttributeService attributes = context.getBean(AttributeService.class);
        attributes.setLockpointEnabledDefault(true);
        attributes.setLockpointEnabled(space, false);
        assertTrue(attributes.getLockpointEnabledDefault());
        assertFalse(attributes.getLockpointEnabled(space));
    }
}
