/*
 * Drives the subscription screen and the checks MainActivity makes at start, using the Screens
 * helpers, Robolectric shadows and the purchase library's test setters. Each test first stores a
 * subscription state (an expiration date and a flag) or a product configuration. It then starts
 * the activities and reads what they show: the latest alert, the next started activity and the
 * product list rows. Work the screen posts, such as loading products, validating receipts and
 * retrying, runs only when idle() or the shadow main looper advances, so each assertion about its
 * result comes after such a step.
 */
package com.zenvavo.laurene.ui.activity;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static com.zenvavo.laurene.Drive.display;
import static com.zenvavo.laurene.Drive.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.zenvavo.inapppurchasemanager.Const.PurchaseType;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.InAppPurchaseManager;
import com.zenvavo.inapppurchasemanager.data.Configuration;
import com.zenvavo.inapppurchasemanager.data.Product;
import com.zenvavo.inapppurchasemanager.data.Settings;
import com.zenvavo.inapppurchasemanager.errors.BillingClientException;
import com.zenvavo.laurene.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/** The subscription flow of MainActivity and the subscription screen (SubscriptionActivity). */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest extends Screens {
    /**
     * Milliseconds in a day, 24 × 60 × 60 × 1000 = 86,400,000. Expiration dates below are placed
     * whole days before or after the current clock.
     */
    private static final long DAY = 86400000L;

    /**
     * The exact text of the expired-subscription alert: the offline-alert format with the expired
     * warning filled in. Tests compare alerts with it using equals, not contains.
     */
    private String expired() {
        return context.getString(R.string.alert_message_network_offline, context.getString(R.string.warning_subscription_expired));
    }

    /**
     * Builds the row view at that position from the adapter, with no view to recycle, and reads
     * the text of the TextView with the given id. An id that is missing or is not a TextView fails
     * the test with an exception.
     */
    private static String row(ListView list, int position, int field) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(field)).getText().toString();
    }

    @Test
    public void unpaidStartShowsTheScreenWhichListsRefusesPaymentAndLinksOut() {
        // An unpaid start: MainActivity opens the subscription screen itself, and idle() lets the
        // product list load before it is read.
        online(true);
        SubscriptionActivity s = next(main(), SubscriptionActivity.class);
        idle();
        ListView list = s.findViewById(R.id.iap_options_list);
        // Two products are listed: the first row carries the trial text and the second the yearly
        // price.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Laurene Subscription Monthly (billing stand-in)", row(list, 0, R.id.product_title));
        assertEquals("$99.99 per year", row(list, 1, R.id.product_price));
        assertEquals("Includes a free trial of 1 week", row(list, 0, R.id.product_trial));

        // Subscribe with nothing selected alerts at once. After row 0 is selected, the purchase
        // attempt ends with the payment error only once the looper runs.
        s.findViewById(R.id.subscribe_button).performClick();
        assertEquals(s.getString(R.string.subscription_product_not_selected_alert_message), alert());
        shadowOf(list).performItemClick(0);
        s.findViewById(R.id.subscribe_button).performClick();
        idle();
        assertEquals(s.getString(R.string.screen_subscription_error_payment), alert());

        // Verification is asynchronous: the completion flag is still false straight after the call
        // and becomes true only after idle(). With no stored subscription the outcome is the
        // no-subscription alert.
        s.pressedVerifyReceipt(null);
        assertFalse(InAppPurchaseManager.getInstance(s).getIsReceiptValidationComplete().getValue());
        idle();
        assertTrue(InAppPurchaseManager.getInstance(s).getIsReceiptValidationComplete().getValue());
        assertEquals(s.getString(R.string.screen_subscription_error_no_subscription), alert());

        // The paid-user button asks for the terms first. Only the positive answer starts the
        // legacy sign-in screen, and it is started for a result.
        s.findViewById(R.id.paid_user_button).performClick();
        assertEquals(s.getString(R.string.legacy_user_terms_dialog_message), alert());
        answer(BUTTON_POSITIVE);
        assertEquals(ApplicationLegacyAccessSignInActivity.class.getName(),
                shadowOf(s).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Privacy and terms each start a view intent for a fixed page, and back finishes the
        // screen.
        s.pressedPrivacy(null);
        assertEquals("https://www.vendor.example/privacy", shadowOf(s).getNextStartedActivity().getDataString());
        s.pressedTerms(null);
        assertEquals("https://www.vendor.example/terms", shadowOf(s).getNextStartedActivity().getDataString());
        s.onBackPressed();
        assertTrue(s.isFinishing());
    }

    @Test
    public void restorePurchasesClosesTheScreenOnceSubscribedAndTheCalculatorWorks() {
        MainActivity m = main();
        SubscriptionActivity s = next(m, SubscriptionActivity.class);
        idle();
        // A subscription that expires a day from now is stored after the screen has loaded, so
        // only the restore press can find it. The screen then finishes itself.
        InAppPurchaseHelper.setSubscriptionForTesting(context, new Date(System.currentTimeMillis() + DAY), true);
        s.pressedVerifyReceipt(null);
        idle();
        assertTrue(s.isFinishing());
        // Returning RESULT_CANCELED to MainActivity must not close it: the key sequence that
        // follows yields 5, so the calculator stays usable.
        back(s, m, s.getIntent(), Activity.RESULT_CANCELED, null);
        assertFalse(m.isFinishing());
        press(m, 46, 2, 11, 3, 14);
        assertEquals("5", display());
    }

    @Test
    public void expiryAlertShowsOncePerExpirationDateAndOpensTheScreenWithoutTrial() {
        // Expired ten days ago with the flag false: MainActivity shows the expired alert and opens
        // nothing until the alert is answered.
        InAppPurchaseHelper.setSubscriptionForTesting(context, new Date(System.currentTimeMillis() - 10 * DAY), false);
        MainActivity m = main();
        assertEquals(expired(), alert());
        assertNull(shadowOf(m).getNextStartedActivityForResult());
        answer(BUTTON_POSITIVE);
        SubscriptionActivity s = next(m, SubscriptionActivity.class);
        idle();
        ListView list = s.findViewById(R.id.iap_options_list);
        // Without trial eligibility, both the first row and the Subscribe button use the
        // not-eligible texts.
        assertEquals(s.getString(R.string.product_item_trial_not_eligible), row(list, 0, R.id.product_trial));
        assertEquals(s.getString(R.string.subscribe_button_text_not_eligible_for_trial), ((TextView) s.findViewById(R.id.subscribe_button)).getText().toString());
        close();

        // A second start with the same expiration date shows no alert and opens the subscription
        // screen directly.
        m = main();
        assertNull(alert());
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(m).getNextStartedActivityForResult().intent.getComponent().getClassName());
        close();

        // A different expiration date, nine days ago, counts as a new expiry, so the alert shows
        // again.
        InAppPurchaseHelper.setSubscriptionForTesting(context, new Date(System.currentTimeMillis() - 9 * DAY), false);
        main();
        assertEquals(expired(), alert());
    }

    @Test
    public void gracePeriodAlertShowsOnceOfflineAndEndsAfterFiveDays() {
        // Expired one day ago with the flag true: while online, no alert is shown at start.
        Date expiration = new Date(System.currentTimeMillis() - DAY);
        InAppPurchaseHelper.setSubscriptionForTesting(context, expiration, true);
        online(true);
        main();
        assertNull(alert());
        close();

        // Offline, the alert names the expiration date in the default date format, and the
        // subscription screen is not opened.
        online(false);
        MainActivity m = main();
        assertTrue(alert().contains(DateFormat.getDateInstance().format(expiration)));
        assertNull(shadowOf(m).getNextStartedActivityForResult());
        close();
        // Clearing the recorded dialogs means the next alert() sees only dialogs from the
        // following start, and that start shows none: the offline alert appears once.
        ShadowAlertDialog.reset();
        main();
        assertNull(alert());
        close();

        // Six days past expiration, beyond the five days the test name gives, the start shows the
        // plain expired alert instead.
        InAppPurchaseHelper.setSubscriptionForTesting(context, new Date(System.currentTimeMillis() - 6 * DAY), true);
        main();
        assertEquals(expired(), alert());
    }

    @Test
    public void paidUserKeepsTheCalculatorAndLegacyUserIsOfferedAccessOncePerScreen() {
        // A subscription running a day ahead: no alert, no subscription screen, and the calculator
        // computes 5.
        InAppPurchaseHelper.setSubscriptionForTesting(context, new Date(System.currentTimeMillis() + DAY), true);
        MainActivity m = main();
        assertNull(alert());
        assertNull(shadowOf(m).getNextStartedActivityForResult());
        press(m, 46, 2, 11, 3, 14);
        assertEquals("5", display());
        close();

        // Expiration at the epoch with the flag false, plus a stored legacy purchase: the start
        // offers legacy access instead.
        InAppPurchaseHelper.setSubscriptionForTesting(context, new Date(0), false);
        InAppPurchaseHelper.setLegacyInAppPurchaseForTesting(context, "laurene.paid");
        m = main();
        assertEquals(context.getString(R.string.alert_add_legacy_access_message), alert());
        // After the recorded dialogs are cleared, a pause and resume of the same MainActivity
        // shows no new offer.
        ShadowAlertDialog.reset();
        controller(m).pause().resume();
        assertNull(alert());
        close();
        // A new MainActivity offers legacy access again. Its positive answer starts the sign-in
        // screen with a plain startActivity, not for a result.
        m = main();
        answer(BUTTON_POSITIVE);
        assertEquals(ApplicationLegacyAccessSignInActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedLoadWaitsForTheNetworkRetriesByPolicyAndNamesBillingUnavailable() {
        idle();
        // The stored configuration lists a one-time product as a subscription: the store refuses it.
        Settings.getInstance().setConfiguration(context, new Configuration(new ArrayList<>(), new ArrayList<>(),
                Collections.singletonMap(PurchaseType.Subscription.apiName, Collections.singletonList(new Product("laurene.legacy.access", PurchaseType.OneTime)))));
        // Started directly while offline, the screen shows the base network-offline alert and
        // waits.
        SubscriptionActivity s = start(SubscriptionActivity.class, null);
        idle();
        assertEquals(s.getString(R.string.alert_message_network_offline_base), alert());
        ShadowAlertDialog.reset();

        // Going online and firing the registered callback's onAvailable unregisters the callback
        // after that one call, so the callback set is empty.
        online(true);
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        shadowOf(manager).getNetworkCallbacks().iterator().next().onAvailable(manager.getActiveNetwork());
        assertTrue(shadowOf(manager).getNetworkCallbacks().isEmpty());
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Retry delays of 2500, 5000, 10000, 20000 and 40000 ms add up to 77,500 ms. At 77,400 ms
        // the failure has not been reported; 200 ms later, at 77,600 ms, the alert naming the
        // refused product appears.
        looper.idleFor(Duration.ofMillis(2500 + 5000 + 10000 + 20000 + 40000 - 100));
        assertNull(alert());
        looper.idleFor(Duration.ofMillis(200));
        assertTrue(alert().contains("laurene.legacy.access"));

        // A TRANSACTION_COMPLETE local broadcast whose ERROR extra is a BILLING_UNAVAILABLE
        // BillingClientException becomes the billing-unavailable alert once idle() runs.
        Intent complete = new Intent("TRANSACTION_COMPLETE");
        complete.putExtra("ERROR", new BillingClientException(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "unavailable"));
        LocalBroadcastManager.getInstance(s).sendBroadcast(complete);
        idle();
        assertEquals(s.getString(R.string.screen_subscription_error_billing_unavailable), alert());
    }
}
