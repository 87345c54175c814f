/*
 * A plain holder of six public flags, each false until a caller sets it directly.
 */
package com.calveria.android.common;

/**
 * What the native hook checks found.
 */
public class DetectionResult {
    public boolean fridaDetected;
    public boolean sandHookDetected;
    public boolean substrateFound;
    public boolean virtualXposedDetected;
    public boolean virtualAndroidDetected;
    public boolean taichiDetected;
}
