/*
 * Looks up the namespace sync for a key, and ProxyFactory.lookup returns one as a lambda.
 */
package com.apptimize;

interface MessageFlags {
    NamespaceSync getNamespace(String key);
}
