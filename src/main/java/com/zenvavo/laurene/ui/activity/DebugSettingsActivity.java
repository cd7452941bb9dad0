/*
 * Builds a debug preference screen that shows stored subscription, receipt and legacy-access state
 * as read-only summaries and lets a tester change a few values. The activity only places
 * SettingsFragment in its layout and handles the up button. The fragment does the work in
 * onCreatePreferences: it reads each value once from the app and in-app purchase settings
 * singletons and helpers, then writes it into a preference summary. Three preferences respond to
 * input. The migration phase list reports a change to the caller through the activity result. The
 * purchase item validates the legacy product and then starts a payment. The time-out field writes
 * its value back to Settings.
 */
package com.zenvavo.laurene.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.android.billingclient.api.SkuDetails;
import com.zenvavo.inapppurchasemanager.Const;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.InAppPurchaseManager;
import com.zenvavo.inapppurchasemanager.data.Configuration;
import com.zenvavo.inapppurchasemanager.data.Product;
import com.zenvavo.inapppurchasemanager.data.Receipt;
import com.zenvavo.laurene.Const.SubscriptionMigrationPhase;
import com.zenvavo.laurene.R;
import com.zenvavo.laurene.data.Settings;
import com.zenvavo.laurene.util.Helper;
import com.zenvavo.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Shell activity that hosts SettingsFragment in R.id.settings and maps the action bar's up button
 * to back navigation, so a result set by the fragment reaches the caller when the screen closes.
 */
public class DebugSettingsActivity extends AppCompatActivity
{
    /**
     * Inflates preferences_debug and fills it in one pass; nothing is refreshed later, so
     * summaries reflect the state at the moment the screen was built.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat
    {
        /**
         * A date whose getTime() is zero or negative is shown as the text "null", for example new
         * Date(0); any later date uses Date.toString().
         */
        private String formatDate(Date date)
        {
            return ((date.getTime() > 0) ? date.toString() : "null");
        }

        /**
         * Each call captures its own product, so the returned listener always buys the product it
         * was created for.
         */
        private Preference.OnPreferenceClickListener createProductClickListener(final Product product)
        {
            return ((Preference preference) -> onProductClick(product, preference));
        }

        /**
         * Completion callback of requestProductValidation. On an error it does nothing; otherwise
         * it starts the payment with the first entry, which corresponds to the single name
         * requested in onProductClick.
         */
        private void onProductSkuDetails(InAppPurchaseManager inAppPurchaseManager, List skuDetails, Exception error)
        {
            if (error != null) return;
            inAppPurchaseManager.requestProductPayment(requireActivity(), (SkuDetails)skuDetails.get(0));
        }

        /**
         * Asks the purchase manager to validate a one-element list holding this product's name,
         * and chains into onProductSkuDetails, which starts the purchase flow. It uses the
         * application context for the singleton lookup and returns true to mark the click as
         * handled.
         */
        private boolean onProductClick(final Product product, final Preference preference)
        {
            Context context = preference.getContext().getApplicationContext();

            final String productName = product.getName();
            final Const.PurchaseType purchaseType = product.getPurchaseType();
            final List<String> productNames = Collections.singletonList(productName);
            final InAppPurchaseManager inAppPurchaseManager = InAppPurchaseManager.getInstance(context);

            inAppPurchaseManager.requestProductValidation(purchaseType, productNames, (skuDetails, error) -> onProductSkuDetails(inAppPurchaseManager, skuDetails, error));

            return true;
        }

        /**
         * Compares the new value with the phase read when the screen was built, not with the
         * previous selection. Changing A to B and back to A therefore reports false. If the
         * fragment is detached, no result is set, but the value is still accepted because the
         * method returns true.
         */
        private boolean onPhaseChanged(final SubscriptionMigrationPhase initialPhase, final Preference preference, final Object newValue)
        {
            Activity parent = getActivity();

            if (parent != null) {
                // The list's entry values must be exact SubscriptionMigrationPhase constant names,
                // because valueOf throws for any other string.
                SubscriptionMigrationPhase newPhase = SubscriptionMigrationPhase.valueOf((String) newValue);
                Intent result = new Intent();
                result.putExtra("CHANGED_SUBSCRIPTION_MIGRATION_PHASE", (initialPhase != newPhase));
                parent.setResult(RESULT_OK, result);
            }

            return true;
        }

        /**
         * Saves the edited text as a long, so "30" is stored as 30. Returning true lets the
         * EditTextPreference keep the new text.
         */
        private boolean onTimeOutChanged(final Preference preference, final Object newValue)
        {
            final long timeOut = Long.parseLong((String)newValue);
            Settings.getInstance().setLegacyAccessSignUpTimeOut(requireContext(), timeOut);
            return true;
        }

        @Override
        public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey)
        {
            // Inflation must come first, because every findPreference below looks up keys in this
            // hierarchy.
            setPreferencesFromResource(R.xml.preferences_debug, rootKey);

            final Context context = getContext();
            // Without an attached context the screen keeps only the static values from the XML.
            if (context == null) return;

            // Any exception from the reads below is recorded and printed. Preferences after the
            // failing step keep their XML defaults and get no listeners.
            try {
                // Captured once so that onPhaseChanged measures change against the phase the
                // screen opened with.
                final SubscriptionMigrationPhase initialPhase = Settings.getInstance().getSubscriptionMigrationPhase(context);

                // May be null; in that case the purchase item below is disabled instead of wired.
                final Product legacyAccessProduct = Helper.getLegacyAccessProduct(context);

                com.zenvavo.inapppurchasemanager.data.Settings inAppPurchaseSettings = com.zenvavo.inapppurchasemanager.data.Settings.getInstance();
                final Configuration configuration = Helper.getInAppPurchaseManagerConfiguration(context);
                final Receipt receipt = inAppPurchaseSettings.getReceipt(context);

                // findPreference returns null for a key absent from the XML, which is why every
                // block below checks its preference before use.
                final Preference configurationUpdateDate = findPreference(getString(R.string.pref_configuration_update_date));

                final Preference expirationNoticeLastUpdateDate = findPreference(getString(R.string.pref_expiration_date_for_last_shown_grace_period_warning));
                final Preference expirationPageLastUpdateDate  = findPreference(getString(R.string.pref_expiration_date_for_last_shown_expiration_warning));

                final Preference subscriptionProductListing = findPreference(getString(R.string.pref_subscription_product_listing));
                final Preference hasSubscribed = findPreference(getString(R.string.pref_has_subscribed));
                final Preference expirationDate = findPreference(getString(R.string.pref_expiration_date));
                final Preference isAutoRenew = findPreference(getString(R.string.pref_is_auto_renew));
                final Preference isLegacyUser = findPreference(getString(R.string.pref_is_legacy_user));
                final Preference isLegacyInstall = findPreference(getString(R.string.pref_is_legacy_install));
                final Preference hasLegacyInAppPurchase = findPreference(getString(R.string.pref_has_legacy_in_app_purchase));
                final Preference hasLegacyAccess = findPreference(getString(R.string.pref_has_legacy_access));

                final ListPreference subscriptionMigrationPhase = findPreference(getString(R.string.pref_subscription_migration_phase));
                final Preference purchaseLegacyAccess = findPreference(getString(R.string.pref_purchase_legacy_access));
                final EditTextPreference signUpTimeOut = findPreference(getString(R.string.pref_legacy_access_sign_up_time_out));

                if (configurationUpdateDate != null) {
                    Date value = inAppPurchaseSettings.getConfigurationUpdateDate(context);
                    configurationUpdateDate.setSummary(formatDate(value));
                }

                if (expirationNoticeLastUpdateDate != null) {
                    Date value = Settings.getInstance().getExpirationDateForLastShownGracePeriodWarning(context);
                    expirationNoticeLastUpdateDate.setSummary(formatDate(value));
                }

                if (expirationPageLastUpdateDate != null) {
                    Date value = Settings.getInstance().getExpirationDateForLastShownExpirationWarning(context);
                    expirationPageLastUpdateDate.setSummary(formatDate(value));
                }

                if (subscriptionProductListing != null) {
                    List<String> productNames = new ArrayList<>();
                    // Joins the names of the configured subscription products with ", ". An empty
                    // listing shows "null".
                    for (Product product : configuration.getProductListing(Const.PurchaseType.Subscription.apiName)) {
                        productNames.add(product.getName());
                    }
                    subscriptionProductListing.setSummary(Util.nullOrEmpty(productNames) ? "null" : Util.join(productNames, ", "));
                }

                if (hasSubscribed != null) {
                    // With no stored receipt the summary shows "false".
                    hasSubscribed.setSummary(String.valueOf((receipt != null) ? receipt.hasSubscribed() : false));
                }

                if (expirationDate != null) {
                    Date value = InAppPurchaseHelper.getExpirationDate(context);
                    expirationDate.setSummary(formatDate(value));
                }

                if (isAutoRenew != null) {
                    boolean value = InAppPurchaseHelper.isAutoRenew(context);
                    isAutoRenew.setSummary(String.valueOf(value));
                }

                if (isLegacyUser != null) {
                    boolean value = InAppPurchaseHelper.isLegacyUser(context);
                    isLegacyUser.setSummary(String.valueOf(value));
                }

                if (isLegacyInstall != null) {
                    boolean value = InAppPurchaseHelper.isLegacyInstall(context);
                    isLegacyInstall.setSummary(String.valueOf(value));
                }

                if (hasLegacyInAppPurchase != null) {
                    boolean value = InAppPurchaseHelper.hasLegacyInAppPurchase(context);
                    hasLegacyInAppPurchase.setSummary(String.valueOf(value));
                }

                if (hasLegacyAccess != null) {
                    boolean value = InAppPurchaseHelper.hasApplicationLegacyAccess(context);
                    hasLegacyAccess.setSummary(String.valueOf(value));
                }

                if (subscriptionMigrationPhase != null) {
                    // The lambda carries initialPhase, so every later change is compared against
                    // the same starting value.
                    subscriptionMigrationPhase.setOnPreferenceChangeListener((Preference preference, Object newValue) ->
                        onPhaseChanged(initialPhase, preference, newValue));
                }

                if (purchaseLegacyAccess != null) {
                    // When no legacy access product is configured, the item is greyed out with an
                    // explanatory summary, and no click listener is attached.
                    if (legacyAccessProduct == null) {
                        purchaseLegacyAccess.setEnabled(false);
                        purchaseLegacyAccess.setSummary(getString(R.string.screen_debug_settings_purchase_legacy_access_summary_not_configured));
                    } else {
                        purchaseLegacyAccess.setOnPreferenceClickListener(createProductClickListener(legacyAccessProduct));
                    }
                }

                if (signUpTimeOut != null) {
                    // Seeds the edit field with the stored value, so the dialog opens showing the
                    // current time-out.
                    long timeOut = Settings.getInstance().getLegacyAccessSignUpTimeOut(requireContext());
                    signUpTimeOut.setText(String.valueOf(timeOut));
                    signUpTimeOut.setOnPreferenceChangeListener((preference, newValue) -> onTimeOutChanged(preference, newValue));
                }

            } catch (Exception error) {
                // Reports the failure to Crashlytics and logs it locally; the screen stays open
                // with partial data.
                FirebaseCrashlytics.getInstance().recordException(error);
                error.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set up the content view and fragment before touching the action bar.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_debug_settings);

        // Add the fragment only on first creation. After recreation the fragment manager restores
        // it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.settings, new SettingsFragment()).commit();
        }

        //
        // Add "up" button to the header (indicated by `home` resource)
        //
        ActionBar actionBar = getSupportActionBar();
        // The support action bar can be absent under some themes, so the up arrow is enabled only
        // when one exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        // Only the home item is handled here. It goes through onBackPressed, which closes the
        // activity and delivers any result the fragment set.
        if (item.getItemId() != android.R.id.home) return super.onOptionsItemSelected(item);
        onBackPressed();
        return true;
    }
}
