/*
 * Holds an app version string in a final field.
 */
package com.apptimize;

final class AppInfo {
    final String version;

    AppInfo(String packageName, String version) {
        this.version = version;
    }
}
