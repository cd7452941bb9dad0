/*
 * Tests for NumberSettingsActivity, opened from a row in SettingsActivity and edited through its
 * keypad, unit keys, gestures and hardware keys. Before each test, settings is opened from the
 * paid calculator's drawer. edit clicks a row and builds the activity that row started for a
 * result. The saved value is then checked through the settings summary or the engine value read
 * with CCPref.
 */
package com.zenvavo.laurene.ui.activity;

import static com.zenvavo.laurene.Drive.display;
import static com.zenvavo.laurene.Drive.swipeRightAndDoubleTap;
import static com.zenvavo.laurene.ui.activity.SettingsActivityTest.click;
import static com.zenvavo.laurene.ui.activity.SettingsActivityTest.openFromDrawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.ui.view.UIButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** NumberSettingsActivity, opened from a number setting of SettingsActivity. */
@RunWith(RobolectricTestRunner.class)
public class NumberSettingsActivityTest extends Screens {
    /**
     * The eight unit key ids in the order keys() reports them. Only the visible ones are read.
     */
    private static final int[] UNIT_KEYS = {R.id.buttons1, R.id.buttons2, R.id.buttons3, R.id.buttons4,
            R.id.buttons5, R.id.buttons6, R.id.buttons7, R.id.buttons8};
    /**
     * Opened once per test and shared by edit and by direct clicks such as HapticFeedback.
     */
    private SettingsActivity settings;

    @Before
    public void openSettings() {
        MainActivity main = paidMain();
        settings = start(SettingsActivity.class, openFromDrawer(main).intent);
    }

    /**
     * Fails through click when no row has this key. Taking the started request consumes it.
     */
    private NumberSettingsActivity edit(String key) {
        click(settings, key);
        return start(NumberSettingsActivity.class, shadowOf(settings).getNextStartedActivityForResult().intent);
    }

    private static void tap(Activity a, int... ids) {
        for (int id : ids) a.findViewById(id).performClick();
    }

    /**
     * Builds space-separated "label=keycode" pairs for the visible unit keys. The result is an
     * empty string when none are visible.
     */
    private static String keys(Activity a) {
        StringBuilder b = new StringBuilder();
        for (int id : UNIT_KEYS) {
            UIButton key = a.findViewById(id);
            if (key.getVisibility() == View.VISIBLE) b.append(key.getText()).append('=').append(key.getKeyCode()).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void aLengthSettingRefusesAPlainNumberAndTakesSixInches() {
        click(settings, "Headroom");
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals("Headroom", request.getStringExtra("KEY"));
        // Pauses settings as the system does when the number screen covers it, before the result
        // comes back through back.
        controller(settings).pause();
        NumberSettingsActivity ns = start(NumberSettingsActivity.class, request);
        assertEquals(context.getString(R.string.pref_headroom), ((TextView) ns.findViewById(R.id.SettingsTitle)).getText().toString());
        // The display starts from the setting's current value.
        assertEquals("6ft 8in", display());

        // Clear then 6 gives a plain number with no unit. Done refuses it with the invaliddim
        // alert and keeps the screen open.
        tap(ns, R.id.buttonsClear, R.id.buttonsN6);
        ns.Done(null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.numbersettings_invaliddim), shadowOf(error).getMessage().toString());
        assertFalse(ns.isFinishing());
        error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling lets the dismissal posted by the neutral button run.
        idle();
        assertFalse(error.isShowing());

        // Adding the buttons7 unit makes the entry a length of 6 inches, which Done accepts with
        // RESULT_OK.
        tap(ns, R.id.buttons7);
        ns.Done(null);
        assertTrue(ns.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ns).getResultCode());
        // The result intent goes back to settings through the same request, and settings then
        // shows the new summary.
        back(ns, settings, request, Activity.RESULT_OK, shadowOf(ns).getResultIntent());
        assertEquals("6 in", settings.findPreference("Headroom").getSummary());
    }

    @Test
    public void unitKeysFollowTheSettingsTypeAndMetricLengthsGoThroughConv() {
        NumberSettingsActivity ns = edit("StudSpacing");
        // A length setting shows seven unit keys. The two metric sub-units carry negative key
        // codes.
        assertEquals("m=30 cm=-7 mm=-9 Yds=35 Ft=36 In=37 /=38", keys(ns));
        tap(ns, R.id.buttonsClear, R.id.buttonsN4, R.id.buttons2);
        assertEquals("4 cm", display());
        tap(ns, R.id.buttonsClear, R.id.buttonsN4, R.id.buttons3);
        assertEquals("4 mm", display());
        // Digits separated by unit keys and then equals reduce to 1/2. Trim drops the padding
        // around the displayed value.
        tap(ns, R.id.buttonsClear, R.id.buttonsN1, R.id.buttons8, R.id.buttonsN2, R.id.buttons7, R.id.buttonsNEQUAL);
        assertEquals("1/2", display().trim());

        // SpringAngle shows no unit keys. WeightVolume shows five weight-per-volume units with
        // codes 100 to 104.
        assertEquals("", keys(edit("SpringAngle")));
        assertEquals("MT/m³=100 kg/m³=101 T/Yd³=102 Lb/Yd³=103 Lb/Ft³=104", keys(edit("WeightVolume")));
    }

    @Test
    public void keysBackspaceGesturesAndHardwareKeysEditTheEntryAndTouchesVibrate() {
        NumberSettingsActivity ns = edit("SpringAngle");
        // 4 5 . 2 8 then backspace leaves 45.2. The gesture below takes that to 45.
        tap(ns, R.id.buttonsClear, R.id.buttonsN4, R.id.buttonsN5, R.id.buttonsNDOT, R.id.buttonsN2, R.id.buttonsN8, R.id.buttonsBKSP);
        assertEquals("45.2", display());
        swipeRightAndDoubleTap(ns.findViewById(R.id.numscreen));
        assertEquals("45", display());
        ns.onKeyDown(KeyEvent.KEYCODE_CLEAR, null);
        // Hardware keys after clear: 3, 9, DEL leaves 3, then + 1 = gives 4.
        for (int code : new int[]{KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_PLUS, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_EQUALS}) {
            ns.onKeyDown(code, null);
        }
        assertEquals("4", display());

        // Clicking the row turns haptic feedback on, so a touch down on any key starts the
        // vibrator.
        click(settings, "HapticFeedback");
        ns.findViewById(R.id.buttonsN5).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void backCommitsLikeDone() {
        NumberSettingsActivity ns = edit("WeightVolume");
        tap(ns, R.id.buttonsClear, R.id.buttonsN2, R.id.buttons2);
        // Back is consumed (true) and commits the entry like Done. Reading the engine afterwards
        // shows 2 kg/m³ was saved.
        assertTrue(ns.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertTrue(ns.isFinishing());
        assertEquals("2 kg/m³", new SettingsActivity.CCPref("WeightVolume").um.numberWithUnitString(1));
    }
}
