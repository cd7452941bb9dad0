/*
 * Adapts LicenseCheckCallback to the licensing library's Policy interface, so it can be passed
 * wherever a Policy is expected. The constructor only forwards its two arguments to the
 * superclass, which holds all the behaviour.
 */
package com.zenvavo.laurene.external;

import android.content.Context;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.Policy;
import com.zenvavo.laurene4020.LicenseCheckCallback;

/**
 * The policy the current version's licence checker is built with: the older version's policy
 * (the server's last answer kept obfuscated on the device) under the newer library's type.
 */
public class LicensePolicy extends LicenseCheckCallback implements Policy {
    public LicensePolicy(Context context, AESObfuscator obfuscator) {
        super(context, obfuscator);
    }
}
