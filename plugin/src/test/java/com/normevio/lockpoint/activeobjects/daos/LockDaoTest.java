package com.normevio.lockpoint.activeobjects.daos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.host.HsqlActiveObjects;
import com.normevio.lockpoint.activeobjects.entities.LockEntity;
import com.normevio.lockpoint.activeobjects.models.LockModel;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class LockDaoTest {

    @Test
    void aLockIsSavedReadBackUpdatedAndRemoved() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.registerBean(CacheManager.class);
            context.registerBean(LockDao.class);
            context.refresh();
            LockDao dao = context.getBean(LockDao.class);
            ActiveObjects ao = new HsqlActiveObjects();
            ao.migrate(LockEntity.class);

            assertNull(dao.get(ao, 42L));
            dao.save(ao, new LockModel(42L, 7L, "alice", 1000L, false, false, ""));
            dao.save(ao, new LockModel(43L, 8L, "bob", 2000L, true, false, ""));
            assertEquals("alice", dao.get(ao, 42L).getOwner());
            assertEquals(1, dao.getInSpace(ao, 7L).size());
            assertEquals(2, dao.getAll(ao).size());

            dao.save(ao, new LockModel(42L, 7L, "carol", 3000L, false, true, ""));
            assertEquals("carol", dao.get(ao, 42L).getOwner());
            assertEquals(2, dao.getAll(ao).size());

            dao.delete(ao, 42L);
            assertNull(dao.get(ao, 42L));
            assertEquals(1, dao.getAll(ao).size());
        }
    }
}
