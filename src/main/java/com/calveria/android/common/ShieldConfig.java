package com.calveria.android.common;

/**
 * Mutable settings holder with public fields; collection on and sandbox off by default.
 */
public class ShieldConfig {
    public boolean verboseLogging= false;
    public boolean sandboxMode=false;
    public boolean collectEnabled=true;
    public long sdkVersionCode=1062000L;
    public boolean fraudDetection = false;
}
