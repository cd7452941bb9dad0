/*
 * Stand-in for the maker's in-app purchase library (com.zenvavo.inapppurchasemanager), which no
 * registry serves and which is not to be had. A billing stand-in: see InAppPurchaseManager.
 */
package com.zenvavo.inapppurchasemanager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvavo.inapppurchasemanager.Const.PurchaseType;
import com.zenvavo.inapppurchasemanager.data.Product;
import com.zenvavo.inapppurchasemanager.data.Purchase;
import com.zenvavo.inapppurchasemanager.data.Receipt;
import com.zenvavo.inapppurchasemanager.data.Settings;

import java.util.Collections;
import java.util.Date;
import java.util.UUID;

/**
 * Questions about what the user has paid for, answered from the stand-in's bookkeeping
 * (data.Settings). With nothing recorded the answer is: unpaid.
 */
public final class InAppPurchaseHelper {

    private InAppPurchaseHelper() {
    }

    /**
     * True while a subscription runs, for a legacy user (legacy install or the older version's
     * in-app purchase) and for a device holding legacy access.
     */
    public static boolean hasApplicationAccess(@NonNull Context context) {
        return isSubscriptionActive(context)
                || isLegacyUser(context)
                || hasApplicationLegacyAccess(context);
    }

    /**
     * True when an auto-renewing subscription has run out less than gracePeriodSeconds ago: its
     * renewal may simply not have been confirmed yet.
     */
    public static boolean isInGracePeriod(@NonNull Context context, long gracePeriodSeconds) {
        if (!hasSubscribed(context) || !isAutoRenew(context)) {
            return false;
        }
        long expiration = getExpirationDate(context).getTime();
        long now = System.currentTimeMillis();
        return (now >= expiration) && (now < expiration + gracePeriodSeconds * 1000L);
    }

    /** The subscription's expiration; new Date(0) when the user never subscribed. */
    @NonNull
    public static Date getExpirationDate(@NonNull Context context) {
        Receipt receipt = Settings.getInstance().getReceipt(context);
        return (receipt != null) ? receipt.getExpirationDate() : new Date(0);
    }

    /** True once the user has held a subscription, running or not. */
    public static boolean hasSubscribed(@NonNull Context context) {
        Receipt receipt = Settings.getInstance().getReceipt(context);
        return (receipt != null) && receipt.hasSubscribed();
    }

    public static boolean isAutoRenew(@NonNull Context context) {
        Receipt receipt = Settings.getInstance().getReceipt(context);
        return (receipt != null) && receipt.hasSubscribed() && receipt.isAutoRenew();
    }

    /** A user of the older, paid version: a legacy install or the older version's purchase. */
    public static boolean isLegacyUser(@NonNull Context context) {
        return isLegacyInstall(context) || hasLegacyInAppPurchase(context);
    }

    public static boolean isLegacyInstall(@NonNull Context context) {
        return Settings.getInstance().isLegacyInstall(context);
    }

    public static boolean hasLegacyInAppPurchase(@NonNull Context context) {
        return getLegacyInAppPurchase(context) != null;
    }

    /** The older version's in-app purchase; null when there is none. */
    @Nullable
    public static Purchase getLegacyInAppPurchase(@NonNull Context context) {
        return Settings.getInstance().getLegacyInAppPurchase(context);
    }

    public static boolean hasApplicationLegacyAccess(@NonNull Context context) {
        return Settings.getInstance().hasApplicationLegacyAccess(context);
    }

    private static boolean isSubscriptionActive(@NonNull Context context) {
        return hasSubscribed(context) && (System.currentTimeMillis() < getExpirationDate(context).getTime());
    }

    // region Test-only entry points

    /**
     * ONLY TESTS CALL THIS; nothing in the app may. The billing stand-in takes no payment, so this
     * is the one way to make it answer "subscribed": it records in the stored receipt a
     * subscription that expires at expiration and does (or does not) renew itself. The receipt's
     * purchases are kept. An expiration in the future gives application access; one in the past
     * leaves hasSubscribed true without access (and, with autoRenew, a grace period).
     */
    public static void setSubscriptionForTesting(@NonNull Context context, @NonNull Date expiration, boolean autoRenew) {
        Settings settings = Settings.getInstance();
        Receipt receipt = settings.getReceipt(context);
        settings.setReceipt(context, new Receipt(
                (receipt != null) ? receipt.getPurchases() : Collections.emptyList(),
                expiration,
                autoRenew));
    }

    /**
     * ONLY TESTS CALL THIS; nothing in the app may. Records the older version's in-app purchase of
     * productId (with a fresh purchase token), which makes the user a legacy user; null removes it.
     */
    public static void setLegacyInAppPurchaseForTesting(@NonNull Context context, @Nullable String productId) {
        Purchase purchase = (productId == null) ? null :
                new Purchase(new Product(productId, PurchaseType.OneTime), "test-" + UUID.randomUUID(), new Date());
        Settings.getInstance().setLegacyInAppPurchase(context, purchase);
    }

    // endregion
}
