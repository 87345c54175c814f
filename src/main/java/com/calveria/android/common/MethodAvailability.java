/*
 * Reports whether CommonUtils exposes a public generateDeviceId(NativeUtils, PayloadEncryptor)
 * method, resolved once when the class loads.
 */
package com.calveria.android.common;

import com.calveria.android.internal.NativeUtils;
import com.calveria.android.internal.PayloadEncryptor;

import java.lang.reflect.Method;

public class MethodAvailability {

    private static final Method fingerprintMethod;

    // CommonUtils.generateDeviceId is looked up by name
    static {
        Method fp;
        try {
            fp = CommonUtils.class.getMethod("generateDeviceId", NativeUtils.class, PayloadEncryptor.class);
        } catch (Exception ignore) {
            // Any lookup failure, such as NoSuchMethodException, leaves the method null, so
            // isAvailable returns false.
            fp = null;
        }
        fingerprintMethod= fp;
    }

    public static boolean isAvailable() {
        return fingerprintMethod != null;

    }

}
