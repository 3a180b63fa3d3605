/*
 * Returns a new DefaultProvider on every call; nothing is cached or shared.
 */
package com.apptimize;

public class ProviderFactory {
    public static Provider createProvider() {
        return new DefaultProvider();
    }
}
