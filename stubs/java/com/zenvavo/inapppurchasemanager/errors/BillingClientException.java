/*
 * Stand-in for the maker's in-app purchase library (com.zenvavo.inapppurchasemanager), which no
 * registry serves and which is not to be had. A billing stand-in: see InAppPurchaseManager.
 */
package com.zenvavo.inapppurchasemanager.errors;

/** A billing failure carrying a BillingClient.BillingResponseCode. */
public class BillingClientException extends Exception {

    private final int code;

    public BillingClientException(int code, String message) {
        super(message);
        this.code = code;
    }

    /** The BillingClient.BillingResponseCode of the failure. */
    public int getCode() {
        return code;
    }
}
