/*
 * Builds one text value describing the device's displays and stores it in the inherited
 * StringStore map under a key from nativeUtils. collectDisplays runs buildDisplayString only when
 * the native library is loaded, logs any failure, and returns the store's map either way. Each
 * display becomes its name, an asterisk and an identifier read from hidden DisplayInfo fields on
 * API 28 and up. Entries are joined with ", ", and one extra item may follow, chosen from the
 * PortDetector flags.
 */
package com.calveria.android.device;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;

import com.calveria.android.PortDetector;
import com.calveria.android.common.Logger;
import com.calveria.android.internal.NativeUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.lsposed.hiddenapibypass.HiddenApiBypass;

public class DisplayInfoCollector extends StringStore {
    private final Context context;
    private final NativeUtils nativeUtils;

    DisplayInfoCollector(Context context, NativeUtils nativeUtils) {
        this.context = context;
        this.nativeUtils = nativeUtils;
    }

    /**
     * Returns getValues() even when the library is not loaded or the build throws, so callers then
     * get whatever the store already held.
     */
    ConcurrentMap<String, String> collectDisplays() {
        if (nativeUtils.isLoaded()) {
            try {
                put(nativeUtils.getKeyValue("cg"), buildDisplayString());
            } catch (Exception e) {
                Logger.getDefault().error(e);
            }
        }
        return getValues();
    }

    public String buildDisplayString() {
        // getDisplays() with no category argument returns all currently valid logical displays.
        Display[] displays = ((DisplayManager)this.context.getSystemService(Context.DISPLAY_SERVICE)).getDisplays();
        StringBuilder sb = new StringBuilder();
        StringBuilder uniqueNameValue;
        for(Display display : displays) {
            // Both the identifier and the package are reset for each display, so neither carries
            // over into the next entry.
            uniqueNameValue = new StringBuilder();
            String modifyPackagename = "";
            try {
                // mDisplayInfo is a private field of Display. A missing field or denied access is
                // rethrown as a RuntimeException, which ends the whole build; when the call comes
                // from collectDisplays it is logged there and nothing is stored.
                Field field = display.getClass().getDeclaredField("mDisplayInfo");
                field.setAccessible(true);
                Object displayInfo = field.get(display);
                // Below API 28 the identifier stays empty and each entry reads as the name
                // followed by an asterisk.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Hidden DisplayInfo fields are only reachable through the bypass library
                    List<Field> hiddenFields = HiddenApiBypass.getInstanceFields(displayInfo.getClass());
                    // The field order decides how the two values combine. With uniqueId "v:x,1"
                    // and ownerPackageName "pkg.x", either order gives "v:x:1:pkg.x": package
                    // first is added by the check in the uniqueId branch, and uniqueId first gets
                    // the package appended in the later branch.
                    for (Field hiddenField : hiddenFields) {
                        if (hiddenField.getName().equals("uniqueId")) {
                            Object uniqueId = hiddenField.get(displayInfo);
                            if (uniqueId != null) {
                                // Commas become colons so that no entry holds a comma, since
                                // entries are joined with commas.
                                String modifyUniqueId = String.valueOf(uniqueId).replaceAll(",",":");
                                uniqueNameValue = new StringBuilder(modifyUniqueId);
                                // The package is set here only if ownerPackageName came earlier in
                                // field order, and it is appended only when the id does not
                                // already contain it.
                                if (modifyPackagename.length() > 0 && !modifyUniqueId.contains(modifyPackagename)) {
                                    uniqueNameValue.append(":");
                                    uniqueNameValue.append(modifyPackagename);
                                }
                            }
                        }
                        if (hiddenField.getName().equals("ownerPackageName")) {
                            Object packagename =  hiddenField.get(displayInfo);
                            if (packagename != null) {
                                modifyPackagename = String.valueOf(packagename).replaceAll(",",":");
                                if (uniqueNameValue.length() > 0) {
                                    uniqueNameValue.append(":");
                                    uniqueNameValue.append(modifyPackagename);
                                } else {
                                    uniqueNameValue.append(modifyPackagename);
                                }
                            }
                        }
                    }
                }


            } catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            // The first entry gets no leading separator. For example, displays named "A" and "B"
            // with empty identifiers give "A*, B*".
            if (sb.length() == 0) {
                sb.append(display.getName());
                sb.append("*");
                sb.append(uniqueNameValue);
            }  else {
                sb.append(", ");
                sb.append(display.getName());
                sb.append("*");
                sb.append(uniqueNameValue);
            }

        }
        // At most one port item is appended, checked in the order mirroring, remote control,
        // remote debug. With zero displays the result starts with the separator.
        if (PortDetector.mirroringPortOpen) {
            sb.append(", ");
            sb.append(nativeUtils.getKeyValue("ch"));
        } else if (PortDetector.remoteControlPortOpen) {
            sb.append(", ");
            sb.append(nativeUtils.getKeyValue("ci"));
        } else if (PortDetector.remoteDebugPortOpen) {
            sb.append(", ");
            sb.append(nativeUtils.getKeyValue("cj"));
        }

        return sb.toString();
    }
}
