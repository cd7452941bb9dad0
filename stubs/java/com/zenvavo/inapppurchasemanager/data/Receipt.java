/*
 * Stand-in for the maker's in-app purchase library (com.zenvavo.inapppurchasemanager), which no
 * registry serves and which is not to be had. A billing stand-in: see InAppPurchaseManager.
 */
package com.zenvavo.inapppurchasemanager.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The user's purchases as last validated: the products bought, the subscription's expiration
 * (the epoch when the user never subscribed) and whether the subscription renews itself.
 */
public class Receipt implements Serializable {

    private static final long serialVersionUID = 1L;

    final List<Purchase> purchases;
    final Date expirationDate;
    final boolean autoRenew;

    public Receipt(List<Purchase> purchases, Date expirationDate, boolean autoRenew) {
        this.purchases = new ArrayList<>(purchases);
        this.expirationDate = new Date(expirationDate.getTime());
        this.autoRenew = autoRenew;
    }

    /** True once the user has held a subscription, whether or not it has run out. */
    public boolean hasSubscribed() {
        return expirationDate.getTime() > 0;
    }

    @NonNull
    public Date getExpirationDate() {
        return new Date(expirationDate.getTime());
    }

    public boolean isAutoRenew() {
        return autoRenew;
    }

    @NonNull
    public List<Purchase> getPurchases() {
        return Collections.unmodifiableList(purchases);
    }

    /** The purchase of the product named productName; null when it was not bought. */
    @Nullable
    public Purchase getPurchase(String productName) {
        for (Purchase purchase : purchases) {
            if (purchase.getProduct().getName().equals(productName)) {
                return purchase;
            }
        }
        return null;
    }
}
