/*
 * Gathers connectivity facts into the key-value store inherited from StringStore: paired Bluetooth
 * devices, ARP data for one site, and the config fetch status. Keys come from
 * nativeUtils.getKeyValue, so collectConnectivity writes nothing unless the native library reports
 * loaded. Either way it returns whatever the store holds.
 */
package com.calveria.android.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.calveria.android.ArpDataCollector;
import com.calveria.android.common.CommonUtils;
import com.calveria.android.internal.NativeUtils;
import com.calveria.android.request.ConfigFetcher;

import java.util.concurrent.ConcurrentMap;

public class ConnectivityCollector extends StringStore {

    final Context context;
    final String siteId;
    private final NativeUtils nativeUtils;

    public ConnectivityCollector(Context context, String siteId, NativeUtils nativeUtils) {
        this.context = context;
        this.siteId = siteId;
        this.nativeUtils = nativeUtils;
    }

    /**
     * Any exception from the ARP collector, including one from its constructor, becomes the
     * literal "error" instead of propagating.
     */
    private String getArpData(Context context) {
        String arpData;
        try {
            arpData = String.valueOf(new ArpDataCollector(context).collect());
        } catch (Exception e) {
            arpData = "error";
        }
        return arpData;
    }

    /**
     * Returns "error" when the permission check throws, the adapter is absent or a Bluetooth call
     * throws, and "disabled" when permission is missing or the adapter is off. A null bonded set
     * gives "". Otherwise it returns address@name pairs joined by commas, so two bonded devices
     * give "A@x,B@y".
     */
    @SuppressLint({"MissingPermission"})
    private String getBluetoothInfo() {
        StringBuilder sb = new StringBuilder();
        boolean isPermissionGranted;
        try {
            isPermissionGranted = CommonUtils.hasPermission(context, "android.permission.BLUETOOTH");
        } catch (Exception e) {
            return "error";
        }
        if (isPermissionGranted) {
            try {
                BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                if (defaultAdapter == null) {
                    return "error";
                }
                if (!defaultAdapter.isEnabled()) {
                    return "disabled";
                }
                if (defaultAdapter.getBondedDevices() == null) {
                    return "";
                }
                for (BluetoothDevice bluetoothDevice : defaultAdapter.getBondedDevices()) {
                    sb.append(bluetoothDevice.getAddress());
                    sb.append("@");
                    sb.append(bluetoothDevice.getName());
                    sb.append(",");
                }
                // Drops the trailing comma left by the loop; skipped when the bonded set was
                // empty, so that case also returns "".
                if (sb.length() > 0) {
                    sb.setLength(sb.length() - 1);
                }
                return sb.toString();
            } catch (Exception e) {
                return "error";
            }
        }
        return "disabled";
    }

    /**
     * The boolean argument is not read by this method.
     */
    public ConcurrentMap<String, String> collectConnectivity(boolean z) {
        if (nativeUtils.isLoaded()) {
            put(nativeUtils.getKeyValue("n"), getBluetoothInfo());
            // ARP data is only gathered for one specific site
            if (this.siteId != null && this.siteId.equalsIgnoreCase("SITE_ID_PLACEHOLDER")) {
                put(nativeUtils.getKeyValue("o"), getArpData(context));
            }
            // ConfigFetcher.configStatus is a static field read at call time, so it reflects the
            // fetch state when this runs.
            put(nativeUtils.getKeyValue("p"), ConfigFetcher.configStatus);
        }
        return getValues();
    }
}
