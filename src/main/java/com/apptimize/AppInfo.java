package com.apptimize;

final class AppInfo {
    final String packageName;
    final String version;

    AppInfo(String packageName, String version) {
        this.packageName = packageName;
        this.version = version;
    }
}
