package com.calveria.android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the neighbours in the device's ARP table as "ip@mac" entries. Android 10 and later deny
 * the read, which throws.
 */
public class ArpDataCollector {
    private final Context context;

    public ArpDataCollector(Context context) {
        this.context = context;
    }

    public List<String> collect() throws IOException {
        List<String> entries = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            // The first line is the header: IP address, HW type, Flags, HW address, Mask, Device.
            String line = reader.readLine();
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length >= 4 && !"00:00:00:00:00:00".equals(fields[3])) {
                    entries.add(fields[0] + "@" + fields[3]);
                }
            }
        }
        return entries;
    }
}
