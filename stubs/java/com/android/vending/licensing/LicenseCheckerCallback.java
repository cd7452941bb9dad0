/*
 * Stand-in for the licensing library's callback interface (the library is not served by any
 * registry). a() means the licence is allowed, b() that the check failed with an error, c() that
 * the licence is refused.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
    void a();

    void b();

    void c();
}
