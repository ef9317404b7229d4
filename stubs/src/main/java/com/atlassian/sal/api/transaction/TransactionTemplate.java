/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.sal.api.transaction;

/** Runs work in a transaction and hands back its result. */
public interface TransactionTemplate {
    <T> T execute(TransactionCallback<T> callback);
}
