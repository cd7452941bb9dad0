/*
 * Stand-in for the maker's legacy-access sign-in service, which is not to be had. It keeps its
 * accounts and sign-in tokens on this device (SharedPreferences file "com.zenvavo.signin") and
 * checks them for real; it records the legacy access the device holds in the billing stand-in
 * (com.zenvavo.inapppurchasemanager.data.Settings).
 */
package com.zenvavo.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvavo.inapppurchasemanager.Const.PurchaseType;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccess;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccessClaim;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccessClaimWithInAppPurchase;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccessClaimWithLegacyInstall;
import com.zenvavo.inapppurchasemanager.data.Purchase;
import com.zenvavo.inapppurchasemanager.data.Receipt;
import com.zenvavo.inapppurchasemanager.data.Settings;

import java.util.Locale;
import java.util.UUID;

/**
 * Accounts: one per email (compared without case), each created on a legacy claim or a purchase
 * of the legacy access product. Tokens: issued by signing in with an email, valid for that email.
 * Every account call needs a valid token and fails with an Exception whose message says why.
 */
public final class LegacyAccessService {

    private static final String PREFERENCES_NAME = "com.zenvavo.signin";
    private static final String ACCOUNT_PREFIX = "account:";
    private static final String TOKEN_PREFIX = "token:";

    private static LegacyAccessService instance;

    private final Context context;

    private LegacyAccessService(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The service of context's application (one per Application object). */
    public static synchronized LegacyAccessService getInstance(@NonNull Context context) {
        if ((instance == null) || (instance.context != context.getApplicationContext())) {
            instance = new LegacyAccessService(context);
        }
        return instance;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Signs in with email and returns a new token for it.
     *
     * @throws Exception when email is not an email address
     */
    @NonNull
    public synchronized String signIn(@Nullable String email) throws Exception {
        if ((email == null) || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
            throw new Exception("\"" + ((email == null) ? "" : email.trim()) + "\" is not a valid email address.");
        }
        String token = UUID.randomUUID().toString();
        getPreferences().edit().putString(TOKEN_PREFIX + token, key(email)).apply();
        return token;
    }

    /**
     * The legacy access of email's account, which this device then holds; null when email has no
     * account.
     */
    @Nullable
    public synchronized ApplicationLegacyAccess getLegacyAccess(@NonNull String email, @Nullable String token) throws Exception {
        checkToken(email, token);
        String account = findAccount(email);
        if (account == null) {
            return null;
        }
        ApplicationLegacyAccess access = new ApplicationLegacyAccess(account);
        Settings.getInstance().setApplicationLegacyAccess(context, access);
        return access;
    }

    /**
     * Creates email's account backed by claim, which must hold on this device: the older
     * version's in-app purchase it names, or this install being a legacy install. This device then
     * holds the access.
     */
    @NonNull
    public synchronized ApplicationLegacyAccess createLegacyAccess(@NonNull String email, @Nullable String token, @NonNull ApplicationLegacyAccessClaim claim) throws Exception {
        checkToken(email, token);
        if (claim instanceof ApplicationLegacyAccessClaimWithInAppPurchase) {
            ApplicationLegacyAccessClaimWithInAppPurchase purchaseClaim = (ApplicationLegacyAccessClaimWithInAppPurchase) claim;
            Purchase legacyPurchase = Settings.getInstance().getLegacyInAppPurchase(context);
            if ((legacyPurchase == null)
                    || !legacyPurchase.getProduct().getName().equals(purchaseClaim.getProductId())
                    || !legacyPurchase.getPurchaseToken().equals(purchaseClaim.getPurchaseToken())) {
                throw new Exception("The claimed purchase of the earlier version was not found on this device.");
            }
        } else if (claim instanceof ApplicationLegacyAccessClaimWithLegacyInstall) {
            String installId = ((ApplicationLegacyAccessClaimWithLegacyInstall) claim).getInstallId();
            if ((installId == null) || installId.isEmpty() || !Settings.getInstance().isLegacyInstall(context)) {
                throw new Exception("This install is not an install of the earlier version.");
            }
        } else {
            throw new Exception("This kind of legacy access claim is not accepted.");
        }
        return createAccount(email);
    }

    /**
     * Creates email's account backed by the purchase of productId (a one-time product) in this
     * device's validated receipt. This device then holds the access.
     */
    @NonNull
    public synchronized ApplicationLegacyAccess createLegacyAccessWithPurchase(@NonNull String email, @Nullable String token, @NonNull String productId) throws Exception {
        checkToken(email, token);
        Receipt receipt = Settings.getInstance().getReceipt(context);
        Purchase purchase = (receipt == null) ? null : receipt.getPurchase(productId);
        if ((purchase == null) || (purchase.getProduct().getPurchaseType() != PurchaseType.OneTime)) {
            throw new Exception("No purchase of legacy access was found on this device.");
        }
        return createAccount(email);
    }

    /**
     * Deletes email's account, and the legacy access this device holds for email.
     *
     * @throws Exception when neither exists, or the token is not valid for email
     */
    public synchronized void deleteLegacyAccess(@NonNull String email, @Nullable String token) throws Exception {
        checkToken(email, token);
        boolean deleted = false;
        if (findAccount(email) != null) {
            getPreferences().edit().remove(ACCOUNT_PREFIX + key(email)).apply();
            deleted = true;
        }
        Settings settings = Settings.getInstance();
        if (settings.hasApplicationLegacyAccess(context)
                && key(settings.getApplicationLegacyAccess(context).getEmail()).equals(key(email))) {
            settings.setApplicationLegacyAccess(context, null);
            deleted = true;
        }
        if (!deleted) {
            throw new Exception("There is no legacy access for " + email.trim() + ".");
        }
    }

    private ApplicationLegacyAccess createAccount(String email) throws Exception {
        if (findAccount(email) != null) {
            throw new Exception("Legacy access already exists for " + email.trim() + ".");
        }
        getPreferences().edit().putString(ACCOUNT_PREFIX + key(email), email.trim()).apply();
        ApplicationLegacyAccess access = new ApplicationLegacyAccess(email.trim());
        Settings.getInstance().setApplicationLegacyAccess(context, access);
        return access;
    }

    /** The email of email's account as it was created; null when there is none. */
    @Nullable
    private String findAccount(String email) {
        return getPreferences().getString(ACCOUNT_PREFIX + key(email), null);
    }

    private void checkToken(String email, String token) throws Exception {
        String tokenEmail = (token == null) ? null : getPreferences().getString(TOKEN_PREFIX + token, null);
        if (!key(email).equals(tokenEmail)) {
            throw new Exception("The sign-in for " + email.trim() + " is not valid. Please sign in again.");
        }
    }
}
