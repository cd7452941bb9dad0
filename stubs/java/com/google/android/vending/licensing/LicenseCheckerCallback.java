/*
 * Stand-in for the newer licensing library's callback interface (not served by any registry).
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
