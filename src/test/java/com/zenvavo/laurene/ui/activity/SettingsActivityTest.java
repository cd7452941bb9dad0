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
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccess;
import com.zenvavo.laurene.R;
import com.zenvavo.laurene.calccore.CalcCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** SettingsActivity, opened from the calculator as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    final List<ActivityController<?>> started = new ArrayList<>();
    final Context context = RuntimeEnvironment.getApplication();
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void paid() {
        InAppPurchaseHelper.setSubscriptionForTesting(context, new Date(System.currentTimeMillis() + 86400000L), true);
    }

    @After
    public void close() {
        for (int i = started.size() - 1; i >= 0; i--) started.get(i).pause().stop().destroy();
        started.clear();
    }

    <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller;
    }

    /** Finishes the top activity as the system does and hands its result to the one below. */
    void back(ActivityController<?> top, ActivityController<?> below, Intent request, int code, Intent data) {
        top.pause().stop().destroy();
        started.remove(top);
        shadowOf(below.get()).receiveResult(request, code, data);
        below.resume();
    }

    /** The drawer's Preferences item, clicked; returns the request it starts. */
    static IntentForResult openFromDrawer(MainActivity main) {
        clickText(main.findViewById(R.id.drawer_layout), main.getString(R.string.drawer_preferences));
        return shadowOf(main).getNextStartedActivityForResult();
    }

    static boolean clickText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v.performClick();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (clickText(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Taps a preference's row in the settings list. */
    static void click(SettingsActivity s, String key) {
        ListAdapter adapter = s.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                s.getListView().performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("no preference " + key);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int engineValue(String key) {
        return new SettingsActivity.CCPref(key).value;
    }

    /** The model the saved context holds (block 0 of the engine stand-in: magic, then model). */
    int savedModel() {
        byte[] block = Base64.decode(sp.getString("context0", ""), 0);
        return ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
    }

    @Test
    public void drawerOpensSettingsAListValueIsWrittenAndStaysAfterReturningToTheCalculator() {
        ActivityController<MainActivity> mc = start(MainActivity.class, null);
        press(mc.get(), 46, 1, 2);
        IntentForResult request = openFromDrawer(mc.get());
        assertEquals(SettingsActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(2, request.requestCode);
        mc.pause();
        ActivityController<SettingsActivity> sc = start(SettingsActivity.class, request.intent);
        SettingsActivity s = sc.get();
        assertEquals("1/16", s.findPreference("DenominatorAccuracy").getSummary());

        click(s, "DenominatorAccuracy");
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 5, 5);
        idle();
        assertEquals("1/64", s.findPreference("DenominatorAccuracy").getSummary());
        assertEquals(5, engineValue("DenominatorAccuracy"));
        s.findViewById(R.id.PrefsDone).performClick();
        assertTrue(s.isFinishing());
        back(sc, mc, request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("0", display());

        request = openFromDrawer(mc.get());
        mc.pause();
        s = start(SettingsActivity.class, request.intent).get();
        assertEquals("1/64", s.findPreference("DenominatorAccuracy").getSummary());
        assertEquals("5", ((ListPreference) s.findPreference("DenominatorAccuracy")).getValue());
    }

    @Test
    public void theEnginesPreferencesRequestOpensSettingsAndIsClearedOnReturn() {
        ActivityController<MainActivity> mc = start(MainActivity.class, null);
        press(mc.get(), 16, 17);
        assertTrue(CalcCore.isPreferences());
        IntentForResult request = shadowOf(mc.get()).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(2, request.requestCode);

        ActivityController<SettingsActivity> sc = start(SettingsActivity.class, request.intent);
        back(sc, mc, request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(CalcCore.isPreferences());
        press(mc.get(), 4, 11, 3, 14);
        assertEquals("7", display());
        assertNull(shadowOf(mc.get()).getNextStartedActivityForResult());
    }

    @Test
    public void checkboxesWriteOneOrZeroAndTrigModeReinitialisesTheSavedEngine() {
        ActivityController<MainActivity> mc = start(MainActivity.class, null);
        SettingsActivity s = start(SettingsActivity.class, openFromDrawer(mc.get()).intent).get();
        click(s, "ExponentEnabled");
        assertEquals(1, engineValue("ExponentEnabled"));
        click(s, "ExponentEnabled");
        assertEquals(0, engineValue("ExponentEnabled"));

        click(s, "TrigMode");
        assertEquals(2, savedModel());
        click(s, "TrigMode");
        assertEquals(5, savedModel());

    }

    @Test
    public void resetAsksFirstCancelKeepsEverythingConfirmRestoresTheDefaultsSavesAndCloses() {
        ActivityController<MainActivity> mc = start(MainActivity.class, null);
        SettingsActivity s = start(SettingsActivity.class, openFromDrawer(mc.get()).intent).get();
        click(s, "AreaUnit");
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        idle();
        String saved = sp.getString("context2", null);

        click(s, "Reset");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.factory_reset_dialog_title), shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(s.isFinishing());
        assertEquals(2, engineValue("AreaUnit"));
        assertEquals("2", sp.getString("AreaUnit", null));

        click(s, "Reset");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(s.isFinishing());
        assertEquals(0, engineValue("AreaUnit"));
        assertEquals("0", sp.getString("AreaUnit", null));
        assertNotEquals(saved, sp.getString("context2", null));
    }

    @Test
    public void theAccountCategoryOffersCreateOrDeleteWithTheAccountsEmail() {
        ActivityController<MainActivity> mc = start(MainActivity.class, null);
        Intent intent = openFromDrawer(mc.get()).intent;
        String create = context.getString(R.string.preference_key_create_legacy_access);
        String delete = context.getString(R.string.preference_key_delete_legacy_access);
        SettingsActivity s = start(SettingsActivity.class, intent).get();
        assertNotNull(s.findPreference(create));
        assertNull(s.findPreference(delete));

        com.zenvavo.inapppurchasemanager.data.Settings.getInstance()
                .setApplicationLegacyAccess(context, new ApplicationLegacyAccess("user@mail.example"));
        s = start(SettingsActivity.class, intent).get();
        assertNull(s.findPreference(create));
        assertEquals("user@mail.example", s.findPreference(delete).getSummary());
    }
}
