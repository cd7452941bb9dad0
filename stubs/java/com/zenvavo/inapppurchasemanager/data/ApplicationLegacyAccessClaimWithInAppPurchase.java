/*
 * Stand-in for the maker's in-app purchase library (com.zenvavo.inapppurchasemanager), which no
 * registry serves and which is not to be had. A billing stand-in: see InAppPurchaseManager.
 */
package com.zenvavo.inapppurchasemanager.data;

/** A claim backed by the older version's in-app purchase (product id and purchase token). */
public class ApplicationLegacyAccessClaimWithInAppPurchase extends ApplicationLegacyAccessClaim {

    private static final long serialVersionUID = 1L;

    private final String productId;
    private final String purchaseToken;

    public ApplicationLegacyAccessClaimWithInAppPurchase(String productId, String purchaseToken) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
