/*
 * Checks that the debug settings screen reports the recorded purchase state and that its entries
 * act: the migration phase list sets the activity's result, the time-out field stores a typed
 * value, the purchase entry sends local broadcasts, and Up finishes. State is set through
 * InAppPurchaseHelper's testing setters before the activity starts.
 */
package com.zenvavo.laurene.ui.activity;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceFragmentCompat;

import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.laurene.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The debug settings screen (DebugSettingsActivity), which the host starts. */
@RunWith(RobolectricTestRunner.class)
public class DebugSettingsActivityTest extends Screens {

    /**
     * Clicks the phase entry, then the item at position in the dialog it opens; idling after each
     * lets the dialog appear and the choice be applied.
     */
    private static void choosePhase(PreferenceFragmentCompat f, int position) {
        f.findPreference("SubscriptionMigrationPhase").performClick();
        idle();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(position);
        idle();
    }

    @Test
    public void showsThePurchaseStateAndItsEntriesAct() {
        idle();
        // One day ahead: 86,400,000 ms is 24 hours.
        Date expiration = new Date(System.currentTimeMillis() + 86400000L);
        InAppPurchaseHelper.setSubscriptionForTesting(context, expiration, true);
        InAppPurchaseHelper.setLegacyInAppPurchaseForTesting(context, "laurene.paid");
        DebugSettingsActivity a = start(DebugSettingsActivity.class, null);
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.settings);
        String[] keys = {"SubscriptionProductListing", "HasSubscribed", "ExpirationDate", "IsAutoRenew", "IsLegacyUser",
                "IsLegacyInstall", "HasLegacyInAppPurchase", "HasLegacyAccess", "ExpirationDateForLastShownExpirationWarning"};
        // Values pair with keys by index; a purchase with no access makes HasLegacyInAppPurchase
        // true but HasLegacyAccess false, and a never-shown warning reads as the text null.
        String[] values = {"laurene.subscription.monthly, laurene.subscription.yearly", "true", expiration.toString(), "true", "true",
                "false", "true", "false", "null"};
        for (int i = 0; i < keys.length; i++) {
            // The key is the failure message, so a mismatch names the entry.
            assertEquals(keys[i], values[i], f.findPreference(keys[i]).getSummary().toString());
        }
        assertNotEquals("null", f.findPreference("ConfigurationUpdateDate").getSummary().toString());

        choosePhase(f, 2);
        assertEquals(RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("CHANGED_SUBSCRIPTION_MIGRATION_PHASE", false));
        choosePhase(f, 0);
        // The default of true shows the extra is present and set to false.
        assertEquals(false, shadowOf(a).getResultIntent().getBooleanExtra("CHANGED_SUBSCRIPTION_MIGRATION_PHASE", true));

        f.findPreference("LegacyAccessSignUpTimeOut").performClick();
        idle();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(android.R.id.edit)).setText("120");
        // The value typed into the dialog's edit field is saved by the positive button.
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("120", f.findPreference("LegacyAccessSignUpTimeOut").getSummary().toString());

        List<String> broadcasts = new ArrayList<>();
        IntentFilter transaction = new IntentFilter("TRANSACTION_PENDING");
        transaction.addAction("TRANSACTION_COMPLETE");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Each broadcast is recorded as its action and its ERROR extra, so order and
                // errors can be checked.
                broadcasts.add(intent.getAction() + " " + intent.getSerializableExtra("ERROR"));
            }
        }, transaction);
        f.findPreference("PurchaseLegacyAccess").performClick();
        idle();
        assertEquals("TRANSACTION_PENDING null", broadcasts.get(0));
        // Pending comes first with no error, then complete carrying the failed payment message.
        assertTrue(broadcasts.get(1).startsWith("TRANSACTION_COMPLETE") && broadcasts.get(1).endsWith("payment not completed: billing stand-in"));

        // The home item is the action bar's Up button.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }
}
