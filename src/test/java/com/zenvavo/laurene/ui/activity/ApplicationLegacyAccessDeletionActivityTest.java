/*
 * Follows one legacy-access holder from sign-in through Settings to deleting the access, checking
 * each screen hand-off and the Settings list afterwards. Each activity is taken from the previous
 * one's started intents and started with the inherited start helper; results are passed back by
 * hand with receiveResult.
 */
package com.zenvavo.laurene.ui.activity;

import static android.app.Activity.RESULT_OK;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static com.zenvavo.laurene.Drive.drawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;

import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.laurene.R;
import com.zenvavo.laurene.ui.fragment.LegacyAccessDeletionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Legacy access deletion from Settings (ApplicationLegacyAccessDeletionActivity). */
@RunWith(RobolectricTestRunner.class)
public class ApplicationLegacyAccessDeletionActivityTest extends Screens {

    private SettingsActivity openSettings(MainActivity m) {
        drawer(m, R.string.drawer_preferences);
        return next(m, SettingsActivity.class);
    }

    /**
     * Items are matched by identity with the preference for the key; every match is clicked, and a
     * key with no preference clicks nothing and fails later.
     */
    private static void click(SettingsActivity s, String key) {
        ListView list = s.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == s.findPreference(key)) {
                shadowOf(list).performItemClick(i);
            }
        }
        idle();
    }

    @Test
    public void settingsDeleteEntrySignsInWithTheSameEmailAndDeletesTheAccess() {
        online(true);
        // A legacy purchase is recorded before MainActivity starts, so it offers the legacy
        // sign-in whose dialog the next lines accept.
        InAppPurchaseHelper.setLegacyInAppPurchaseForTesting(context, "laurene.paid");
        MainActivity m = main();
        answer(BUTTON_POSITIVE);
        ApplicationLegacyAccessSignInActivity signIn = start(ApplicationLegacyAccessSignInActivity.class, shadowOf(m).getNextStartedActivity());
        signIn(signIn, "paid@example.com");
        confirm(signIn);

        SettingsActivity settings = openSettings(m);
        Preference delete = settings.findPreference(context.getString(R.string.preference_key_delete_legacy_access));
        // The delete entry shows the email that created the access.
        assertEquals("paid@example.com", delete.getSummary());
        click(settings, delete.getKey());
        answer(BUTTON_POSITIVE);
        // The deletion screen is started for a result, and its intent is kept to deliver that
        // result to Settings below.
        Intent deletionIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        ApplicationLegacyAccessDeletionActivity deletion = start(ApplicationLegacyAccessDeletionActivity.class, deletionIntent);

        signIn(deletion, "other@example.com");
        assertEquals(context.getString(R.string.alert_message_legacy_access_does_not_exist), alert());
        // The same email with a capital letter is accepted, so the address is matched without
        // regard to case.
        signIn(deletion, "Paid@example.com");
        assertTrue(deletion.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LegacyAccessDeletionFragment);
        confirm(deletion);
        assertEquals(RESULT_OK, shadowOf(deletion).getResultCode());
        assertFalse(InAppPurchaseHelper.hasApplicationLegacyAccess(context));

        shadowOf(settings).receiveResult(deletionIntent, RESULT_OK, null);
        // After the result the delete entry is gone and the create entry has taken its place.
        assertNull(settings.findPreference(delete.getKey()));
        assertNotNull(settings.findPreference(context.getString(R.string.preference_key_create_legacy_access)));
    }
}
