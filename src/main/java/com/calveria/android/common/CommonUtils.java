/*
 * Static helpers shared across the SDK. They cover named thread pools, system-service and settings
 * reads, permission and location checks, a hashed device identity, and probes for installed
 * libraries and packages. Several helpers swallow exceptions and return a fallback such as null,
 * false or "", so callers must check for that fallback instead of catching.
 * isLocationServiceEnabled builds on getSystemService and isSdkAtLeast, and getPoolSize builds on
 * getProcessorCount.
 */
package com.calveria.android.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.calveria.android.internal.NativeUtils;
import com.calveria.android.internal.PayloadEncryptor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class CommonUtils {

    private CommonUtils() {
    }

    /**
     * A fixed-size pool whose threads are named after it; idle threads end after 30 seconds.
     */
    public static class NamedExecutor extends ThreadPoolExecutor {
        public NamedExecutor(int threads, String name) {
            // Core and maximum sizes are equal, so the pool never grows past threads and extra
            // tasks wait in the unbounded queue. Because core timeout is allowed, a 4-thread pool
            // that stays idle for 30 seconds shrinks to 0 and creates threads again on the next
            // task.
            super(threads, threads, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new NamedThreadFactory(name));
            allowCoreThreadTimeOut(true);
        }
    }

    private static final class NamedThreadFactory implements java.util.concurrent.ThreadFactory {
        private final String name;
        /**
         * The counter is atomic because newThread can be called from different submitting threads.
         * It gives names like "Device-1" and "Device-2" and keeps counting after threads time out.
         */
        private final AtomicInteger count = new AtomicInteger();

        NamedThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, name + "-" + count.incrementAndGet());
        }
    }

    public static boolean isEmpty(String value) {
        // Only null and zero length count as empty; a whitespace string such as " " does not.
        return value == null || value.length() == 0;
    }

    public static Object getSystemService(Context context, String name) {
        try {
            // Catches exceptions from the lookup; an unknown service name can also come back as
            // null.
            return context.getSystemService(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Whether this app, or the process calling into it, holds the permission.
     */
    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Whether the permission is granted to this app at run time (API 23 and later).
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager manager = (LocationManager) getSystemService(context, Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        // isLocationEnabled exists from API 28; older versions fall back to checking providers.
        if (isSdkAtLeast(28)) {
            return manager.isLocationEnabled();
        }
        // Either the GPS provider or the network provider being on counts as enabled.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask turns the signed byte into 0..255, so byte -1 prints "ff" and not
            // "ffffffff", and 10 prints "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * The SHA-256 of the device's build identity, RSA-encrypted for the backend; the plain hash
     * when the encryption fails.
     */
    public static String generateDeviceId(NativeUtils nativeUtils, PayloadEncryptor cipher) {
        // The fields are joined with no separator between them.
        String identity = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE
                + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT + Build.FINGERPRINT;
        String hash;
        try {
            // SHA-256 gives 32 bytes, which become 64 hex characters.
            hash = toHex(MessageDigest.getInstance("SHA-256").digest(identity.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Returns "" only when the digest can't be computed, and no encryption is attempted
            // then.
            return "";
        }
        try {
            // Encrypts the UTF-8 bytes of the hex text, not the raw digest.
            return cipher.encryptRsa(hash.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return hash;
        }
    }

    public static int getProcessorCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * The "Device" pool gets half the cores, from 1 to 4; any other pool one thread.
     */
    public static int getPoolSize(String pool) {
        if ("Device".equals(pool)) {
            // Examples: 8 cores give 4; 16 give 8, capped at 4; 1 core gives 0, raised to 1.
            return Math.max(1, Math.min(4, getProcessorCount() / 2));
        }
        return 1;
    }

    public static boolean isPlayServicesAvailable(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException when the package isn't installed, which
            // becomes false.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isAndroidXSupported() {
        try {
            // Looks up the class by name to test whether the AndroidX advertising-id library is on
            // the classpath. Catching Throwable also covers linkage errors.
            Class.forName("androidx.ads.identifier.AdvertisingIdClient");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isSdkAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    // The settings readers give -1, or null, for a setting the device doesn't have.

    public static int getGlobalInt(Context context, String name) {
        return Settings.Global.getInt(context.getContentResolver(), name, -1);
    }

    public static String getGlobalString(Context context, String name) {
        return Settings.Global.getString(context.getContentResolver(), name);
    }

    public static int getSystemInt(Context context, String name) {
        return Settings.System.getInt(context.getContentResolver(), name, -1);
    }

    public static String getSystemString(Context context, String name) {
        return Settings.System.getString(context.getContentResolver(), name);
    }

    public static int getSecureInt(Context context, String name) {
        return Settings.Secure.getInt(context.getContentResolver(), name, -1);
    }

    public static String getSecureString(Context context, String name) {
        return Settings.Secure.getString(context.getContentResolver(), name);
    }

    /**
     * Puts the value, or "" for null; a failing put is skipped.
     */
    public static void putJson(JSONObject json, String key, String value) {
        try {
            // JSONObject.put with a null value removes the key, so null is written as "" and the
            // key is always present.
            json.put(key, value == null ? "" : value);
        } catch (Exception ignored) {
        }
    }
}
