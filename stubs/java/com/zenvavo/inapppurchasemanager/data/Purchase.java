/*
 * Stand-in for the maker's in-app purchase library (com.zenvavo.inapppurchasemanager), which no
 * registry serves and which is not to be had. A billing stand-in: see InAppPurchaseManager.
 */
package com.zenvavo.inapppurchasemanager.data;

import java.io.Serializable;
import java.util.Date;

/** A product bought by this user, with the store's purchase token. */
public class Purchase implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Product product;
    private final String purchaseToken;
    final Date purchaseDate;

    public Purchase(Product product, String purchaseToken, Date purchaseDate) {
        this.product = product;
        this.purchaseToken = purchaseToken;
        this.purchaseDate = new Date(purchaseDate.getTime());
    }

    public Product getProduct() {
        return product;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
