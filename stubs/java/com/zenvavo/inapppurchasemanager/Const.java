/*
 * Stand-in for the maker's in-app purchase library (com.zenvavo.inapppurchasemanager), which no
 * registry serves and which is not to be had. A billing stand-in: see InAppPurchaseManager.
 */
package com.zenvavo.inapppurchasemanager;

import com.android.billingclient.api.BillingClient;

public final class Const {

    private Const() {
    }

    /** How a product is sold; apiName is the billing client's SKU type. */
    public enum PurchaseType {
        OneTime(BillingClient.SkuType.INAPP),
        Subscription(BillingClient.SkuType.SUBS);

        public final String apiName;

        PurchaseType(String apiName) {
            this.apiName = apiName;
        }
    }

    /** Whether a country's billing address asks for a postcode. */
    public enum PostcodeType {
        Optional
    }
}
