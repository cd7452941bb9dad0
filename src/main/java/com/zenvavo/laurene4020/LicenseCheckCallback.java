/*
 * Stores each licence answer the checker hands to processServerResponse, and later grants access
 * from that stored value, so the last answer survives restarts until a new one replaces it.
 */
package com.zenvavo.laurene4020;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.Policy;

/**
 * The policy the licence checker is built with: it keeps the server's last answer on the device,
 * obfuscated, and allows access only while that answer is "licensed".
 */
public class LicenseCheckCallback implements Policy {
    private static final String KEY = "lastLicenseResponse";

    private final SharedPreferences preferences;
    private final AESObfuscator obfuscator;

    public LicenseCheckCallback(Context context, AESObfuscator obfuscator) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.obfuscator = obfuscator;
    }

    @Override
    public void processServerResponse(int response) {
        preferences.edit().putString(KEY, obfuscator.obfuscate(String.valueOf(response), KEY)).commit();
    }

    @Override
    public boolean allowAccess() {
        String stored = preferences.getString(KEY, null);
        // Before any answer is stored the preference is absent and access is refused; LICENSED is
        // compared as its decimal text, the same form processServerResponse stores.
        return stored != null && String.valueOf(LICENSED).equals(obfuscator.unobfuscate(stored, KEY));
    }
}
