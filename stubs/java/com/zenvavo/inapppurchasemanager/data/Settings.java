/*
 * Stand-in for the maker's in-app purchase library (com.zenvavo.inapppurchasemanager), which no
 * registry serves and which is not to be had. A billing stand-in: see InAppPurchaseManager.
 */
package com.zenvavo.inapppurchasemanager.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvavo.inapppurchasemanager.Const.PostcodeType;
import com.zenvavo.inapppurchasemanager.Const.PurchaseType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The billing stand-in's bookkeeping, kept as JSON in the app's SharedPreferences file
 * "com.zenvavo.inapppurchasemanager": the configuration and its update date, the validated
 * receipt, the legacy install flag, the older version's in-app purchase and the legacy access this
 * device holds. Nothing is there on a fresh install: the user has paid for nothing.
 */
public class Settings {

    private static final String PREFERENCES_NAME = "com.zenvavo.inapppurchasemanager";
    private static final String KEY_CONFIGURATION = "configuration";
    private static final String KEY_CONFIGURATION_UPDATE_DATE = "configuration_update_date";
    private static final String KEY_RECEIPT = "receipt";
    private static final String KEY_IS_LEGACY_INSTALL = "is_legacy_install";
    private static final String KEY_LEGACY_IN_APP_PURCHASE = "legacy_in_app_purchase";
    private static final String KEY_APPLICATION_LEGACY_ACCESS = "application_legacy_access";

    private static Settings instance;

    private Settings() {
    }

    public static synchronized Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    // region Configuration

    /** The stored configuration; null until one is stored. */
    @Nullable
    public Configuration getConfiguration(@NonNull Context context) {
        String json = getPreferences(context).getString(KEY_CONFIGURATION, null);
        if (json == null) {
            return null;
        }
        try {
            return configurationFromJson(new JSONObject(json));
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Stores configuration and stamps the update date with now. */
    public void setConfiguration(@NonNull Context context, @NonNull Configuration configuration) {
        try {
            getPreferences(context).edit()
                    .putString(KEY_CONFIGURATION, configurationToJson(configuration).toString())
                    .putLong(KEY_CONFIGURATION_UPDATE_DATE, System.currentTimeMillis())
                    .apply();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** When the configuration was last stored; the epoch when never. */
    @NonNull
    public Date getConfigurationUpdateDate(@NonNull Context context) {
        return new Date(getPreferences(context).getLong(KEY_CONFIGURATION_UPDATE_DATE, 0));
    }

    // endregion

    // region Receipt

    /** The last validated receipt; null when there is none (or it cannot be read). */
    @Nullable
    public Receipt getReceipt(@NonNull Context context) {
        String json = getPreferences(context).getString(KEY_RECEIPT, null);
        if (json == null) {
            return null;
        }
        try {
            return receiptFromJson(new JSONObject(json));
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Stores receipt; null removes the stored one. */
    public void setReceipt(@NonNull Context context, @Nullable Receipt receipt) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (receipt == null) {
            editor.remove(KEY_RECEIPT);
        } else {
            try {
                editor.putString(KEY_RECEIPT, receiptToJson(receipt).toString());
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        editor.apply();
    }

    // endregion

    // region Legacy user

    /** True when this install ran a version from before subscriptions (a legacy install). */
    public boolean isLegacyInstall(@NonNull Context context) {
        return getPreferences(context).getBoolean(KEY_IS_LEGACY_INSTALL, false);
    }

    public void setIsLegacyInstall(@NonNull Context context, boolean isLegacyInstall) {
        getPreferences(context).edit().putBoolean(KEY_IS_LEGACY_INSTALL, isLegacyInstall).apply();
    }

    /** The older version's in-app purchase of this user; null when there is none. */
    @Nullable
    public Purchase getLegacyInAppPurchase(@NonNull Context context) {
        String json = getPreferences(context).getString(KEY_LEGACY_IN_APP_PURCHASE, null);
        if (json == null) {
            return null;
        }
        try {
            return purchaseFromJson(new JSONObject(json));
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Stores the older version's in-app purchase; null removes it. */
    public void setLegacyInAppPurchase(@NonNull Context context, @Nullable Purchase purchase) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (purchase == null) {
            editor.remove(KEY_LEGACY_IN_APP_PURCHASE);
        } else {
            try {
                editor.putString(KEY_LEGACY_IN_APP_PURCHASE, purchaseToJson(purchase).toString());
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        editor.apply();
    }

    // endregion

    // region Legacy access

    public boolean hasApplicationLegacyAccess(@NonNull Context context) {
        return getPreferences(context).contains(KEY_APPLICATION_LEGACY_ACCESS);
    }

    /**
     * The legacy access this device holds.
     *
     * @throws IllegalStateException when it holds none
     */
    @NonNull
    public ApplicationLegacyAccess getApplicationLegacyAccess(@NonNull Context context) {
        String email = getPreferences(context).getString(KEY_APPLICATION_LEGACY_ACCESS, null);
        if (email == null) {
            throw new IllegalStateException("This device holds no legacy access.");
        }
        return new ApplicationLegacyAccess(email);
    }

    /** Records the legacy access this device holds; null removes it. */
    public void setApplicationLegacyAccess(@NonNull Context context, @Nullable ApplicationLegacyAccess access) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (access == null) {
            editor.remove(KEY_APPLICATION_LEGACY_ACCESS);
        } else {
            editor.putString(KEY_APPLICATION_LEGACY_ACCESS, access.getEmail());
        }
        editor.apply();
    }

    // endregion

    // region JSON

    private static JSONObject productToJson(Product product) throws JSONException {
        return new JSONObject()
                .put("name", product.getName())
                .put("type", product.getPurchaseType().name());
    }

    private static Product productFromJson(JSONObject json) throws JSONException {
        return new Product(json.getString("name"), PurchaseType.valueOf(json.getString("type")));
    }

    private static JSONArray productsToJson(List<Product> products) throws JSONException {
        JSONArray array = new JSONArray();
        for (Product product : products) {
            array.put(productToJson(product));
        }
        return array;
    }

    private static List<Product> productsFromJson(JSONArray array) throws JSONException {
        List<Product> products = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            products.add(productFromJson(array.getJSONObject(i)));
        }
        return products;
    }

    private static JSONObject configurationToJson(Configuration configuration) throws JSONException {
        JSONArray countries = new JSONArray();
        for (Country country : configuration.countries) {
            countries.put(new JSONObject()
                    .put("code", country.code)
                    .put("postcode", country.postcodeType.name()));
        }
        JSONObject listings = new JSONObject();
        for (Map.Entry<String, List<Product>> entry : configuration.productListings.entrySet()) {
            listings.put(entry.getKey(), productsToJson(entry.getValue()));
        }
        return new JSONObject()
                .put("countries", countries)
                .put("products", productsToJson(configuration.products))
                .put("listings", listings);
    }

    private static Configuration configurationFromJson(JSONObject json) throws JSONException {
        JSONArray countryArray = json.getJSONArray("countries");
        List<Country> countries = new ArrayList<>();
        for (int i = 0; i < countryArray.length(); i++) {
            JSONObject country = countryArray.getJSONObject(i);
            countries.add(new Country(country.getString("code"), PostcodeType.valueOf(country.getString("postcode"))));
        }
        JSONObject listingObject = json.getJSONObject("listings");
        Map<String, List<Product>> listings = new TreeMap<>();
        Iterator<String> keys = listingObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            listings.put(key, productsFromJson(listingObject.getJSONArray(key)));
        }
        return new Configuration(countries, productsFromJson(json.getJSONArray("products")), listings);
    }

    private static JSONObject purchaseToJson(Purchase purchase) throws JSONException {
        return new JSONObject()
                .put("product", productToJson(purchase.getProduct()))
                .put("token", purchase.getPurchaseToken())
                .put("date", purchase.purchaseDate.getTime());
    }

    private static Purchase purchaseFromJson(JSONObject json) throws JSONException {
        return new Purchase(productFromJson(json.getJSONObject("product")), json.getString("token"), new Date(json.getLong("date")));
    }

    private static JSONObject receiptToJson(Receipt receipt) throws JSONException {
        JSONArray purchases = new JSONArray();
        for (Purchase purchase : receipt.purchases) {
            purchases.put(purchaseToJson(purchase));
        }
        return new JSONObject()
                .put("purchases", purchases)
                .put("expiration", receipt.expirationDate.getTime())
                .put("autoRenew", receipt.autoRenew);
    }

    private static Receipt receiptFromJson(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("purchases");
        List<Purchase> purchases = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            purchases.add(purchaseFromJson(array.getJSONObject(i)));
        }
        return new Receipt(purchases, new Date(json.getLong("expiration")), json.getBoolean("autoRenew"));
    }

    // endregion
}
