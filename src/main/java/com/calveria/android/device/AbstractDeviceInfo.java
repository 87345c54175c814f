/*
 * Gathers a snapshot of device traits into the inherited StringStore map: locale, fonts, OS
 * release, screen, user agent, time zone, battery, uptime, network and VPN state, debug flags,
 * device admins, roaming and font scale. collectDeviceInfo drives everything. When the NativeUtils
 * object reports it is loaded, collectDeviceInfo asks it for each entry's key and stores one
 * helper's result under that key, so every stored name comes from keys. Most helpers catch their
 * own exceptions and fall back to an empty string, a default or a partial result, so one failing
 * probe does not stop the rest. The Context given at construction is shared by the probes, and the
 * AppConfig is read only for the location flag.
 */
package com.calveria.android.device;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import com.calveria.android.common.CommonUtils;
import com.calveria.android.common.Logger;
import com.calveria.android.internal.NativeUtils;

import java.lang.reflect.Field;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Subclasses inherit both the probes and the map that collectDeviceInfo fills. getRunningTasks,
 * the two accessibility listings and isDataRoaming are reachable outside this class; the other
 * probes are private.
 */
abstract class AbstractDeviceInfo extends StringStore {

    // tag used for logging
    String tag = AbstractDeviceInfo.class.getSimpleName();

    /* Instance Data: */
    final NativeUtils keys;
    /**
     * getScreenInfo checks this for null and returns an empty string; the other probes that use it
     * do not check it.
     */
    protected final Context context;
    /**
     * Read only by isLocationAvailable, as the last of its three gates.
     */
    private final AppConfig config;

    /* Constructor(s): */
    AbstractDeviceInfo(final Context context, final AppConfig config,
                       String fingerprintProfile, final NativeUtils keys) {
        this.context = context;
        this.config = config;
        this.keys = keys;
    }

    /**
     * Get Font Names.
     *
     * @return font names
     */
    private String getFontNames() {
        // Built by concatenation with a comma after every name; the trailing comma is trimmed
        // after the loop.
        String fontNames = "";
        try {
            Typeface font = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            // sSystemFontMap is a private static field of Typeface reached through reflection;
            // because it is static, the instance passed to get is not used to find it. If the
            // field is missing or inaccessible, the error is logged and any names gathered so far
            // are kept.
            Field fontMapField = Typeface.class.getDeclaredField("sSystemFontMap");
            fontMapField.setAccessible(true);
            // Unchecked cast; the map's keys are the font family names that get joined.
            Map<String, Typeface> systemFonts = (Map<String, Typeface>) fontMapField.get(font);
            for (Map.Entry<String, Typeface> entry : systemFonts.entrySet()) {
                fontNames += entry.getKey() + ",";
            }
        } catch (Exception e) {
            Logger.getWithTag(tag).error(e);
        }
        // remove the last comma
        if (fontNames.length() > 0) {
            // The length guard keeps an empty result empty, since substring(0, -1) would throw;
            // with names, "a,b," becomes "a,b".
            fontNames = fontNames.substring(0, fontNames.length() - 1);
        }
        return fontNames;
    }

    /**
     * Get Screen Info.
     *
     * @return screen info
     */
    private String getScreenInfo() {
        try {
            // Returns an empty string instead of throwing when no context was supplied.
            if (context == null) {
                return "";
            }
            WindowManager wm = (WindowManager) CommonUtils.getSystemService(context, Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            // getRealMetrics reports the full display size, including areas covered by system
            // bars.
            display.getRealMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            int densityDpi = dm.densityDpi;
            float densityX = dm.xdpi;
            float densityY = dm.ydpi;

            ScreenMetrics screenMetrics =
                    new ScreenMetrics(width, height, densityDpi, densityX, densityY);

            int orientation = context.getResources().getConfiguration().orientation;
            // Physical size is pixels divided by dots per inch on each axis, and the diagonal
            // comes from Pythagoras. For example, 1080x2340 at 400 dpi on both axes gives 2.7 by
            // 5.85 inches and a diagonal of about 6.44.
            double widthInches = ((double) screenMetrics.getWidthPixels() / screenMetrics.getXdpi());
            double heightInches = ((double) screenMetrics.getHeightPixels() / screenMetrics.getYdpi());
            double screenInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
            // format: width | height | diagonal size | density
            return screenMetrics.getWidthPixels() + "|" + screenMetrics.getHeightPixels() + "|" + screenInches + "|"
                    + screenMetrics.getDensityDpi();
        } catch (Exception e) {
            Logger.getWithTag(tag).error(e);
        }
        return "";
    }

    /**
     * Packs three network facts into one JSON string: whether a VPN was detected, the tunnel-like
     * interface name, and whether location is available. The booleans are stored as the strings
     * "true" or "false". Any failure, including a key lookup, yields an empty string rather than
     * partial JSON.
     */
    private String buildNetworkJson(Context context) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(keys.getKeyValue("T"),
                    String.valueOf(isVpnActive(context)));
            jsonObject.put(keys.getKeyValue("U"), getTunInterfaceName());
            jsonObject.put(keys.getKeyValue("V"),
                    String.valueOf(isLocationAvailable(context)));

            return jsonObject.toString();
        } catch (Exception e) {
            Logger.getWithTag(tag).error(e);
        }
        return "";
    }

    /**
     * Get Uptime.
     *
     * @return uptime
     */
    private String getUptime() {
        try {
            // Joins two key labels with two clocks. elapsedRealtime counts since boot including
            // deep sleep, while uptimeMillis excludes sleep, so their difference is roughly the
            // time spent asleep.
            return keys.getKeyValue("W") + SystemClock.elapsedRealtime() +
                    keys.getKeyValue("X") + SystemClock.uptimeMillis();
        } catch (Exception e) {
            Logger.getWithTag(tag).error(e);
        }
        return "";
    }

    /**
     * getBatteryInfo.
     *
     * @param context - context object
     * @return battery info
     */
    private String getBatteryInfo(final Context context) {
        // These field names are fixed literals, not looked up through keys, so the battery JSON
        // uses the same names on every device.
        String healthKey = "health";
        String pluggedKey = "plugged";
        String statusKey = "status";
        String levelKey = "level";
        String presentKey = "present";
        String technologyKey = "technology";
        String temperatureKey = "temperature";
        String voltageKey = "voltage";
        String scaleKey = "scale";
        String percentageKey = "percentage";
        final Map<String, String> map = new HashMap<>();
        try {
            // Registering a null receiver subscribes to nothing; it only returns the last sticky
            // battery broadcast, so nothing needs unregistering. If that intent is null, the next
            // line throws, the error is logged, and "{}" is returned.
            Intent intent =
                    context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // -1 marks an extra that the broadcast did not carry.
            map.put(healthKey, String.valueOf(intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)));
            map.put(pluggedKey, String.valueOf(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)));
            map.put(statusKey, String.valueOf(intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)));
            int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            map.put(levelKey, String.valueOf(batteryLevel));
            map.put(scaleKey, String.valueOf(batteryScale));
            // Level is scaled to a percentage: level 45 of scale 100 gives 45.0, and level 3 of
            // scale 5 gives 60.0.
            map.put(percentageKey, String.valueOf(((float) batteryLevel / (float) batteryScale) * 100.0f));
            // Defaults to true when the extra is absent.
            map.put(presentKey,
                    String.valueOf(intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true)));
            // Holds null when the broadcast has no technology extra.
            map.put(technologyKey, intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
            map.put(temperatureKey,
                    String.valueOf(intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1)));
            int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            // add support for 1000x increase in readings
            if (voltage < 1000) {
                // Readings below 1000 are multiplied by 1000, so 4 becomes 4000 while 3800 stays
                // 3800.
                voltage = voltage * 1000;
            }
            map.put(voltageKey, String.valueOf(voltage));
        } catch (final Exception exception) {
            Logger.getWithTag(tag).error(exception);
        }
        // Also reached after a failure, so the caller gets whatever entries were added before the
        // exception.
        return new JSONObject(map).toString();
    }

    /**
     * Get Time Zone.
     *
     * @return time zone
     */
    private String getTimeZoneOffset() {
        // The calendar carries the JVM's default time zone.
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        TimeZone timeZone = gregorianCalendar.getTimeZone();
        // getRawOffset leaves out daylight saving, so the value is the standard offset whatever
        // the current date.
        int timeZoneOffset = timeZone.getRawOffset();
        // The conversion truncates toward zero: +5:30 (19,800,000 ms) gives "5" and -3:30 gives
        // "-3".
        return String.valueOf(TimeUnit.HOURS.convert(timeZoneOffset, TimeUnit.MILLISECONDS));
    }

    /**
     * getActiveAdmins.
     * @param context - context object
     * @return active admins (device policy packages)
     */
    private String getActiveAdmins(final Context context) {
        try {
            List<String> results = new ArrayList<>();
            DevicePolicyManager devicePolicyManager =
                    (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // getActiveAdmins returns null when no admin is active, hence the check before
            // iterating.
            if (devicePolicyManager.getActiveAdmins() != null) {
                for (ComponentName comp : devicePolicyManager.getActiveAdmins()) {
                    String packageName = comp.getPackageName();
                    // Dots become underscores, so com.example.mdm is reported as com_example_mdm.
                    results.add(packageName.replace(".", "_"));
                }
            }
            if (!results.isEmpty()) {
                // convert the list into a comma separated string.
                return TextUtils.join(",", results);
            }
        } catch (final Exception ex) {
            // Logged through the default logger rather than the tagged one; the method then falls
            // back to an empty string.
            Logger.getDefault().error(ex);
        }
        // Also the result when no admin is active.
        return "";
    }

    /**
     * Get User Agent.
     *
     * @return user agent
     */
    private String getUserAgent() {
        // May be null when the property is unset; put stores null as an empty string.
        return System.getProperty("http.agent");
    }

    /**
     * Get font scale.
     *
     * @param context - context object
     * @return font scale
     */
    private String getFontScale(final Context context) {
        try {
            // fontScale is the user's text-size multiplier, and 1.0, the default, is also what a
            // failure returns.
            return String.valueOf(context.getResources().getConfiguration().fontScale);
        } catch (final Exception ex) {
            return "1.0";
        }
    }

    /**
     * Get tun interface name.
     *
     * @return tun interface name
     */
    private String getTunInterfaceName() {
        // Returns the name of the first up interface whose name contains "tun", "ppp" or "pptp"
        // anywhere in it, or an empty string when no interface does.
        try {
            // Updated only for interfaces that are up, so a down interface is tested against the
            // most recent up interface's name.
            String tunInterfaceName = "";
            // If enumerating the interfaces throws, the catch returns "tun0" instead of the empty
            // string.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                if (networkInterface.isUp()) {
                    tunInterfaceName = networkInterface.getName();
                }
                // Substring match, so names such as tun0, ppp1 or pptp0 all qualify.
                if (tunInterfaceName.contains("tun") || tunInterfaceName.contains("ppp")
                        || tunInterfaceName.contains("pptp")) {
                    return tunInterfaceName;
                }
            }
        } catch (final Exception exception) {
            // return default value
            return "tun0";
        }
        // Reached when the enumeration ends without a match.
        return "";
    }

    /**
     * isDebuggerAttached.
     * @return true if the debugger has been attached, false otherwise.
     */
    private boolean isDebuggerAttached() {
        try {
            // True only while a debugger is connected to this process at the moment of the call.
            return Debug.isDebuggerConnected();
        } catch (final Exception exception) {
            return false;
        }
    }

    /**
     * isDebuggable.
     * @param context - context object
     * @return true if app is running in debug mode false if release
     */
    private boolean isDebuggable(final Context context) {
        try {
            // FLAG_DEBUGGABLE reflects the manifest's android:debuggable setting, which debug
            // builds turn on.
            return ((context.getApplicationContext()
                    .getApplicationInfo().flags
                    & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        } catch (final Exception ex) {
            return false;
        }
    }

    /**
     * getDebugInfo.
     *
     * @param context - context object
     * @return debuggable status
     */
    private String getDebugInfo(final Context context) {
        final boolean debuggable = isDebuggable(context);
        final boolean debuggerConnected = isDebuggerAttached();
        // Hand-built JSON such as { "debuggable": true, "debugger_connected": false }; these names
        // are literals, not looked up through keys.
        return "{ \"debuggable\": " + debuggable + ", \"debugger_connected\": "
                + debuggerConnected + " }";
    }

    /**
     * Check whether a location permission is granted, location services
     * are enabled and the configuration allows location.
     */
    @SuppressLint("MissingPermission")
    private boolean isLocationAvailable(final Context context) {
        // Either fine or coarse permission passes the first gate. The gates run in order, so the
        // config flag is read only when both the permission and location services allow it.
        if (!(CommonUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || CommonUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION))) {
            return false;
        }
        if (!CommonUtils.isLocationServiceEnabled(context)) {
            return false;
        }
        return config.isLocationCollectionEnabled();
    }

    /**
     * Check if the VPN is active.
     *
     * @param context - Application context object
     * @return isVpnActive boolean
     */
    private boolean isVpnActive(final Context context) {
        // Two independent signals are tracked and ORed at the end; either one alone makes the
        // result true.
        boolean result = false;
        boolean isTransportVpn = false;
        boolean vpnInterfaceExists = false;

        try {
            // check based on the active network state and network capabilities
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                    && CommonUtils.isPermissionGranted(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
                // Runs only on API 23+ with ACCESS_NETWORK_STATE granted, because getActiveNetwork
                // exists from API 23.
                ConnectivityManager cm =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network activeNetwork = cm.getActiveNetwork();
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
                // getNetworkCapabilities returns null when there is no active network, which
                // leaves the transport signal false.
                if (capabilities != null) {
                    isTransportVpn = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                }
            }

            // check the tun interface existence
            final List<NetworkInterface> interfaces =
                    Collections.list(NetworkInterface.getNetworkInterfaces());
            // Same name test as getTunInterfaceName, but the loop runs to the end and only records
            // that some name matched.
            String tunInterfaceName = "";
            for (NetworkInterface intf : interfaces) {
                if (intf.isUp()) {
                    tunInterfaceName = intf.getName();
                }
                if (tunInterfaceName.contains("tun") || tunInterfaceName.contains("ppp")
                        || tunInterfaceName.contains("pptp")) {
                    vpnInterfaceExists = true;
                }
            }
        } catch (Exception ex) {
            // An exception in the capability check skips the interface scan; whatever was set
            // before the failure still decides the result.
            Logger.getWithTag(tag).errorWithCause(ex, "checking vpn");
        }

        //result will be true if any of above included condition(transport vpn, vpn interface) satisfy
        if (isTransportVpn || vpnInterfaceExists) {
            result = true;
        }

        return result;
    }

    /**
     * Retrieve a list of Enabled Accessibility services.
     *
     * @param context - Application context object
     * @return List of (non-system) enabled accessibility services
     */
    protected List<String> getEnabledAccessibilityServices(final Context context) {
        // Failures are logged and the list built so far is returned, so callers never get null.
        final List<String> results = new ArrayList<>();
        try {
            // get the accessibility manager.
            final AccessibilityManager manager =
                    (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            // only return a list of enabled services.
            List<AccessibilityServiceInfo> services = manager
                    .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
            // Loop through each of the enabled services:
            for (AccessibilityServiceInfo serviceInfo : services) {
                ServiceInfo info = serviceInfo.getResolveInfo().serviceInfo;
                // Only add services that are user installed (and enabled)
                final boolean systemService = (info.applicationInfo.flags
                        & ApplicationInfo.FLAG_SYSTEM) != 0;
                // Services in apps flagged FLAG_SYSTEM are dropped. A package with several enabled
                // services appears once per service, with dots replaced by underscores.
                if (!systemService) {
                    results.add(info.packageName.replace(".", "_"));
                }
            }
        } catch (final Exception ex) {
            Logger.getDefault().error(ex);
        }
        return results;
    }

    /**
     * Retrieve a list of installed Accessibility services.
     *
     * @param context - Application context object
     * @return List of (non-system) installed accessibility services
     */
    protected List<String> getInstalledAccessibilityServices(final Context context) {
        // Same filtering and naming as getEnabledAccessibilityServices, but over every installed
        // service, whether enabled or not.
        final List<String> results = new ArrayList<>();
        try {
            // get the accessibility manager.
            final AccessibilityManager manager =
                    (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            // return ALL installed accessibility services (including disabled).
            List<AccessibilityServiceInfo> services = manager
                    .getInstalledAccessibilityServiceList();
            // Loop through each of the installed services:
            for (AccessibilityServiceInfo serviceInfo : services) {
                ServiceInfo info = serviceInfo.getResolveInfo().serviceInfo;
                // Only add services that are user installed
                final boolean systemService = (info.applicationInfo.flags
                        & ApplicationInfo.FLAG_SYSTEM) != 0;
                if (!systemService) {
                    results.add(info.packageName.replace(".", "_"));
                }
            }
        } catch (final Exception ex) {
            Logger.getDefault().error(ex);
        }
        return results;
    }

    /**
     * Each entry is the base activity's short component string and the task's running-activity
     * count, joined by ':'; entries are then joined by '|', e.g. "{p/c}:1|{q/d}:2". Returns an
     * empty string when the manager is missing and "error" on any Throwable.
     */
    String getRunningTasks(final Context context) {
        try {
            ArrayList<String> tasks = new ArrayList<>();
            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                List<ActivityManager.RunningTaskInfo> runningTasks =
                        activityManager.getRunningTasks(Integer.MAX_VALUE);
                for (ActivityManager.RunningTaskInfo task : runningTasks) {
                    tasks.add(task.baseActivity.toShortString()
                            + ":" + task.numRunning);
                }
            }
            return TextUtils.join("|", tasks);
        } catch (final Throwable t) {
            return "error";
        }
    }

    /**
     * Fills the store only when keys is loaded; otherwise the map comes back as it was, possibly
     * empty. Each call overwrites earlier values under the same keys. The returned map is the
     * store's own live instance.
     */
    ConcurrentMap<String, String> collectDeviceInfo() {

        if (keys.isLoaded()) {
            // Each entry's key comes from keys by a fixed lookup code, and put turns any null
            // probe result into an empty string.
            put(keys.getKeyValue("C"), Locale.getDefault().getDisplayLanguage());
            put(keys.getKeyValue("D"), getFontNames());
            put(keys.getKeyValue("E"), Build.VERSION.RELEASE);
            put(keys.getKeyValue("F"), getScreenInfo());
            put(keys.getKeyValue("G"), getUserAgent());
            put(keys.getKeyValue("H"), getTimeZoneOffset());
            put(keys.getKeyValue("J"), getBatteryInfo(context));
            put(keys.getKeyValue("K"), getUptime());
            put(keys.getKeyValue("L"), buildNetworkJson(context));
            put(keys.getKeyValue("M"), getDebugInfo(context));
            put(keys.getKeyValue("P"), getActiveAdmins(context));
            put(keys.getKeyValue("R"), String.valueOf(isDataRoaming(context)));
            put(keys.getKeyValue("S"), getFontScale(context));
            // A fixed value written alongside the probe results, not measured from the device.
            put(keys.getKeyValue("Q"), "2");

        }
        return getValues();
    }
    public boolean isDataRoaming(Context context) {
        boolean dataRoamingOn = false;
        try {
            // Reads the global data-roaming setting. Any exception, such as the setting being
            // absent, leaves the default false.
            dataRoamingOn =
                    Settings.Global.getInt(context.getContentResolver(), Settings.Global.DATA_ROAMING) == 1;
        } catch (Exception e) {
        }
        return dataRoamingOn;
    }
    public void release() {
    }
}
