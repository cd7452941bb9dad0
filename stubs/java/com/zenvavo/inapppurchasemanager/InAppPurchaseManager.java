/*
 * Stand-in for the maker's in-app purchase library (com.zenvavo.inapppurchasemanager), which no
 * registry serves and which is not to be had. This is a BILLING STAND-IN: it keeps real
 * bookkeeping (data.Settings) but takes no payment, so it answers "unpaid" unless a test's own
 * call (InAppPurchaseHelper.set...ForTesting) records otherwise.
 */
package com.zenvavo.inapppurchasemanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.zenvavo.inapppurchasemanager.Const.PostcodeType;
import com.zenvavo.inapppurchasemanager.Const.PurchaseType;
import com.zenvavo.inapppurchasemanager.data.Configuration;
import com.zenvavo.inapppurchasemanager.data.Country;
import com.zenvavo.inapppurchasemanager.data.Product;
import com.zenvavo.inapppurchasemanager.data.Receipt;
import com.zenvavo.inapppurchasemanager.data.Settings;
import com.zenvavo.inapppurchasemanager.errors.BillingClientException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The store front of the billing stand-in.
 * <ul>
 * <li>Its catalogue is the configuration in data.Settings. The stand-in's "store" is the set of
 * products the app declares in its resources (string arrays one_time_product_ids,
 * subscription_product_ids, one_time_product_listing_product_ids,
 * subscription_product_listing_product_ids and string legacy_access_product_id, looked up by
 * name as a library reads resources an app overrides); receipt validation stores it as the
 * configuration.</li>
 * <li>requestProductValidation answers with SkuDetails of catalogue products, and an error for
 * any other product.</li>
 * <li>requestProductPayment never takes a payment: it broadcasts (LocalBroadcastManager)
 * "TRANSACTION_PENDING", then "TRANSACTION_COMPLETE" whose Serializable extra "ERROR" is a
 * BillingClientException ("RECEIPT" is absent).</li>
 * <li>requestReceiptValidation re-reads the stored receipt on the main thread, broadcasts it as
 * "TRANSACTION_COMPLETE" (extra "RECEIPT", no "ERROR") and then sets
 * getIsReceiptValidationComplete() to true (false until the first validation finishes).</li>
 * </ul>
 * Every callback and broadcast comes later, on the main thread.
 */
public final class InAppPurchaseManager {

    /** Receives the SkuDetails asked for, or the error that prevented them. */
    public interface ProductValidationCallback {
        void onResult(List<SkuDetails> products, Exception error);
    }

    private static final String NOT_PAID_MESSAGE = "payment not completed: billing stand-in";

    private static InAppPurchaseManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MutableLiveData<Boolean> isReceiptValidationComplete = new MutableLiveData<>(false);

    private InAppPurchaseManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The manager of context's application (one per Application object). */
    public static synchronized InAppPurchaseManager getInstance(@NonNull Context context) {
        if ((instance == null) || (instance.context != context.getApplicationContext())) {
            instance = new InAppPurchaseManager(context);
        }
        return instance;
    }

    /** False while a receipt validation runs, true once it has finished. */
    @NonNull
    public LiveData<Boolean> getIsReceiptValidationComplete() {
        return isReceiptValidationComplete;
    }

    // region Products

    /**
     * Answers callback with one SkuDetails per name, in order, when the catalogue sells every named
     * product as purchaseType; otherwise with a BillingClientException (ITEM_UNAVAILABLE).
     */
    public void requestProductValidation(@NonNull PurchaseType purchaseType, @NonNull List<String> productNames, @NonNull ProductValidationCallback callback) {
        final List<String> names = new ArrayList<>(productNames);
        handler.post(() -> {
            Configuration configuration = getCatalogue();
            List<SkuDetails> skuDetails = new ArrayList<>();
            for (String name : names) {
                Product product = configuration.findProduct(name, purchaseType);
                if (product == null) {
                    callback.onResult(null, new BillingClientException(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                            "product not available: " + name + " (" + purchaseType.apiName + "): billing stand-in"));
                    return;
                }
                try {
                    skuDetails.add(new SkuDetails(skuDetailsJson(product).toString()));
                } catch (JSONException e) {
                    callback.onResult(null, e);
                    return;
                }
            }
            callback.onResult(skuDetails, null);
        });
    }

    /**
     * Starts the purchase of product and ends it unpaid: TRANSACTION_PENDING, then
     * TRANSACTION_COMPLETE with "ERROR" = BillingClientException of ITEM_UNAVAILABLE (not in the
     * catalogue), ITEM_ALREADY_OWNED (a one-time product already in the receipt) or ERROR (the
     * stand-in takes no payment).
     */
    public void requestProductPayment(@NonNull Activity activity, @NonNull SkuDetails product) {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity);
        handler.post(() -> {
            broadcastManager.sendBroadcast(new Intent("TRANSACTION_PENDING"));

            Intent complete = new Intent("TRANSACTION_COMPLETE");
            complete.putExtra("ERROR", paymentError(product));
            broadcastManager.sendBroadcast(complete);
        });
    }

    private BillingClientException paymentError(SkuDetails product) {
        PurchaseType purchaseType = BillingClient.SkuType.SUBS.equals(product.getType()) ? PurchaseType.Subscription : PurchaseType.OneTime;
        if (getCatalogue().findProduct(product.getSku(), purchaseType) == null) {
            return new BillingClientException(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                    "product not available: " + product.getSku() + ": billing stand-in");
        }
        Receipt receipt = Settings.getInstance().getReceipt(context);
        if ((purchaseType == PurchaseType.OneTime) && (receipt != null) && (receipt.getPurchase(product.getSku()) != null)) {
            return new BillingClientException(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED,
                    "product already owned: " + product.getSku() + ": billing stand-in");
        }
        return new BillingClientException(BillingClient.BillingResponseCode.ERROR, NOT_PAID_MESSAGE);
    }

    // endregion

    // region Receipt validation

    /**
     * Sets getIsReceiptValidationComplete() to false, then, on the main thread: stores the
     * catalogue as the configuration, re-reads the stored receipt (an unreadable one is dropped)
     * and writes it back, broadcasts it as TRANSACTION_COMPLETE ("RECEIPT", no "ERROR"), and sets
     * getIsReceiptValidationComplete() to true.
     */
    public void requestReceiptValidation() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            isReceiptValidationComplete.setValue(false);
        } else {
            isReceiptValidationComplete.postValue(false);
        }
        handler.post(this::validateReceipt);
    }

    private void validateReceipt() {
        Settings settings = Settings.getInstance();
        settings.setConfiguration(context, readStoreCatalogue());
        // getReceipt yields null for a missing or unreadable receipt; writing that back drops an
        // unreadable one.
        Receipt receipt = settings.getReceipt(context);
        settings.setReceipt(context, receipt);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("TRANSACTION_COMPLETE").putExtra("RECEIPT", receipt));
        isReceiptValidationComplete.setValue(true);
    }

    // endregion

    // region Catalogue

    private Configuration getCatalogue() {
        Settings settings = Settings.getInstance();
        Configuration configuration = settings.getConfiguration(context);
        if (configuration == null) {
            configuration = readStoreCatalogue();
            settings.setConfiguration(context, configuration);
        }
        return configuration;
    }

    private Configuration readStoreCatalogue() {
        List<Product> products = new ArrayList<>();
        List<Product> oneTimeListing = new ArrayList<>();
        List<Product> subscriptionListing = new ArrayList<>();
        for (String name : stringArray("one_time_product_ids")) {
            products.add(new Product(name, PurchaseType.OneTime));
        }
        for (String name : stringArray("subscription_product_ids")) {
            products.add(new Product(name, PurchaseType.Subscription));
        }
        for (String name : stringArray("one_time_product_listing_product_ids")) {
            oneTimeListing.add(new Product(name, PurchaseType.OneTime));
        }
        for (String name : stringArray("subscription_product_listing_product_ids")) {
            subscriptionListing.add(new Product(name, PurchaseType.Subscription));
        }
        String legacyAccessProduct = string("legacy_access_product_id");
        if ((legacyAccessProduct != null) && !legacyAccessProduct.isEmpty()
                && !stringArray("one_time_product_ids").contains(legacyAccessProduct)) {
            products.add(new Product(legacyAccessProduct, PurchaseType.OneTime));
        }

        Map<String, List<Product>> listings = new TreeMap<>();
        listings.put(PurchaseType.OneTime.apiName, oneTimeListing);
        listings.put(PurchaseType.Subscription.apiName, subscriptionListing);

        List<Country> countries = new ArrayList<>();
        String country = Locale.getDefault().getCountry();
        if (country.matches("[A-Z]{2}")) {
            countries.add(new Country(country, PostcodeType.Optional));
        }
        return new Configuration(countries, products, listings);
    }

    private List<String> stringArray(String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "array", context.getPackageName());
        if (id == 0) {
            return Collections.emptyList();
        }
        List<String> values = new ArrayList<>();
        for (String value : resources.getStringArray(id)) {
            if ((value != null) && !value.isEmpty()) {
                values.add(value);
            }
        }
        return values;
    }

    private String string(String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return (id == 0) ? null : context.getString(id);
    }

    // endregion

    // region SkuDetails

    /**
     * The stand-in's store listing of product: a subscription's period comes from words in its id
     * (week, month, quarter, half-year, year or annual; a month otherwise) and sets its price; every
     * subscription offers a one-week free trial; a one-time product costs $19.99. Prices are in
     * US dollars.
     */
    private static JSONObject skuDetailsJson(Product product) throws JSONException {
        String name = product.getName();
        boolean isSubscription = product.getPurchaseType() == PurchaseType.Subscription;
        JSONObject json = new JSONObject()
                .put("productId", name)
                .put("type", product.getPurchaseType().apiName)
                .put("title", titleFor(name) + " (billing stand-in)")
                .put("name", titleFor(name))
                .put("description", isSubscription
                        ? "Subscription offered by the billing stand-in, which takes no payment."
                        : "Product offered by the billing stand-in, which takes no payment.")
                .put("price_currency_code", "USD")
                .put("skuDetailsToken", "billing-stand-in:" + name);
        long priceMicros;
        if (isSubscription) {
            String period = periodFor(name);
            switch (period) {
                case "P1W": priceMicros = 2_990_000L; break;
                case "P3M": priceMicros = 24_990_000L; break;
                case "P6M": priceMicros = 44_990_000L; break;
                case "P1Y": priceMicros = 99_990_000L; break;
                default: priceMicros = 9_990_000L; break;
            }
            json.put("subscriptionPeriod", period).put("freeTrialPeriod", "P1W");
        } else {
            priceMicros = 19_990_000L;
        }
        return json
                .put("price_amount_micros", priceMicros)
                .put("price", String.format(Locale.US, "$%.2f", priceMicros / 1_000_000.0));
    }

    private static String periodFor(String productId) {
        String id = productId.toLowerCase(Locale.US);
        if (id.contains("week")) return "P1W";
        if (id.contains("quarter") || id.contains("3month")) return "P3M";
        if (id.contains("half") || id.contains("6month")) return "P6M";
        if (id.contains("year") || id.contains("annual")) return "P1Y";
        return "P1M";
    }

    /** "laurene.monthly_sub" becomes "Laurene Monthly Sub". */
    private static String titleFor(String productId) {
        StringBuilder title = new StringBuilder();
        for (String word : productId.split("[^A-Za-z0-9]+")) {
            if (word.isEmpty()) continue;
            if (title.length() > 0) title.append(' ');
            title.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return (title.length() > 0) ? title.toString() : productId;
    }

    // endregion
}
