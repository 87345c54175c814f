package com.calveria.android.device;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.calveria.android.internal.NativeUtils;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentMap;

/**
 * The app's collection settings, and the account types the app can see on the device.
 */
class AppConfig extends StringStore {
    private final Context context;
    private final boolean testMode;

    AppConfig(Context context, boolean testMode, NativeUtils nativeUtils) {
        this.context = context;
        this.testMode = testMode;
    }

    /**
     * Location is not collected in test mode.
     */
    boolean isLocationCollectionEnabled() {
        return !testMode;
    }

    /**
     * The distinct account types, sorted and joined with commas, or "error" when the accounts
     * can't be read.
     */
    ConcurrentMap<String, String> collectAccounts() {
        try {
            Set<String> types = new TreeSet<>();
            for (Account account : AccountManager.get(context).getAccounts()) {
                types.add(account.type);
            }
            put("account_types", String.join(",", types));
        } catch (Exception e) {
            put("account_types", "error");
        }
        return getValues();
    }
}
