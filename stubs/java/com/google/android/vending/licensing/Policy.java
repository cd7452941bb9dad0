/*
 * Stand-in for the newer licensing library's policy interface (not served by any registry): the
 * same policy as the older library's, under the newer package.
 */
package com.google.android.vending.licensing;

public interface Policy extends com.android.vending.licensing.Policy {
}
