/*
 * Static helpers used across the app. The alert overloads all funnel into getAlert, which builds
 * an OK-only dialog. License checking pairs an asynchronous check with a blocking failure dialog
 * that ends the activity. Subscription and purchase helpers read the app and in-app-purchase
 * Settings singletons. The in-app purchase configuration falls back to one built from string
 * resources when none is stored. The file also holds small helpers for view lookup, haptic
 * feedback, first-install detection and reading a stream to a string.
 */
package com.zenvavo.laurene.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvavo.data.Version;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.Const.PostcodeType;
import com.zenvavo.inapppurchasemanager.Const.PurchaseType;
import com.zenvavo.inapppurchasemanager.data.Configuration;
import com.zenvavo.inapppurchasemanager.data.Country;
import com.zenvavo.inapppurchasemanager.data.Product;
import com.zenvavo.laurene.Const;
import com.zenvavo.laurene.R;
import com.zenvavo.laurene.external.LicensePolicy;
import com.zenvavo.laurene.ui.view.LaureneLayout;
import com.zenvavo.util.Util;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Collection of helper functions.
 */
public final class Helper
{
    /**
     * Runs from the failure dialog's dismiss listener. Either button or any other dismissal
     * therefore ends the activity.
     */
    private static void finishActivity(Activity activity, DialogInterface dialog)
    {
        activity.finish();
    }

    private static void openMarketPage(Activity activity, DialogInterface dialog, int which)
    {
        // Points a VIEW intent at this app's own store listing, using its package name.
        String marketUrl = "http://market.android.com/details?id=" + activity.getPackageName();
        Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse(marketUrl));
        activity.startActivity(marketIntent);
    }

    public static void showAlert(@NonNull Context context, @Nullable String title, @Nullable String message)
    {
        // Defaults to cancelable with no listener, so OK only dismisses the dialog.
        showAlert(context, title, message, true, null);
    }

    public static void showAlert(
            @NonNull Context context,
            @Nullable String title,
            @Nullable String message,
            boolean isCancelable,
            @Nullable DialogInterface.OnClickListener onClickListener
    )
    {
        getAlert(context, title, message, isCancelable, onClickListener).show();
    }

    public static void showErrorAlert(@NonNull Context context, @NonNull Exception e)
    {
        // getMessage may return null, which gives an alert with only the error title.
        showErrorAlert(context, e.getMessage());
    }

    public static void showErrorAlert(@NonNull Context context, @Nullable String message)
    {
        showAlert(context, context.getString(R.string.general_alert_title_error), message);
    }

    public static AlertDialog getAlert(@NonNull Context context, @Nullable String title, @Nullable String message)
    {
        return getAlert(context, title, message, true, null);
    }

    public static AlertDialog getAlert(
            @NonNull Context context,
            @Nullable String title,
            @Nullable String message,
            boolean isCancelable,
            @Nullable DialogInterface.OnClickListener onClickListener
    )
    {
        // create() does not show the dialog; callers must call show(), as showAlert does.
        return new AlertDialog
                .Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.general_alert_button_ok, onClickListener)
                .setCancelable(isCancelable)
                .create();
    }

    public static AlertDialog getErrorAlert(@NonNull Context context, @NonNull Exception e)
    {
        return getErrorAlert(context, e.getMessage());
    }

    public static AlertDialog getErrorAlert(@NonNull Context context, @Nullable String message)
    {
        return Helper.getAlert(context, context.getString(R.string.general_alert_title_error), message);
    }

    @NonNull
    public static LicenseChecker checkLicense(@NonNull Context context, @NonNull LicenseCheckerCallback callback)
    {
        String deviceId =
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Construct the LicenseChecker with a Policy.
        AESObfuscator obfuscator = new AESObfuscator(Const.SALT, context.getPackageName(), deviceId);
        LicensePolicy policy = new LicensePolicy(context, obfuscator);
        LicenseChecker checker = new LicenseChecker(context, policy,
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwa6o3dfysOp50EM6yO18gAT24EK8aKnC/rZLfMLrQhk5banwx2d4QudFwdhFZmhlQt8TGbU+KoG3Wg5vjxysVmL8L33cqj9wy8DwL+tBg5o/XBvwsl0BR+ntg5HNlBZlahAS7/Bg/9cL94DxouXP62teWqoYI7/0RAIIAMn1VNnUD6lXKs9U1QHcEuuvG0QUrWMCKhZoJes1Sy+Uwp2rqIUIJIi50R5KmNLRFRUoydT1qSB6uS/5PIRX8tK+7TovmlEBDyGnkR+1XJcrDMjOGlA4gUJD+EH1/16esJt9L5ZWc7ulgglQYs85No9TL22ZuShJ+EcYxQkjI+5awq0rUQIDAQAB");
        // checkAccess returns at once and reports the result later through the callback. The
        // checker is returned so the caller keeps a handle to it.
        checker.checkAccess(callback);
        return checker;
    }

    @NonNull
    public static Dialog createLicenseFailureDialog(@NonNull Activity activity)
    {
        // Not cancelable, so Back cannot skip it. Buy opens the store listing and Quit just
        // dismisses; in both cases the dismiss listener then finishes the activity.
        return new AlertDialog
                .Builder(activity)
                .setTitle(R.string.unlicensed_dialog_title)
                .setMessage(R.string.unlicensed_dialog_body)
                .setPositiveButton(R.string.buy_button, (dialog, which) -> openMarketPage(activity, dialog, which))
                .setNegativeButton(R.string.quit_button, null)
                .setCancelable(false)
                .setOnDismissListener((dialog) -> finishActivity(activity, dialog))
                .create();
    }

    /**
     * Returns an exception carrying the user-friendly message that should
     * be displayed in the event of a forced API error.
     */
    public static Exception getApiForcedError(@NonNull Context context)
    {
        String forcedErrorMessage =
                context.getString(R.string.alert_message_api_forced_error);
        return new Exception(forcedErrorMessage);
    }

    /**
     * Creates an {@link AppException} from a regular {@link Exception}.
     */
    public static AppException getAppException(@NonNull Context context, @NonNull Exception e)
    {
        // An existing AppException is returned unchanged, so repeated conversion keeps its
        // original title and message.
        if (e instanceof AppException)
        {
            return (AppException) e;
        }
        else
        {
            String alertTitle =
                    context.getString(R.string.general_alert_title_error);

            String alertMessage = "";
            // When offline, the generic network message replaces the exception's own text. Online,
            // the localized message is used, and it may be null.
            if (!Util.isNetworkAvailable(context))
            {
                alertMessage = context.getString(R.string.alert_message_network_offline_base);
            }
            else
            {
                alertMessage = e.getLocalizedMessage();
            }

            return new AppException(alertTitle, alertMessage);
        }
    }

    /**
     * Returns the nearest ancestor that is a LaureneLayout, counting the view itself. If none is
     * found before the top of the hierarchy, it returns the root view.
     */
    public static View findRootView(View thisView)
    {
        View rootView = thisView.getRootView();
        View ancestor = thisView;

        // Stops at the root, so the cast of getParent() is never applied above the top view.
        while ((ancestor != rootView) && !(ancestor instanceof LaureneLayout))
        {
            ancestor = (View) ancestor.getParent();
        }

        return ancestor;
    }

    public static boolean isBuildAutomationTesting()
    {
        return false;
    }

    public static void vibrateIfNeeded(@NonNull Context context)
    {
        // Does nothing unless haptic feedback is enabled in the app's settings.
        if (com.zenvavo.laurene.data.Settings.getInstance().hasHapticFeedback(context))
        {
            int sdkVersion = android.os.Build.VERSION.SDK_INT;
            Vibrator vibrator =
                    (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (sdkVersion >= Build.VERSION_CODES.O)
            {
                // Both branches vibrate for 60 ms: VibrationEffect on API 26+, the older duration
                // overload below that.
                vibrator.vibrate(VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE));
            }
            else
            {
                vibrator.vibrate(60);
            }
        }
    }

    public static Version getCurrentVersion()
    {
        return Version.newVersion("10.15.19");
    }

    public static Version getFirstSubscriptionVersion(@NonNull Context context)
    {
        String subscriptionVersionName =
                context.getString(R.string.first_subscription_version);
        return Version.newVersion(subscriptionVersionName);
    }

    /**
     * Checks if subscriptions could have been acquired on this version of the application.
     */
    public static boolean hasSubscriptions(@NonNull Context context)
    {
        Const.SubscriptionMigrationPhase phase =
                com.zenvavo.laurene.data.Settings.getInstance().getSubscriptionMigrationPhase(context);
        // Only the Default phase uses a version comparison; any other phase gives true only when
        // it is AfterSubscriptions.
        if (phase == Const.SubscriptionMigrationPhase.Default)
        {
            Version firstSubscriptionVersion = getFirstSubscriptionVersion(context);
            // A null version from newVersion, for example when the resource cannot be parsed,
            // counts as no subscriptions.
            if (firstSubscriptionVersion == null)
            {
                return false;
            }
            else
            {
                // Subscriptions were available before the current version was launched.
                return getCurrentVersion().compareTo(firstSubscriptionVersion) >= 0;
            }
        }
        return phase == Const.SubscriptionMigrationPhase.AfterSubscriptions;
    }

    public static boolean isInGracePeriod(@NonNull Context context)
    {
        return InAppPurchaseHelper.isInGracePeriod(context, 432000L);
    }

    @NonNull
    public static Configuration getInAppPurchaseManagerConfiguration(@NonNull Context context)
    {
        try
        {
            Configuration configuration =
                    com.zenvavo.inapppurchasemanager.data.Settings.getInstance().getConfiguration(context);
            // A stored null configuration also falls through to the resource-built one.
            if (configuration != null)
            {
                return configuration;
            }
        }
        catch (Exception e)
        {
            // Failures are reported and printed but not rethrown, so callers always get a
            // configuration.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // Fall back to this method as a last resort.
        return getInAppPurchaseManagerConfigurationFromResources(context);
    }

    @NonNull
    public static Configuration getInAppPurchaseManagerConfigurationFromResources(@NonNull Context context)
    {
        final String[] oneTimeProductIds =
                context
                        .getResources()
                        .getStringArray(R.array.one_time_product_ids);
        final String[] subscriptionProductIds =
                context
                        .getResources()
                        .getStringArray(R.array.subscription_product_ids);
        final String[] oneTimeListingProductIds =
                context
                        .getResources()
                        .getStringArray(R.array.one_time_product_listing_product_ids);
        final String[] subscriptionListingProductIds =
                context
                        .getResources()
                        .getStringArray(R.array.subscription_product_listing_product_ids);

        // Fish out a list of all possible countries.
        final Set<String> countryCodes = new TreeSet<>();
        // Device locales supply the country list. Many locales share a country, and the TreeSet
        // makes each code appear once, in sorted order.
        for (Locale locale : Locale.getAvailableLocales())
        {
            String countryCode = locale.getCountry();
            // Keeps only all-letter country codes, so numeric region codes are dropped.
            if (StringUtils.isAlpha(countryCode))
            {
                countryCodes.add(countryCode);
            }
        }

        final List<Country> countries = new ArrayList<>();
        for (String countryCode : countryCodes)
        {
            // Every country is created with an optional postcode.
            countries
                .add(new Country(countryCode, PostcodeType.Optional));
        }

        final List<Product> products = new ArrayList<>();
        for (String productId : oneTimeProductIds)
        {
            // One-time products are added before subscriptions, so that order is kept in the
            // product list.
            products.add(new Product(productId, PurchaseType.OneTime));
        }
        for (String productId : subscriptionProductIds)
        {
            products.add(new Product(productId, PurchaseType.Subscription));
        }

        final List<Product> oneTimeListingProducts = new ArrayList<>();
        for (String productId : oneTimeListingProductIds)
        {
            oneTimeListingProducts.add(new Product(productId, PurchaseType.OneTime));
        }
        final List<Product> subscriptionListingProducts = new ArrayList<>();
        for (String productId : subscriptionListingProductIds)
        {
            subscriptionListingProducts.add(new Product(productId, PurchaseType.Subscription));
        }

        // Listings are keyed by each purchase type's API name, one list per type.
        final Map<String, List<Product>> productListings = new TreeMap<>();
        productListings.put(PurchaseType.OneTime.apiName, oneTimeListingProducts);
        productListings.put(PurchaseType.Subscription.apiName, subscriptionListingProducts);

        return new Configuration(countries, products, productListings);
    }

    public static Product getLegacyAccessProduct(@NonNull Context context)
    {
        String productName = context.getString(R.string.legacy_access_product_id);
        // An empty or missing resource value yields null, meaning no legacy product is configured.
        return !Util.nullOrEmpty(productName) ?
                new Product(productName, PurchaseType.OneTime) :
                null;
    }

    public static boolean isFirstInstall(Context context) {
        try
        {
            PackageInfo packageInfo =
                    context
                            .getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0);
            // Equal install and update times mean the app has not been updated since install. Any
            // lookup failure is treated as not a first install.
            return packageInfo.firstInstallTime == packageInfo.lastUpdateTime;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String readAll(InputStream inputStream) throws IOException
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count = 0;

        // Reads 1 KB chunks until read returns -1 at end of stream. The stream is not closed here,
        // so the caller stays responsible for it.
        while ((count = inputStream.read(buffer)) > 0)
        {
            byteArrayOutputStream.write(buffer, 0, count);
        }

        // The collected bytes are decoded with the platform default charset.
        return byteArrayOutputStream.toString();
    }
}
