/*
 * Stand-in for the maker's in-app purchase library (com.zenvavo.inapppurchasemanager), which no
 * registry serves and which is not to be had. A billing stand-in: see InAppPurchaseManager.
 */
package com.zenvavo.inapppurchasemanager.data;

import com.zenvavo.inapppurchasemanager.Const.PurchaseType;

import java.io.Serializable;

/** A product id (the store's SKU) and how it is sold. */
public class Product implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final PurchaseType purchaseType;

    public Product(String name, PurchaseType purchaseType) {
        this.name = name;
        this.purchaseType = purchaseType;
    }

    public String getName() {
        return name;
    }

    public PurchaseType getPurchaseType() {
        return purchaseType;
    }
}
