/*
 * Abstract Callable<Void> that carries per-run collection settings as public fields, each paired
 * with a setter that simply overwrites it; subclasses supply call() and read these fields.
 */
package com.calveria.android.common;

import java.util.Set;
import java.util.concurrent.Callable;

public abstract class CollectorTask implements Callable<Void> {

    public boolean disableAutoFp;

    public String errorMessage;

    public String settingsVersion;
    public boolean encryptPayload;

    /**
     * The setter assigns the caller's set reference as given, so later changes to that set show
     * here and a null argument leaves this field null.
     */
    public Set<String> disabledModules;

    public boolean fpAnalytics;

    public String version;
    public String url;

    public void setVersion(String version) {
        this.version = version;
    }

    public void setFpAnalytics(boolean fpAnalytics) {
        this.fpAnalytics = fpAnalytics;
    }

    public void setSettingsVersion(String settingsVersion) {
        this.settingsVersion = settingsVersion;
    }

    public void setEncryptPayload(boolean encryptPayload) {
        this.encryptPayload = encryptPayload;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setDisableAutoFp(boolean disableAutoFp) {
        this.disableAutoFp = disableAutoFp;
    }

    public void setDisabledModules(Set<String> disabledModules) {
        this.disabledModules = disabledModules;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
