/*
 * Gates the app behind a subscription. It loads the subscription products named in the purchase
 * configuration, validates them through InAppPurchaseManager, lists them, and starts a purchase
 * for the row the user tapped. Loading starts in onResume whenever pendingLoad is set. A failure
 * either waits for a network, waits for the next resume, or retries on the main looper under a
 * RetryPolicy. Purchase outcomes arrive as local broadcasts, and the activity finishes once
 * InAppPurchaseHelper reports access; older users can instead accept terms and sign in, which is
 * followed by the same access check.
 */
package com.zenvavo.laurene.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.zenvavo.inapppurchasemanager.Const;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.InAppPurchaseManager;
import com.zenvavo.inapppurchasemanager.data.Configuration;
import com.zenvavo.inapppurchasemanager.data.Product;
import com.zenvavo.inapppurchasemanager.data.Receipt;
import com.zenvavo.inapppurchasemanager.errors.BillingClientException;
import com.zenvavo.laurene.R;
import com.zenvavo.laurene.ui.activity.general.BaseActivity;
import com.zenvavo.laurene.ui.adapter.ProductArrayAdapter;
import com.zenvavo.laurene.util.Helper;
import com.zenvavo.laurene.util.RetryPolicy;
import com.zenvavo.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubscriptionActivity extends BaseActivity {

    /**
     * Lets validateProducts report a failure without knowing how it is handled; loadProducts plugs
     * in onValidationFailed here.
     */
    interface ErrorCallback {
        void onError(Exception e);
    }

    /**
     * A fresh policy is built in onResume before each new load sequence, so retry counts do not
     * carry over from an earlier sequence.
     */
    private RetryPolicy retryPolicy;
    /**
     * When true, the next onResume starts a load; it starts true so the first resume loads, and
     * failure paths set it back to true so returning to the screen tries again.
     */
    private boolean pendingLoad = true;
    /**
     * Kept so stopNetworkWatch and onDestroy can unregister the same callback that
     * waitForNetworkThenLoad registered.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    private ListView optionsList;
    /**
     * Raw list whose elements are cast to SkuDetails on selection; showProducts never leaves it
     * null.
     */
    private List products;
    /**
     * Stays null until a row is tapped; pressedPurchase shows an alert instead of buying while it
     * is null.
     */
    private SkuDetails selectedProduct;

    private BroadcastReceiver pendingReceiver;
    private BroadcastReceiver completeReceiver;

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity reaches STARTED.
     */
    private final ActivityResultLauncher signInLauncher = createSignInLauncher();

    private ActivityResultLauncher createSignInLauncher() {
        return this.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onSignInResult(result)
        );
    }

    /**
     * A cancelled or failed sign-in leaves the screen unchanged; on RESULT_OK the activity closes
     * only if the sign-in actually granted access.
     */
    private void onSignInResult(ActivityResult result) {

        if (result.getResultCode() != RESULT_OK) {
            return;
        }

        finishIfSubscribed();
    }

    private void onProductSelected(AdapterView<?> parent, View view, int position, long id) {
        selectedProduct = (SkuDetails) products.get(position);
    }

    /**
     * LiveData redelivers its last value to an observer that becomes active again, so
     * onErrorChanged resets it to null after handling to avoid showing the same error twice.
     */
    private final MutableLiveData<Exception> errorLiveData = new MutableLiveData<>(null);
    private void onErrorChanged(Exception e) {

        if (e == null) {
            return;
        }

        handleError(e);

        errorLiveData.setValue(null);
    }

    private void refreshProducts() {
        // Re-render everything.

        showProducts(products);
    }

    private void onProductsLoaded(List products) {
        showProducts(products);
    }

    /**
     * Called with the manager's callback and with either products or an error; the product list is
     * handed to the UI thread because this callback is not assumed to run on it.
     */
    private void onValidationResult(ErrorCallback onError, List products, Exception error) {

        if (error != null) {
            onError.onError(error);
            return;
        }

        runOnUiThread(() -> onProductsLoaded(products));
    }

    private void retryValidation(Configuration configuration) {
        loadProducts(configuration);
    }

    /**
     * Decides what to do with a failed load, checking the cases in order: offline, billing
     * unavailable, retry budget spent, otherwise retry.
     */
    private void onValidationFailed(Configuration configuration, Exception error) {

        // Offline: show the error and reload when a network appears; pendingLoad is left false
        // because the network callback performs the reload.
        if (!Util.isNetworkAvailable(this)) {
            setError(error);
            waitForNetworkThenLoad(configuration);
            return;
        }

        if (error instanceof BillingClientException) {
            BillingClientException billingException = (BillingClientException) error;
            int billingErrorCode = billingException.getCode();

            // Retrying cannot help when billing is unavailable, so the load is deferred to the
            // next onResume instead.
            if (billingErrorCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                pendingLoad = true;
                setError(error);
                return;
            }
        }

        // retry() answers whether another attempt is allowed; when it refuses, the load is again
        // deferred to the next onResume.
        boolean shouldRetry = retryPolicy.retry();

        if (!shouldRetry) {
            pendingLoad = true;
            setError(error);
            return;
        }
        // Posting to the main looper delays the reload by the policy's current timeout without
        // blocking the UI.
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> retryValidation(configuration),
                retryPolicy.getCurrentTimeoutMS()
        );
    }

    private void onLegacyTermsAccepted(DialogInterface dialog, int which) {
        // Prompt user to Sign In.

        startLegacySignIn();
    }

    /**
     * Used after legacy sign-in; if access was not granted the user stays on this screen.
     */
    private void finishIfSubscribed() {
        if (InAppPurchaseHelper.hasApplicationAccess(this)) {
            finish();
        }
    }

    /**
     * Handles the TRANSACTION_COMPLETE broadcast. Already-owned and cancelled purchases show
     * nothing, a generic billing ERROR gets a payment message, and other errors are shown as they
     * are. A purchase without error still shows an error and redraws the list when access is not
     * granted; otherwise the activity finishes.
     */
    private void onTransactionComplete(Receipt receipt, Exception error) {

        if (error != null) {

            if (error instanceof BillingClientException) {
                int code = ((BillingClientException) error).getCode();

                if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    return;
                }

                // The purchase was not completed, no error to display
                if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
                    return;
                }

                //show more descriptive message for payment failure
                if (code == BillingClient.BillingResponseCode.ERROR) {
                    setError(new Exception(getString(R.string.screen_subscription_error_payment)));
                    return;
                }
            }
            setError(error);
        } else if (!InAppPurchaseHelper.hasApplicationAccess(this)) {
            setError(getString(R.string.screen_subscription_error_no_subscription));
            // Re-rendering re-reads hasSubscribed, so the button and instruction texts follow the
            // new purchase state.
            runOnUiThread(this::refreshProducts);
        } else {
            finish();
        }
    }

    private void onTransactionPending() {
        setError(getString(R.string.screen_subscription_error_transaction_pending));
    }

    private void openUrl(String url) {
        startActivity(Util.getURLIntent(url));
    }

    /**
     * Registers a one-shot wait for a network with internet capability over Wi-Fi or cellular; a
     * request with several transport types matches any of them.
     */
    private void waitForNetworkThenLoad(Configuration configuration) {

        NetworkRequest networkRequest =
                new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                        .build();

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Unregistering first keeps later network changes from triggering another load.
                stopNetworkWatch();
                loadProducts(configuration);
            }
        };

        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
    }

    private void startPurchase(SkuDetails product) {
        InAppPurchaseManager iapman = InAppPurchaseManager.getInstance(this);
        iapman.requestProductPayment(this, product);
    }

    /**
     * Collects the names of every subscription product in the configuration and asks the manager
     * to validate them; the result or error comes back through onValidationResult.
     */
    private void validateProducts(Configuration configuration, ErrorCallback onError) {

        List<Product> allPurchaseOptions = configuration.getProductListing(Const.PurchaseType.Subscription.apiName);
        List<String> productNames = new ArrayList<>();

        for (Product option : allPurchaseOptions) {
            productNames.add(option.getName());
        }

        InAppPurchaseManager manager = InAppPurchaseManager.getInstance(this);

        manager.requestProductValidation(
                Const.PurchaseType.Subscription,
                productNames,
                (products, error) -> onValidationResult(onError, products, error)
        );
    }

    /**
     * Starts one load attempt; retries and network waits all come back through here with the same
     * configuration.
     */
    private void loadProducts(Configuration configuration) {
        validateProducts(configuration, (error) -> onValidationFailed(configuration, error));
    }

    /**
     * Null becomes an empty list, so onCreate can call this before any products are loaded. The
     * adapter receives a copy of the list.
     */
    private void showProducts(List products) {
        this.products = products == null ? Collections.emptyList() : products;

        boolean hasSubscribed = InAppPurchaseHelper.hasSubscribed(this);
        ProductArrayAdapter productAdapter = new ProductArrayAdapter(this, new ArrayList<>(this.products), hasSubscribed);
        optionsList.setAdapter(productAdapter);
        updateSubscribeButtonText(hasSubscribed);
    }

    /**
     * Cannot be dismissed by tapping outside; only accept, which launches sign-in, or cancel
     * closes it.
     */
    private void showLegacyTermsDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.legacy_user_terms_dialog_title))
                .setMessage(getString(R.string.legacy_user_terms_dialog_message))
                .setPositiveButton(R.string.legacy_user_terms_accept_button, this::onLegacyTermsAccepted)
                .setNegativeButton(getString(R.string.cancel), null)
                .setCancelable(false)
                .show();
    }

    private void startLegacySignIn() {
        Intent intent = new Intent(getBaseContext(), ApplicationLegacyAccessSignInActivity.class);
        this.signInLauncher.launch(intent);
    }

    /**
     * Does nothing when no network wait was ever started.
     */
    private void stopNetworkWatch() {

        if (networkCallback == null) {
            return;
        }

        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        connectivityManager.unregisterNetworkCallback(networkCallback);
    }

    /**
     * finishAffinity closes this activity and every activity below it in the task, so back leaves
     * the task instead of returning to an earlier screen.
     */
    @Override
    public void onBackPressed() {
        finishAffinity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        optionsList = findViewById(R.id.iap_options_list);

   // The paid-user button is removed from the layout when the build's resources say there are no
   // legacy users.
   if (!getResources().getBoolean(R.bool.has_legacy_users)) {
            Button pUser = findViewById(R.id.paid_user_button);
            pUser.setVisibility(View.GONE);
        }

        showProducts(null);
        optionsList.setOnItemClickListener(this::onProductSelected);

        pendingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onTransactionPending();
            }
        };

        // Both extras are read as Serializable; a missing ERROR extra yields null, which
        // onTransactionComplete treats as a completed purchase.
        completeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Receipt receipt = (Receipt) intent.getSerializableExtra("RECEIPT");
                Exception error = (Exception) intent.getSerializableExtra("ERROR");

                onTransactionComplete(receipt, error);
            }
        };

        // Both receivers are removed again in onDestroy.
        LocalBroadcastManager receiver = LocalBroadcastManager.getInstance(this);
        receiver.registerReceiver(pendingReceiver, new IntentFilter("TRANSACTION_PENDING"));
        receiver.registerReceiver(completeReceiver, new IntentFilter("TRANSACTION_COMPLETE"));


        errorLiveData.observe(this, this::onErrorChanged);
    }

    @Override
    public void onDestroy() {

        LocalBroadcastManager receiver = LocalBroadcastManager.getInstance(this);
        receiver.unregisterReceiver(pendingReceiver);
        receiver.unregisterReceiver(completeReceiver);

        stopNetworkWatch();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (pendingLoad) {
            pendingLoad = false;
            // Recreated for every new load sequence so its retry count starts over.
            retryPolicy = new RetryPolicy(2500, 5, 1);
            loadProducts(Helper.getInAppPurchaseManagerConfiguration(this));
        }
    }


    public void pressedPrivacy(View v) {
        openUrl(getString(R.string.privacy_url));
    }

    public void pressedPurchase(View v) {

        if (selectedProduct != null) {
            startPurchase(selectedProduct);
        } else {
            Helper.showAlert(this, getString(R.string.subscription_product_not_selected_alert_title),
                    getString(R.string.subscription_product_not_selected_alert_message));
        }
    }

    public void pressedTerms(View v) {
        openUrl(getString(R.string.terms_url));
    }

    public void pressedVerifyLegacy(View v) {

        if (!Util.isNetworkAvailable(this)) {
            setError((getString(R.string.alert_message_network_offline_base)));
            return;
        }

        showLegacyTermsDialog();
    }

    /**
     * Asks the manager to re-check existing receipts; no outcome is handled in this method.
     */
    public void pressedVerifyReceipt(View v) {
        InAppPurchaseManager iapman = InAppPurchaseManager.getInstance(this);
        iapman.requestReceiptValidation();
    }

    /**
     * Swaps a BILLING_UNAVAILABLE billing error for a localized message before the base class
     * shows it; every other error passes through unchanged.
     */
    @Override
    protected void setError(@NonNull Exception error) {

        if (error instanceof BillingClientException) {

            if (((BillingClientException) error).getCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                String billingUnavailable = getString(R.string.screen_subscription_error_billing_unavailable);

                super.setError(new Exception(billingUnavailable));
                return;
            }
        }

        super.setError(error);
    }

    public void updateSubscribeButtonText(boolean hasSubscribed) {
        TextView subscribeButton = findViewById(R.id.subscribe_button);
        subscribeButton.setText(hasSubscribed ? R.string.subscribe_button_text_not_eligible_for_trial : R.string.subscribe_button_text_eligible_for_trial);

        TextView textInstructions = findViewById(R.id.txt_instructions);
        String buttonName = getString(hasSubscribed ? R.string.subscription_instructions_button_text_not_eligible_for_trial : R.string.subscription_instructions_button_text_eligible_for_trial);
        // Masking with 0x00ffffff drops the alpha byte of the ARGB colour, so 0xFF1E88E5 becomes
        // "1e88e5" for the HTML in the instructions string.
        textInstructions.setText(Html.fromHtml(getString(R.string.subscription_instructions, Integer.toHexString(getColor(R.color.subscription_theme_color) & 0x00ffffff), buttonName)));
    }
}
