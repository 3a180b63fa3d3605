/*
 * Holds a server URL, which the no-argument constructor reads from Config.serverUrl at
 * construction time.
 */
package com.apptimize;

final class Settings {
    final String url;

    Settings() {
        this(Config.serverUrl);
    }

    Settings(String url) {
        this.url = url;
    }
}
