/*
 * Builds an app-and-environment report in the inherited string store. collect runs collectAppInfo,
 * which acts only when the native library is loaded. It stores version name and code under their
 * own keys, then packs the rest into one JSON string under a single key: package name,
 * clone-marker scan, signer SHA-1 hashes, an identifier fetched on the executor with a timeout,
 * installer facts, app label, virtual-environment and packer checks, the files-dir check, first
 * install time and granted permissions. Nearly every probe catches its own failures and
 * substitutes "", "error" or false, so one failing check does not drop the rest.
 */
package com.calveria.android.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.calveria.android.common.CommonUtils;
import com.calveria.android.common.Logger;
import com.calveria.android.internal.NativeUtils;
import com.calveria.android.internal.PayloadEncryptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import java8.util.concurrent.CompletableFuture;

import org.json.JSONObject;

class DeviceEnvReporter extends StringStore {

    private static final String TAG = "a";
    private final Context context;
    private final NativeUtils nativeUtils;
    private final PayloadEncryptor cipher;
    private final ExecutorService executor;


    DeviceEnvReporter(Context context, NativeUtils nativeUtils, PayloadEncryptor cipher, ExecutorService executor) {
        this.context = context;
        this.nativeUtils = nativeUtils;
        this.cipher = cipher;
        this.executor = executor;
    }

    /**
     * Hex of the SHA-1 digest; any failure is logged and yields "", which getSignatureHashes
     * treats as no hash.
     */
    private String digestSha1(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(data);
            return CommonUtils.toHex(md.digest());
        } catch (Throwable th) {
            Logger.getWithTag(TAG).error(th);
            return "";
        }
    }

    /**
     * Returns "jiagu" only when the native library is loaded and its check reports true;
     * otherwise, or on any throwable, returns "".
     */
    private String detectPacker() {
        try {
            if (nativeUtils.isLoaded() && nativeUtils.isJiaguDetected()) {
                return "jiagu";
            }
        } catch (Throwable e) {
            Logger.getDefault().error(e);
        }
        return "";
    }

    /**
     * The outer catch means a failure partway, such as in JSONObject.put, keeps earlier puts like
     * the version entries but skips the JSON entry.
     */
    private void collectAppInfo(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName;
            try {
                packageName = context.getPackageName();
            } catch (Throwable th) {
                packageName = "error";
                Logger.getDefault().error(th);
            }
            if (nativeUtils.isLoaded()) {
                PackageInfo packageInfo;
                // A failure here leaves packageInfo null, which later omits the install time
                // field.
                try {
                    packageInfo = packageManager.getPackageInfo(packageName, 0);
                    put(nativeUtils.getKeyValue("a"), packageInfo.versionName);
                    put(nativeUtils.getKeyValue("b"), String.valueOf(packageInfo.versionCode));
                } catch (Throwable e) {
                    packageInfo = null;
                    Logger.getDefault().error(e);
                }
                String installerPackageName;
                try {
                    installerPackageName = packageManager.getInstallerPackageName(packageName);
                } catch (Throwable e) {
                    Logger.getDefault().error(e);
                    installerPackageName = "";
                }
                boolean isPlayStore;
                String appName;
                try {
                    appName = getAppLabel(context);
                } catch (Throwable e) {
                    Logger.getDefault().error(e);
                    appName = "";
                }
                JSONObject jsonObject = new JSONObject();
                // The installer counts as the store only when its package name starts with the
                // native-provided prefix; a null installer gives false.
                if (installerPackageName == null || !installerPackageName.startsWith(nativeUtils.getKeyValue("dt"))) {
                    isPlayStore = false;
                } else {
                    isPlayStore = true;
                }
                jsonObject.put(nativeUtils.getKeyValue("d"), packageName);
                // The scan yields a flag and any text read from the scanned file; both go in as
                // separate fields.
                Pair<Boolean, String> cloneScan = scanCloneMarker(context);
                jsonObject.put(nativeUtils.getKeyValue("e"), cloneScan.first);
                jsonObject.put(nativeUtils.getKeyValue("ds"), cloneScan.second);
                jsonObject.put(nativeUtils.getKeyValue("f"), getSignatureHashes(context));
                // Blocks for up to six seconds while the identifier is computed on the executor.
                jsonObject.put(nativeUtils.getKeyValue("ef"), queryWithTimeout());
                jsonObject.put(nativeUtils.getKeyValue("g"), isPlayStore);
                jsonObject.put(nativeUtils.getKeyValue("h"), installerPackageName);
                jsonObject.put(nativeUtils.getKeyValue("i"), appName);
                jsonObject.put(nativeUtils.getKeyValue("dr"), String.valueOf(this.isInstallerQueryable(context)));
                jsonObject.put(nativeUtils.getKeyValue("eb"), this.detectVirtualEnv());
                jsonObject.put(nativeUtils.getKeyValue("ec"), this.getInstallerName(context));
                jsonObject.put(nativeUtils.getKeyValue("eg"), this.detectPacker());
                jsonObject.put(nativeUtils.getKeyValue("eh"), this.isFilesDirMissing());
                // Install time is added only when the first package lookup succeeded.
                if (packageInfo != null) {
                    jsonObject.put(nativeUtils.getKeyValue("j"), packageInfo.firstInstallTime);
                }
                ArrayList<String> permissions = new ArrayList<>();
                try {
                    // GET_PERMISSIONS fills requestedPermissions and their flags.
                    packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                    // requestedPermissionsFlags is indexed in parallel with requestedPermissions,
                    // one flag per requested name.
                    if (!(packageInfo == null || packageInfo.requestedPermissions == null || packageInfo.requestedPermissions.length <= 0)) {
                        for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
                            // only permissions that are currently granted
                            if ((packageInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                                String permission = packageInfo.requestedPermissions[i];
                                // Keeps the part after the last dot, lowercased:
                                // android.permission.CAMERA becomes camera. A name without a dot
                                // gives nameStart 0 and is kept whole; a name ending in a dot is
                                // skipped.
                                int nameStart = permission.lastIndexOf(".") + 1;
                                if (permission.length() > nameStart) {
                                    permissions.add(permission.substring(nameStart).toLowerCase());
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    Logger.getDefault().error(e);
                }
                // An empty list joins to "", so the field is present even with no granted
                // permissions.
                jsonObject.put(nativeUtils.getKeyValue("k"), TextUtils.join(",", permissions));
                put(nativeUtils.getKeyValue("c"), jsonObject.toString());
            }
        } catch (Throwable e) {
            Logger.getWithTag(TAG).error(e);
        }
    }

    /**
     * Runs getIdentifier on the injected executor and waits at most six seconds; a timeout,
     * interruption or failure inside the identifier call all return "". The wait alone does not
     * cancel the task.
     */
    private String queryWithTimeout() {
        CompletableFuture<String> future = CompletableFuture.supplyAsync(this::getIdentifier, executor);
        try {
            return future.get(6L, TimeUnit.SECONDS);
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Falls back to "Unknown" when the application info lookup fails. The label is cast to String;
     * if that cast throws, the caller's catch substitutes "".
     */
    private String getAppLabel(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (Throwable unused) {
        }
        Object applicationLabel = applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "Unknown";
        return (String) applicationLabel;
    }

    /**
     * Returns the comma-joined SHA-1 hex of each signer certificate, or "" on any failure.
     */
    private String getSignatureHashes(Context context) {
        ArrayList<String> hashes = new ArrayList<>();
        try {
            Signature[] signatureArr;
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    // A failure here returns "" without trying the older path.
                    signatureArr = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners();
                } catch (Throwable th) {
                    Logger.getWithTag(TAG).error(th);
                    return "";
                }
            } else {
                signatureArr = null;
            }
            // Older APIs, or a null signer array, fall back to GET_SIGNATURES.
            if (signatureArr == null) {
                signatureArr = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            }
            // Signatures whose digest comes back empty are skipped rather than added as empty
            // entries.
            for (Signature signature : signatureArr) {
                String digestSha1 = digestSha1(signature.toByteArray());
                if (!TextUtils.isEmpty(digestSha1)) {
                    hashes.add(digestSha1);
                }
            }
            return TextUtils.join(",", hashes);
        } catch (Throwable e) {
            Logger.getWithTag(TAG).error(e);
            return "";
        }
    }

    /**
     * True only when the native path check returns -1 for the app's files directory; an unloaded
     * library or any throwable gives false.
     */
    private boolean isFilesDirMissing() {
        try {
            if (nativeUtils.isLoaded()) {
                return nativeUtils.isPathExists(context.getFilesDir().getAbsolutePath()) == -1;
            }
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Called through queryWithTimeout, so it runs on the executor rather than the calling thread.
     */
    private String getIdentifier() {
        return CommonUtils.generateDeviceId(nativeUtils, cipher);
    }

    /**
     * Checks run in order and the first match wins, so gbox takes precedence over chaos and vcapp;
     * no match, an unloaded library or an error all give "".
     */
    private String detectVirtualEnv() {
        try {
            if (nativeUtils.isLoaded()) {
                if (nativeUtils.isGboxDetected()) {
                    return "gbox";
                }
                if (nativeUtils.isChaosDetected()) {
                    return "chaos";
                }
                if (nativeUtils.isVirtualCameraAppDetected()) {
                    return "vcapp";
                }
            }
        } catch (Throwable e) {
            return "";
        }
        return "";
    }

    // probes the installer lookup with a package name that cannot exist
    boolean isInstallerQueryable(Context context) {
        // The current time as a string is passed as the package name; true means the lookup
        // returned without throwing, false means it threw an Exception.
        PackageManager packageManager = context.getPackageManager();
        boolean queryable = false;
        try {
            packageManager.getInstallerPackageName(String.valueOf(System.currentTimeMillis()));
            queryable = true;
        } catch (Exception ignored) {
        }
        return queryable;
    }

    /**
     * Same lookup as isInstallerQueryable, but it returns the lookup's result; "" remains only
     * when the call throws.
     */
    String getInstallerName(Context context) {

        final PackageManager packageManager = context.getPackageManager();
        String installerName = "";
        try {
            installerName = packageManager.getInstallerPackageName(String.valueOf(System.currentTimeMillis()));
        } catch (Exception ignored) {
        }
        return installerName;
    }

    /**
     * Fills the store and returns its contents; with the native library unloaded this call adds
     * nothing.
     */
    ConcurrentMap<String, String> collect() {
        collectAppInfo(context);
        return getValues();
    }

    /**
     * Walks the app's private file list. A file whose name contains the native-provided marker is
     * read line by line: a line with any listed word returns true with empty text, otherwise it
     * returns false with the lines concatenated without newlines. Any other file name triggers a
     * check of the cloner preferences path instead.
     */
    public Pair<Boolean, String> scanCloneMarker(@NonNull Context context) {

        try {
            for (String file : context.fileList()) {

                if (file.contains(nativeUtils.getKeyValue("l"))) {

                    // openFileInput throws rather than returning null for a missing file; that
                    // throw reaches the outer catch and gives (false, "").
                    FileInputStream inputStream = context.openFileInput(file);
                    if (inputStream == null) {
                        return new Pair<>(false, "");
                    }

                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                    StringBuilder stringBuilder = new StringBuilder();
                    try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                        String receiveString;
                        while ((receiveString = bufferedReader.readLine()) != null) {
                            stringBuilder.append(receiveString);
                            if (receiveString.contains("applisto") || receiveString.contains("begal") || receiveString.contains("appclone") || receiveString.contains("bajingan") || receiveString.contains("bangsat")) {
                                return new Pair<>(true, "");
                            }
                        }
                    } catch (Throwable ignored) {
                        // a failed read still reports what was read so far
                    }

                    // Returned after the first marker file is read, so later files are never
                    // examined.
                    return new Pair<>(false, stringBuilder.toString());
                } else {
                    // Checked for each non-marker file name, so the same path may be probed
                    // repeatedly until one read finishes.
                    final String cloneAppPath = context.getApplicationInfo().dataDir + "/shared_prefs/com.applisto.appcloner.classes.xml";
                    File cloneDataFile = new File(cloneAppPath);

                    if (cloneDataFile.exists()) {

                        FileInputStream fis = new FileInputStream(cloneDataFile);
                        InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
                        StringBuilder text = new StringBuilder();

                        try (BufferedReader reader = new BufferedReader(isr)) {
                            String line = reader.readLine();
                            while (line != null) {
                                text.append(line);
                                if (line.contains("applisto")) {
                                    return new Pair<>(true, "");
                                }
                                line = reader.readLine();
                            }
                            // End of file returns here, which ends the scan even if a later file
                            // carries the marker.
                            return new Pair<>(false, text.toString());
                        } catch (Throwable ignored) {
                            // a failed read moves on to the next file
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // Reached when there are no files, none matched and the cloner file is absent, or an error
        // escaped the loop.
        return new Pair<>(false, "");
    }

}
