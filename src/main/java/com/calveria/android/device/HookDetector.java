/*
 * Builds a JSON report of hook and virtual-environment checks and stores it as a string in the
 * inherited StringStore under a key from nativeUtils. collectReport calls buildReport only when
 * the native library is loaded. buildReport copies six checks from nativeUtils into a
 * DetectionResult, then writes them along with a logcat scan result and the module names that scan
 * found. matchedModules is shared state: the scan fills it and the next put reads it, so those two
 * puts must keep their order.
 */
package com.calveria.android.device;

import android.os.Build;

import com.calveria.android.PortDetector;
import com.calveria.android.common.DetectionResult;
import com.calveria.android.common.Logger;
import com.calveria.android.internal.NativeUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class HookDetector extends StringStore {
    private final NativeUtils nativeUtils;
    /**
     * Comma-separated module names from the latest logcat scan. It is only meaningful after
     * detectHookFrameworkInLogcat has run.
     */
    private StringBuilder matchedModules = new StringBuilder();

    public HookDetector(NativeUtils nativeUtils) {
        this.nativeUtils = nativeUtils;
    }

    // Scans the logcat dump for Xposed-style module loading messages
    private boolean detectHookFrameworkInLogcat(){
        // Any exception makes the method return false.
        try {
            Process process = Runtime.getRuntime().exec("logcat -d");
            InputStream inputStream = process.getInputStream();
            if (inputStream == null) {
                return false;
            }
            boolean detected = false;
            // Each report lists only the modules of its own dump.
            matchedModules.setLength(0);
            // Captures the token after "Loading module ". For example, the line "Loading module
            // pkg.x from /data/app" adds "pkg.x,".
            Pattern pattern = Pattern.compile("Loading module (\\S+) from");
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            // The timed waitFor exists only from API 26 onward. On those versions the process is
            // killed after 500 ms, and only the output captured by then is read. Older versions
            // read the whole dump first and wait for the process after it, since a dump larger
            // than the pipe's buffer keeps the process from exiting until it is read.
            if (Build.VERSION.SDK_INT >= 26) {
                if (!process.waitFor(500, TimeUnit.MILLISECONDS)) {
                    process.destroyForcibly();
                }
            }
            String line = br.readLine();
            while(line != null) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    matchedModules.append(matcher.group(1)).append(",");
                }
                // Detection rests on the three marker substrings alone, matched case-sensitively.
                // A module-loading line without any of them is recorded in matchedModules but does
                // not set detected.
                if (line.contains("LSPosed") || line.contains("xposed") || line.contains("lsposed")) {

                    detected = true;
                }
                line = br.readLine();
            }
            br.close();
            if (Build.VERSION.SDK_INT < 26) {
                process.waitFor();
            }
            // Drops the trailing comma, so "a,b," becomes "a,b". An empty buffer is left as it is.
            if (matchedModules.length() > 0) {
                matchedModules.setLength(matchedModules.length() - 1);
            }
            return detected;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns "" if the library is not loaded or setup throws. If a put fails, the JSON written up
     * to that point is still returned, without the later keys.
     */
    private String buildReport() {
        if (!this.nativeUtils.isLoaded()) {
            return "";
        } else {
            try {
                DetectionResult report = new DetectionResult();
                report.fridaDetected = this.nativeUtils.isFridaDetected();
                report.sandHookDetected = this.nativeUtils.isSandHookDetected();
                report.substrateFound = this.nativeUtils.isFoundSubstrate();
                report.virtualXposedDetected = this.nativeUtils.isVirtualXposedDetected();
                // The virtual-environment flag is also set when PortDetector found that port open.
                report.virtualAndroidDetected = this.nativeUtils.isVirtualAndroidDetected() || PortDetector.virtualEnvironmentPortOpen;
                report.taichiDetected = this.nativeUtils.isTaichiDetected();
                JSONObject json = new JSONObject();
                try {
                    // isFridaDetected is called a second time and ORed with the first result, so a
                    // positive result from either call sets the value.
                    json.put(nativeUtils.getKeyValue("cl"), report.fridaDetected || nativeUtils.isFridaDetected());
                    json.put(nativeUtils.getKeyValue("cm"), report.substrateFound);
                    json.put(nativeUtils.getKeyValue("cn"), report.sandHookDetected);
                    json.put(nativeUtils.getKeyValue("co"), report.virtualXposedDetected);
                    json.put(nativeUtils.getKeyValue("cp"), report.virtualAndroidDetected);
                    json.put(nativeUtils.getKeyValue("cq"), report.taichiDetected);
                    // This key always gets an empty string.
                    json.put(nativeUtils.getKeyValue("cr"), "");
                    // The scan runs here, before the next put reads matchedModules, because the
                    // two statements execute in this order.
                    json.put(nativeUtils.getKeyValue("ei"), detectHookFrameworkInLogcat());
                    json.put(nativeUtils.getKeyValue("ej"), matchedModules.toString());

                } catch (Exception e) {
                    Logger.getDefault().error(e);
                }

                return json.toString();
            } catch (Exception e) {
                Logger.getDefault().error(e);
                return "";
            }
        }
    }

    /**
     * Always returns the store's map. Failures are logged, and the entry is then left unset or
     * unchanged.
     */
    public ConcurrentMap<String, String> collectReport() {
        try {
            if (this.nativeUtils.isLoaded()) {
                try {
                    this.put(nativeUtils.getKeyValue("ck"), this.buildReport());
                } catch (Exception e) {
                    Logger.getDefault().error(e);
                }
            }
        } catch (Exception e) {
            Logger.getDefault().error(e);
        }
        return this.getValues();
    }

}
