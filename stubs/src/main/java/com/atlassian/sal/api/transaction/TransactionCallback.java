/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.sal.api.transaction;

/** Work to run in a transaction, with its result. */
public interface TransactionCallback<T> {
    T doInTransaction();
}
