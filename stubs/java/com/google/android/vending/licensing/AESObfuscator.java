/*
 * Stand-in for the newer licensing library's obfuscator (not served by any registry): the same
 * obfuscator as the older library's, under the newer package.
 */
package com.google.android.vending.licensing;

public class AESObfuscator extends com.android.vending.licensing.AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        super(salt, applicationId, deviceId);
    }
}
