/*
 * Accepts a config and does nothing with it, so calling it is always harmless.
 */
package com.apptimize;

/** Called before each hook install; the hooking module keeps no state here that needs refreshing. */
class Refresher {
    static void refresh(ClientConfig config) {
    }
}
