/*
 * Reads system, secure and global settings plus a few service states (keyguard, NFC, ringer,
 * sensors, input methods) and reports each as a string. collectSettings calls each private getter
 * and puts the results into one JSON object under names obtained from keys. It then stores that
 * JSON text as a single entry of the inherited StringStore. On API 17 and above, several settings
 * come from the global table; earlier versions read them from the system or secure table. Nothing
 * is collected unless keys reports it is loaded, and getLastAirplaneModeOn also writes to the
 * app's default shared preferences.
 */
package com.calveria.android.device;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.nfc.NfcAdapter;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.preference.PreferenceManager;

import com.calveria.android.common.CommonUtils;
import com.calveria.android.internal.NativeUtils;

import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONObject;

public class SystemSettingsInfo extends StringStore {

    /* Instance Data: */
    private final Context context;
    /**
     * Supplies every JSON field name and the store key used by collectSettings.
     */
    private final NativeUtils keys;

    /* Constructor(s): */
    public SystemSettingsInfo(final Context context, final NativeUtils keys) {
        this.context = context;
        this.keys = keys;
    }

    /**
     * Get Last Airplane Mode On
     *
     * @return lastAirplaneModeOn
     */
    private String getLastAirplaneModeOn() {
        // Preference name under which the last time airplane mode was seen on persists between
        // calls.
        final String lastAirplaneModeOn = "last_airplane_mode_on";
        String returnString = "-1";
        int airplaneModeOn = 0;

        // API 17 moved airplane_mode_on to the global table; older releases keep it in the system
        // table.
        if (CommonUtils.isSdkAtLeast(17)) {
            airplaneModeOn = CommonUtils.getGlobalInt(context, "airplane_mode_on");
        } else {
            // pre JB_MR1 versions use this API.
            airplaneModeOn = CommonUtils.getSystemInt(context, "airplane_mode_on");
        }

        // When airplane mode is on now, the current time is saved and returned. Otherwise the last
        // saved time is returned, or "-1" if airplane mode was never seen on. If it was on at time
        // T and later turned off, calls return T until a call finds it on again.
        if (airplaneModeOn == 1) {
            final String currentTimeStamp = String.valueOf(System.currentTimeMillis());
            //Set the current timestamp into the shared
            //preferences:
            try {
                // apply writes asynchronously, and a failure is ignored, so the current timestamp
                // is still returned.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString(lastAirplaneModeOn,
                        currentTimeStamp).apply();
            } catch (final Exception exception) {
                //Unable to set the last AirplaneMode
                //information in shared preferences:
            }
            returnString = currentTimeStamp;
        } else {
            //Get the last airplane mode on time so far:
            returnString = PreferenceManager.getDefaultSharedPreferences(context).getString(lastAirplaneModeOn,
                    "-1");
        }
        return returnString;
    }

    /**
     * Get Keyguard status.
     *
     * @return isKeyguardSecure
     */
    private String isKeyguardSecure() {
        final KeyguardManager keyguardManager = (KeyguardManager)
                context.getSystemService(Context.KEYGUARD_SERVICE);
        final boolean isKeyguardSecure = keyguardManager.isKeyguardSecure();
        // "1" when unlocking needs a PIN, pattern, password or SIM lock, otherwise "0".
        return String.valueOf(isKeyguardSecure ? 1 : 0);
    }

    /**
     * Get nfcState
     *
     * @return nfcState
     */
    private String getNfcState() {
        try {
            final NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this.context);
            // "-1" means no NFC hardware, "0" off, "1" on, and "error" when the lookup throws.
            if (nfc == null) {
                return "-1";
            } else if (!nfc.isEnabled()) {
                return "0";
            } else {
                return "1";
            }
        } catch (final Exception ex) {
            return "error";
        }
    }

    /**
     * getInstallNonMarketApps
     *
     * @return InstallNonMarketApps
     */
    @SuppressLint("NewApi")
    private String getInstallNonMarketApps() {
        int installNonMarketApps = 0;
        // Read from the secure table on API 17+, otherwise from the system table.
        if (CommonUtils.isSdkAtLeast(17)) {
            installNonMarketApps = CommonUtils.getSecureInt(context, "install_non_market_apps");
        } else {
            installNonMarketApps = CommonUtils.getSystemInt(context, "install_non_market_apps");
        }
        return String.valueOf(installNonMarketApps);
    }

    /**
     * getStayOnWhilePluggedIn
     *
     * @return StayOnWhilePluggedIn
     */
    @SuppressLint("NewApi")
    private String getStayOnWhilePluggedIn() {
        int stayOnWhilePluggedIn = 0;
        // Global table on API 17+, system table on older releases.
        if (CommonUtils.isSdkAtLeast(17)) {
            stayOnWhilePluggedIn = CommonUtils.getGlobalInt(context, "stay_on_while_plugged_in");
        } else {
            stayOnWhilePluggedIn = CommonUtils.getSystemInt(context, "stay_on_while_plugged_in");
        }
        return String.valueOf(stayOnWhilePluggedIn);
    }


    private String getRingerMode() {
        AudioManager manager = (AudioManager) context.
                getSystemService(Context.AUDIO_SERVICE);
        final int ringerMode = manager.getRingerMode();
        String ringerModeString = "";
        // Any unrecognised ringer mode is reported as "NORMAL", the same as the normal mode.
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_NORMAL:
                ringerModeString = "NORMAL";
                break;
            case AudioManager.RINGER_MODE_SILENT:
                ringerModeString = "SILENT";
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                ringerModeString = "VIBRATE";
                break;
            default:
                ringerModeString = "NORMAL";
        }
        return ringerModeString;
    }

    /**
     * Get screen brightness
     *
     * @return ScreenBrightness
     */
    private String getScreenBrightness() {
        // Returned as the raw string, unlike the int-valued getters that wrap their result with
        // String.valueOf.
        String screenBrightness = CommonUtils.
                getSystemString(context, "screen_brightness");
        return screenBrightness;
    }

    /**
     * Get screen brightness mode
     *
     * @return ScreenBrightnessMode
     */
    private String getScreenBrightnessMode() {
        String screenBrightnessMode = CommonUtils.
                getSystemString(context, "screen_brightness_mode");
        return screenBrightnessMode;
    }

    /**
     * Get Screen Off Timeout
     *
     * @return ScreenOffTimeout
     */
    private String getScreenOffTimeout() {
        // The setting is an int in milliseconds, read from the system table.
        int screenOffTimeout = CommonUtils.
                getSystemInt(context, "screen_off_timeout");
        return String.valueOf(screenOffTimeout);
    }

    /**
     * Get settings classname
     *
     * @return SettingsClassName
     */
    private String getSettingsClassName() {
        String settingsClassName = CommonUtils.
                getSecureString(context, "settings_classname");
        return settingsClassName;
    }

    /**
     * Get show password
     *
     * @return ShowPassword
     */
    private String getShowPassword() {
        int showPassword = CommonUtils.
                getSystemInt(context, "show_password");
        return String.valueOf(showPassword);
    }

    /**
     * Get Sound effects enabled
     *
     * @return SoundEffectsEnabled
     */
    private String getSoundEffectsEnabled() {
        int soundEffectsEnabled = CommonUtils.
                getSystemInt(context, "sound_effects_enabled");
        return String.valueOf(soundEffectsEnabled);
    }

    /**
     * Get Sensor names
     *
     * @return SensorNames
     */
    private String getSensorNames() {
        SensorManager sensorManager = (SensorManager) context.
                getSystemService(Context.SENSOR_SERVICE);
        StringBuilder sensorNamesBuffer = new StringBuilder();
        // TYPE_ALL lists every sensor. Null entries are skipped and names are joined with ", " and
        // no leading separator, e.g. "A, B".
        final List<Sensor> sensorsList = sensorManager.getSensorList(Sensor.TYPE_ALL);
        if (sensorsList != null) {
            for (Sensor s : sensorsList) {
                if (s == null) {
                    continue;
                }
                if (sensorNamesBuffer.length() == 0) {
                    sensorNamesBuffer.append(s.getName());
                } else {
                    sensorNamesBuffer.append(", ");
                    sensorNamesBuffer.append(s.getName());
                }

            }
        }
        return sensorNamesBuffer.toString();
    }

    /**
     * Get ADB Enabled setting
     *
     * @return ADBEnabled
     */
    @SuppressLint("NewApi")
    private String getAdbEnabled() {
        String adbEnabled = "";
        // Kept as the raw string; the table depends on the API level as in the other global
        // settings.
        if (CommonUtils.isSdkAtLeast(17)) {
            adbEnabled = CommonUtils.getGlobalString(context, "adb_enabled");
        } else {
            adbEnabled = CommonUtils.getSystemString(context, "adb_enabled");
        }
        return adbEnabled;
    }

    /**
     * Get accelerometer_rotation enabled
     *
     * @return accelerometerRotation
     */
    private String getAccelerometerRotation() {
        int accelerometerRotation = CommonUtils.
                getSystemInt(context, "accelerometer_rotation");
        return String.valueOf(accelerometerRotation);
    }

    /**
     * Get AutoCaps enabled
     *
     * @return AutoCaps
     */
    private String getAutoCaps() {
        int autoCaps = CommonUtils.
                getSystemInt(context, "auto_caps");
        return String.valueOf(autoCaps);
    }

    /**
     * Get AutoPunctuate enabled
     *
     * @return AutoPunctuate
     */
    private String getAutoPunctuate() {
        int autoPunctuate = CommonUtils.
                getSystemInt(context, "auto_punctuate");
        return String.valueOf(autoPunctuate);
    }

    /**
     * Get auto replace enabled
     *
     * @return AutoReplace
     */
    private String getAutoReplace() {
        int autoReplace = CommonUtils.
                getSystemInt(context, "auto_replace");
        return String.valueOf(autoReplace);
    }

    /**
     * Get auto time enabled
     *
     * @return AutoTime
     */
    @SuppressLint("NewApi")
    private String getAutoTime() {
        int autoTime = 0;
        // Global table on API 17+, system table earlier; auto_time_zone and bluetooth_on follow
        // the same split.
        if (CommonUtils.isSdkAtLeast(17)) {
            autoTime = CommonUtils.getGlobalInt(context, "auto_time");
        } else {
            autoTime = CommonUtils.getSystemInt(context, "auto_time");
        }

        return String.valueOf(autoTime);
    }

    /**
     * Get auto time zone enabled
     *
     * @return AutoTimeZone
     */
    @SuppressLint("NewApi")
    private String getAutoTimeZone() {
        int autoTimeZone = 0;
        if (CommonUtils.isSdkAtLeast(17)) {
            autoTimeZone = CommonUtils.getGlobalInt(context, "auto_time_zone");
        } else {
            autoTimeZone = CommonUtils.getSystemInt(context, "auto_time_zone");
        }
        return String.valueOf(autoTimeZone);
    }

    /**
     * Get bluetooth on enabled
     *
     * @return BluetoothOn
     */
    @SuppressLint("NewApi")
    private String getBluetoothOn() {
        int bluetoothOn = 0;
        if (CommonUtils.isSdkAtLeast(17)) {
            bluetoothOn = CommonUtils.getGlobalInt(context, "bluetooth_on");
        } else {
            bluetoothOn = CommonUtils.getSystemInt(context, "bluetooth_on");
        }
        return String.valueOf(bluetoothOn);
    }

    /**
     * Get DTMF Tone enabled
     *
     * @return DtmfTone
     */
    private String getDtmfTone() {
        int dtmfTone = CommonUtils.
                getSystemInt(context, "dtmf_tone");
        return String.valueOf(dtmfTone);
    }

    /**
     * Get date format
     *
     * @return DateFormat
     */
    private String getDateFormat() {
        String dateFormat = CommonUtils.
                getSystemString(context, "date_format");
        return dateFormat;
    }

    /**
     * Get DefaultInputMethod
     *
     * @return DefaultInputMethod
     */
    private String getDefaultInputMethod() {
        String defaultInputMethod = CommonUtils.
                getSecureString(context, "default_input_method");
        return defaultInputMethod;
    }

    /**
     * Get development settings enabled or not.
     *
     * @return DevelopmentSettingsEnabled
     */
    @SuppressLint("NewApi")
    private String getDevelopmentSettingsEnabled() {
        int devSettingsEnabled = 0;
        // Three tiers: the global table on API 17+, the secure table on API 16, and a fixed 0
        // below that.
        if (CommonUtils.isSdkAtLeast(17)) {
            devSettingsEnabled = CommonUtils.getGlobalInt(context,
                    "development_settings_enabled");
        } else {
            if (CommonUtils.isSdkAtLeast(16)) {
                devSettingsEnabled = CommonUtils.getSecureInt(context,
                        "development_settings_enabled");
            } else {
                devSettingsEnabled = 0;
            }
        }
        return String.valueOf(devSettingsEnabled);
    }

    /**
     * Get Device Provisioned
     *
     * @return Device Provisioned
     */
    @SuppressLint("NewApi")
    private String getDeviceProvisioned() {
        String deviceProvisioned = "";
        if (CommonUtils.isSdkAtLeast(17)) {
            deviceProvisioned = CommonUtils.getGlobalString(context,
                    "device_provisioned");
        } else {
            deviceProvisioned = CommonUtils.getSystemString(context, "device_provisioned");
        }
        return deviceProvisioned;
    }

    /**
     * Get EndButtonBehaviour
     *
     * @return EndButtonBehaviour
     */
    private String getEndButtonBehavior() {
        int endButtonBehavior = CommonUtils.
                getSystemInt(context, "end_button_behavior");
        return String.valueOf(endButtonBehavior);
    }

    /**
     * Is haptic feedback enabled?
     *
     * @return HapticFeedbackEnabled
     */
    private String getHapticFeedbackEnabled() {
        int hapticFeedbackEnabled = CommonUtils.
                getSystemInt(context, "haptic_feedback_enabled");
        return String.valueOf(hapticFeedbackEnabled);
    }

    /**
     * Get input methods enabled
     *
     * @return InputMethodNames
     */
    private String getInputMethodNames() {
        String names = "";
        InputMethodManager manager = (InputMethodManager) context.
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // getInputMethodList returns installed input methods, enabled or not. Each entry
        // contributes its package name, so a package with several input methods repeats.
        List<InputMethodInfo> infoList = manager.getInputMethodList();
        if (infoList == null || infoList.size() <= 0) {
            // No input methods available.
            return names;
        }
        StringBuilder namesBuilder = new StringBuilder();
        for (int i = 0; i < infoList.size(); i++) {
            InputMethodInfo info = infoList.get(i);
            namesBuilder.append(info.getPackageName());
            // The separator goes only between entries, so three methods give "a, b, c".
            if (i + 1 < infoList.size()) {
                namesBuilder.append(", ");
            }
        }
        return namesBuilder.toString();
    }

    /**
     * Retrieve a list of system settings for this device
     * and return them in a Map object.
     *
     * @return ConcurrentMap<String, String>
     */
    ConcurrentMap<String, String> collectSettings() {
        // Every getter's result goes into this one object, which is stored as a single string, so
        // readers must parse the JSON to get individual settings.
        final JSONObject settings = new JSONObject();

        // An exception from a getter without its own catch, such as getSensorNames, propagates out
        // of this method before the final put, and the settings entry is not written.
        if (keys.isLoaded()) {
            CommonUtils.putJson(settings, keys.getKeyValue("bd"), getAdbEnabled());
            CommonUtils.putJson(settings, keys.getKeyValue("be"), getScreenBrightness());
            CommonUtils.putJson(settings, keys.getKeyValue("bf"), getScreenBrightnessMode());
            CommonUtils.putJson(settings, keys.getKeyValue("bg"), getRingerMode());
            CommonUtils.putJson(settings, keys.getKeyValue("bh"), getSensorNames());
            CommonUtils.putJson(settings, keys.getKeyValue("bi"), getInputMethodNames());
            CommonUtils.putJson(settings, keys.getKeyValue("cf"),
                    getDefaultInputMethod());

            CommonUtils.putJson(settings, keys.getKeyValue("bj"),
                    getAccelerometerRotation());

            CommonUtils.putJson(settings, keys.getKeyValue("bk"), getDateFormat());
            CommonUtils.putJson(settings, keys.getKeyValue("bl"),
                    getDeviceProvisioned());

            CommonUtils.putJson(settings, keys.getKeyValue("bm"),
                    getDevelopmentSettingsEnabled());

            CommonUtils.putJson(settings, keys.getKeyValue("bn"), getDtmfTone());
            CommonUtils.putJson(settings, keys.getKeyValue("bo"),
                    getLastAirplaneModeOn());
            CommonUtils.putJson(settings, keys.getKeyValue("bp"), getAutoTime());
            CommonUtils.putJson(settings, keys.getKeyValue("bq"), getAutoTimeZone());
            CommonUtils.putJson(settings, keys.getKeyValue("br"), getBluetoothOn());
            CommonUtils.putJson(settings, keys.getKeyValue("bt"),
                    getEndButtonBehavior());

            CommonUtils.putJson(settings, keys.getKeyValue("bu"),
                    getHapticFeedbackEnabled());

            CommonUtils.putJson(settings, keys.getKeyValue("bv"),
                    getInstallNonMarketApps());

            CommonUtils.putJson(settings, keys.getKeyValue("bw"),
                    isKeyguardSecure());

            CommonUtils.putJson(settings, keys.getKeyValue("bx"),
                    getScreenOffTimeout());
            CommonUtils.putJson(settings, keys.getKeyValue("by"),
                    getSettingsClassName());

            CommonUtils.putJson(settings, keys.getKeyValue("bz"),
                    getSoundEffectsEnabled());
            CommonUtils.putJson(settings, keys.getKeyValue("ca"),
                    getStayOnWhilePluggedIn());
            CommonUtils.putJson(settings, keys.getKeyValue("cb"), getAutoCaps());
            CommonUtils.putJson(settings, keys.getKeyValue("cc"), getAutoPunctuate());
            CommonUtils.putJson(settings, keys.getKeyValue("cd"), getAutoReplace());
            CommonUtils.putJson(settings, keys.getKeyValue("ce"), getShowPassword());
            CommonUtils.putJson(settings, keys.getKeyValue("bs"), getNfcState());
            // The whole settings object becomes one string entry and replaces any earlier value
            // under that key.
            put(keys.getKeyValue("bc"), settings.toString());
        }

        // Returns the live map, unchanged when keys is not loaded.
        return getValues();
    }
}
