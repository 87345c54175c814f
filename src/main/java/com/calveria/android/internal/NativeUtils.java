package com.calveria.android.internal;

import android.content.Context;

/**
 * The bridge to the SDK's native library. The library ships apart from this repository; when it
 * can't be loaded, isLoaded() is false, no native method is called, and every check answers
 * false.
 */
public class NativeUtils {

    private static final boolean LOADED = load();

    private static boolean load() {
        try {
            System.loadLibrary("shield");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public NativeUtils(Context context) {
    }

    public boolean isLoaded() {
        return LOADED;
    }

    /**
     * The key name the native library holds for a code. Without the library the code itself is
     * the key, so collectors keep distinct entries.
     */
    public String getKeyValue(String code) {
        return LOADED ? keyValue(code) : code;
    }

    public boolean isJiaguDetected() {
        return LOADED && jiaguDetected();
    }

    /**
     * -1 when the path is missing; 0 without the library.
     */
    public int isPathExists(String path) {
        return LOADED ? pathExists(path) : 0;
    }

    public boolean listenForFrida() {
        return LOADED && fridaListened();
    }

    public boolean isFridaDetected() {
        return LOADED && fridaDetected();
    }

    public boolean isSandHookDetected() {
        return LOADED && sandHookDetected();
    }

    public boolean isFoundSubstrate() {
        return LOADED && substrateFound();
    }

    public boolean isVirtualXposedDetected() {
        return LOADED && virtualXposedDetected();
    }

    public boolean isVirtualAndroidDetected() {
        return LOADED && virtualAndroidDetected();
    }

    public boolean isTaichiDetected() {
        return LOADED && taichiDetected();
    }

    public boolean isGboxDetected() {
        return LOADED && gboxDetected();
    }

    public boolean isChaosDetected() {
        return LOADED && chaosDetected();
    }

    public boolean isVirtualCameraAppDetected() {
        return LOADED && virtualCameraAppDetected();
    }

    public String getPayloadTransformation() {
        return LOADED ? payloadTransformation() : null;
    }

    public String getPb() {
        return LOADED ? pb() : null;
    }

    public String getKeyFormat() {
        return LOADED ? keyFormat() : null;
    }

    public String getPayloadFormat() {
        return LOADED ? payloadFormat() : null;
    }

    private native String keyValue(String code);

    private native boolean jiaguDetected();

    private native int pathExists(String path);

    private native boolean fridaListened();

    private native boolean fridaDetected();

    private native boolean sandHookDetected();

    private native boolean substrateFound();

    private native boolean virtualXposedDetected();

    private native boolean virtualAndroidDetected();

    private native boolean taichiDetected();

    private native boolean gboxDetected();

    private native boolean chaosDetected();

    private native boolean virtualCameraAppDetected();

    private native String payloadTransformation();

    private native String pb();

    private native String keyFormat();

    private native String payloadFormat();
}
