/*
 * Tests of SettingsActivity opened from the calculator's drawer or by an engine request. They
 * check what each kind of preference writes to the engine (read through CCPref), to the shared
 * preferences and to the saved engine context blocks. Rows are clicked through the list adapter
 * and dialogs are answered through ShadowAlertDialog. After a return through Screens.back, the
 * calculator is driven again to show the setting took effect.
 */
package com.zenvavo.laurene.ui.activity;

import static com.zenvavo.laurene.Drive.display;
import static com.zenvavo.laurene.Drive.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccess;
import com.zenvavo.laurene.R;
import com.zenvavo.laurene.calccore.CalcCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** SettingsActivity, opened from the calculator as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends Screens {
    /**
     * The default shared preferences, holding the list values as strings and the saved engine
     * blocks under keys such as context0 and context2.
     */
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

    /** The drawer's Preferences item, clicked; returns the request it starts. */
    static IntentForResult openFromDrawer(MainActivity main) {
        clickText(main.findViewById(R.id.drawer_layout), main.getString(R.string.drawer_preferences));
        // This takes the pending request, so the caller gets it only once.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /**
     * A depth-first search for a TextView whose text equals the label. performClick returns true
     * only when a click listener ran, so a matching view without a listener lets the search go on.
     */
    static boolean clickText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v.performClick();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (clickText(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Taps a preference's row in the settings list. */
    static void click(SettingsActivity s, String key) {
        // Rows that are not Preferences, or have another key, are passed over. The click uses the
        // row's position as both position and id.
        ListAdapter adapter = s.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                s.getListView().performItemClick(null, i, i);
                // Idling lets the dialog or change started by the click show before the caller
                // looks.
                idle();
                return;
            }
        }
        fail("no preference " + key);
    }

    static int engineValue(String key) {
        // The value the engine currently holds for this setting.
        return new SettingsActivity.CCPref(key).value;
    }

    /** The model the saved context holds (block 0 of the engine stand-in: magic, then model). */
    int savedModel() {
        byte[] block = Base64.decode(sp.getString("context0", ""), 0);
        // Reads bytes 4 to 7 of the decoded block as a little-endian int.
        return ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
    }

    @Test
    public void drawerOpensSettingsAListValueIsWrittenAndStaysAfterReturningToTheCalculator() {
        MainActivity main = paidMain();
        press(main, 46, 1, 2);
        IntentForResult request = openFromDrawer(main);
        assertEquals(SettingsActivity.class.getName(), request.intent.getComponent().getClassName());
        // Settings is always requested with code 2, by the drawer and by the engine alike.
        assertEquals(2, request.requestCode);
        // Pausing main mimics settings covering it before the result is handed back.
        controller(main).pause();
        SettingsActivity s = start(SettingsActivity.class, request.intent);
        assertEquals("1/16", s.findPreference("DenominatorAccuracy").getSummary());

        click(s, "DenominatorAccuracy");
        // Picking list item 5 sets engine value 5, shown as 1/64.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 5, 5);
        idle();
        assertEquals("1/64", s.findPreference("DenominatorAccuracy").getSummary());
        assertEquals(5, engineValue("DenominatorAccuracy"));
        s.findViewById(R.id.PrefsDone).performClick();
        assertTrue(s.isFinishing());
        back(s, main, request.intent, Activity.RESULT_CANCELED, null);
        // After returning, the calculator shows 0 instead of the entry made before settings
        // opened.
        assertEquals("0", display());

        request = openFromDrawer(main);
        controller(main).pause();
        s = start(SettingsActivity.class, request.intent);
        // Reopening shows the chosen value kept both in the summary and as the stored string "5".
        assertEquals("1/64", s.findPreference("DenominatorAccuracy").getSummary());
        assertEquals("5", ((ListPreference) s.findPreference("DenominatorAccuracy")).getValue());
    }

    @Test
    public void theEnginesPreferencesRequestOpensSettingsAndIsClearedOnReturn() {
        MainActivity main = paidMain();
        press(main, 16, 17);
        // These key presses make the engine ask for preferences, and main starts SettingsActivity
        // on its own.
        assertTrue(CalcCore.isPreferences());
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(2, request.requestCode);

        SettingsActivity s = start(SettingsActivity.class, request.intent);
        back(s, main, request.intent, Activity.RESULT_CANCELED, null);
        // The return clears the engine's request, so the next keys compute 7 and start nothing.
        assertFalse(CalcCore.isPreferences());
        press(main, 4, 11, 3, 14);
        assertEquals("7", display());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    @Config(qualifiers = "de")
    public void checkboxesWriteOneOrZeroAndTrigModeReinitialisesTheSavedEngine() {
        MainActivity main = paidMain();
        IntentForResult request = openFromDrawer(main);
        SettingsActivity s = start(SettingsActivity.class, request.intent);
        // Each click on a checkbox toggles it, writing 1 then 0 to the engine.
        click(s, "ExponentEnabled");
        assertEquals(1, engineValue("ExponentEnabled"));
        click(s, "ExponentEnabled");
        assertEquals(0, engineValue("ExponentEnabled"));

        // Each TrigMode click rewrites the saved context, giving model 2, then 5.
        click(s, "TrigMode");
        assertEquals(2, savedModel());
        click(s, "TrigMode");
        assertEquals(5, savedModel());

        // The third click turns exponents back on, so the long entry shows in exponent form after
        // the return.
        click(s, "ExponentEnabled");
        back(s, main, request.intent, Activity.RESULT_CANCELED, null);
        press(main, 46, 1, 2, 3, 4, 5, 6, 7, 8, 9, 1, 2, 14);
        assertEquals("1.23457^10", display());
    }

    @Test
    public void resetAsksFirstCancelKeepsEverythingConfirmRestoresTheDefaultsSavesAndCloses() {
        MainActivity main = paidMain();
        SettingsActivity s = start(SettingsActivity.class, openFromDrawer(main).intent);
        click(s, "AreaUnit");
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        idle();
        // The saved block is kept so the reset can be shown to rewrite it.
        String saved = sp.getString("context2", null);

        click(s, "Reset");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.factory_reset_dialog_title), shadowOf(confirm).getTitle().toString());
        // Cancel keeps the screen open and leaves both the engine value and the stored string at
        // 2.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(s.isFinishing());
        assertEquals(2, engineValue("AreaUnit"));
        assertEquals("2", sp.getString("AreaUnit", null));

        click(s, "Reset");
        // Confirm restores the default 0 in the engine and in the preferences, rewrites context2,
        // and finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(s.isFinishing());
        assertEquals(0, engineValue("AreaUnit"));
        assertEquals("0", sp.getString("AreaUnit", null));
        assertNotEquals(saved, sp.getString("context2", null));
    }

    @Test
    public void theAccountCategoryOffersCreateOrDeleteWithTheAccountsEmail() {
        MainActivity main = paidMain();
        Intent intent = openFromDrawer(main).intent;
        // The account rows' keys come from resources. Create shows only without legacy access, and
        // delete only with it.
        String create = context.getString(R.string.preference_key_create_legacy_access);
        String delete = context.getString(R.string.preference_key_delete_legacy_access);
        SettingsActivity s = start(SettingsActivity.class, intent);
        assertNotNull(s.findPreference(create));
        assertNull(s.findPreference(delete));

        // Legacy access is set in the purchase library's Settings singleton, so a new
        // SettingsActivity built from the same intent shows delete, with the email as its summary.
        com.zenvavo.inapppurchasemanager.data.Settings.getInstance()
                .setApplicationLegacyAccess(context, new ApplicationLegacyAccess("user@mail.example"));
        s = start(SettingsActivity.class, intent);
        assertNull(s.findPreference(create));
        assertEquals("user@mail.example", s.findPreference(delete).getSummary());
    }
}
