// Stand-in for the host's ActiveObjects entity manager.
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;

import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.Query;

/**
 * Declares far fewer methods than ActiveObjects, which also has count and flushAll.
 */
public interface ActiveObjects {

    <T extends Entity> T create(Class<T> type, DBParam... params);

    <T extends Entity> T get(Class<T> type, int id);

    <T extends Entity> T[] find(Class<T> type);

    <T extends Entity> T[] find(Class<T> type, Query query);

    void delete(Entity... entities);

    @SuppressWarnings("unchecked")
    void migrate(Class<? extends Entity>... entityTypes);

    <T> T executeInTransaction(TransactionCallback<T> callback);
}
