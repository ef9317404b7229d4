/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.activeobjects.external.ActiveObjects;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.RawEntity;
import net.java.ao.schema.UnderscoreFieldNameConverter;

/**
 * Active Objects over net.java.ao's EntityManager and an in-memory HSQLDB, one database each
 * store, with the upper-case underscore column names that the plug-in's queries use.
 */
public class HsqlActiveObjects implements ActiveObjects {
    private static final AtomicInteger DATABASES = new AtomicInteger();

    private final EntityManager entityManager;

    public HsqlActiveObjects() {
        entityManager = new EntityManager("jdbc:hsqldb:mem:lockpoint" + DATABASES.incrementAndGet(), "SA", "");
        entityManager.setFieldNameConverter(new UnderscoreFieldNameConverter(true));
    }

    @Override
    @SafeVarargs
    public final void migrate(Class<? extends RawEntity<?>>... entities) {
        try {
            entityManager.migrate(entities);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        try {
            // net.java.ao cannot hash a null value; a column left out is NULL all the same.
            return withDefaults(type, entityManager.create(type, Arrays.stream(params)
                    .filter(p -> p.getValue() != null).toArray(DBParam[]::new)));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        try {
            return withDefaults(type, entityManager.find(type));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        try {
            return withDefaults(type, entityManager.find(type, criteria, parameters));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        try {
            entityManager.delete(Arrays.stream(entities).map(e -> (RawEntity<?>) unwrap(e)).toArray(RawEntity[]::new));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Deletes the rows of the entity's table that match the criteria, with its parameters. */
    @Override
    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        String table = entityManager.getTableNameConverter().getName(type);
        try (Connection connection = entityManager.getProvider().getConnection();
             PreparedStatement statement = connection.prepareStatement("DELETE FROM " + table + " WHERE " + criteria)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            int deleted = statement.executeUpdate();
            entityManager.flushAll();
            return deleted;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Active Objects reads a NULL column through a primitive getter as its default value (false,
     * 0); net.java.ao hands back null. The entity is wrapped to give the default.
     */
    @SuppressWarnings("unchecked")
    private static <T> T withDefaults(Class<T> type, T entity) {
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Wrapped.class) {
                return entity;
            }
            if (method.getName().equals("equals") && args.length == 1) {
                return entity.equals(unwrap(args[0]));
            }
            // Asked of net.java.ao's own handler, which does not unbox.
            Object value = Proxy.getInvocationHandler(entity).invoke(entity, method, args);
            Class<?> returns = method.getReturnType();
            if (value == null && returns.isPrimitive() && returns != void.class) {
                return Array.get(Array.newInstance(returns, 1), 0);
            }
            return value;
        };
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type, Wrapped.class }, handler);
    }

    private static <T> T[] withDefaults(Class<T> type, T[] entities) {
        for (int i = 0; i < entities.length; i++) {
            entities[i] = withDefaults(type, entities[i]);
        }
        return entities;
    }

    private static Object unwrap(Object entity) {
        return entity instanceof Wrapped ? ((Wrapped) entity).wrapped() : entity;
    }

    /** Marks a wrapped entity, and hands back the one net.java.ao made. */
    public interface Wrapped {
        Object wrapped();
    }
}
