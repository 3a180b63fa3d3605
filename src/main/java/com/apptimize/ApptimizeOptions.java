/*
 * Mutable settings object handed to Apptimize.setup. Every setter just stores its argument with no
 * checks, so null for the log level or device name is kept as given.
 */
package com.apptimize;

/**
 * The shorter Apptimize.setup overloads pass a new instance, so they run with all the defaults
 * below.
 */
public class ApptimizeOptions {
    /**
     * Declared VERBOSE through ERROR, so ordinal() rises in that order. getTag returns the
     * constant's name, so WARNING gives "WARNING".
     */
    public enum LogLevel {
        VERBOSE, DEBUG, INFO, WARNING, ERROR;

        public String getTag() {
            return name();
        }
    }

    /**
     * Defaults when untouched: third-party export, third-party import and visual changes are on;
     * the three mode flags are off; the log level is INFO; there is no device name.
     */
    private boolean developerModeDisabled;
    private boolean multiprocessModeEnabled;
    private boolean explicitEnablingRequired;
    private boolean thirdPartyEventExportingEnabled = true;
    private boolean thirdPartyEventImportingEnabled = true;
    private boolean visualChangesEnabled = true;
    private LogLevel logLevel = LogLevel.INFO;
    private String deviceName;

    public boolean isDeveloperModeDisabled() {
        return developerModeDisabled;
    }

    public void setDeveloperModeDisabled(boolean developerModeDisabled) {
        this.developerModeDisabled = developerModeDisabled;
    }

    public boolean isMultiprocessModeEnabled() {
        return multiprocessModeEnabled;
    }

    public void setMultiprocessModeEnabled(boolean multiprocessModeEnabled) {
        this.multiprocessModeEnabled = multiprocessModeEnabled;
    }

    public boolean isExplicitEnablingRequired() {
        return explicitEnablingRequired;
    }

    public void setExplicitEnablingRequired(boolean explicitEnablingRequired) {
        this.explicitEnablingRequired = explicitEnablingRequired;
    }

    public boolean isThirdPartyEventExportingEnabled() {
        return thirdPartyEventExportingEnabled;
    }

    public void setThirdPartyEventExportingEnabled(boolean thirdPartyEventExportingEnabled) {
        this.thirdPartyEventExportingEnabled = thirdPartyEventExportingEnabled;
    }

    public boolean isThirdPartyEventImportingEnabled() {
        return thirdPartyEventImportingEnabled;
    }

    public void setThirdPartyEventImportingEnabled(boolean thirdPartyEventImportingEnabled) {
        this.thirdPartyEventImportingEnabled = thirdPartyEventImportingEnabled;
    }

    public boolean isVisualChangesEnabled() {
        return visualChangesEnabled;
    }

    public void setVisualChangesEnabled(boolean visualChangesEnabled) {
        this.visualChangesEnabled = visualChangesEnabled;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
