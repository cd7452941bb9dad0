/*
 * Drives the older calculator through its launcher activity Laurene and the screens it starts:
 * keys, hardware keys, touch gestures, long presses, the options menu and the preference screens.
 * Every activity is built through start(), which records its controller. close() then tears the
 * activities down in reverse order after each test, or mid-test to force the pause that saves
 * state. The display is read from the engine's formatter, not from a view. Started screens are
 * checked through the shadow's queue of intents started for result.
 */
package com.zenvavo.laurene4020.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene4020.R;
import com.zenvavo.laurene4020.calccore.DisplayFormatter;
import com.zenvavo.laurene4020.objects.LabelButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The older calculator, started by its launcher activity Laurene, as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class LaureneTest {
    /**
     * Controllers of every activity started in the current test, in start order.
     */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private Laurene start() {
        return start(Laurene.class, null);
    }

    @After
    public void close() {
        // Newest first, each activity is paused, stopped and destroyed. A test that calls close()
        // itself must clear the list so the @After pass does not repeat it.
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).pause().stop().destroy();
        }
    }

    private static void press(Activity a, int... keys) {
        for (int key : keys) {
            try {
                // Key n is the view whose id is R.id.button followed by n, looked up by
                // reflection. An unknown number fails the test with an AssertionError.
                a.findViewById(R.id.class.getField("button" + key).getInt(null)).performClick();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static String display() {
        // Reads the engine's current display rather than a view, so it still works after the
        // activity is gone.
        return new DisplayFormatter((byte) 0).format(1);
    }

    private static List<String> dialogTitles() {
        List<String> titles = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog) titles.add(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
        }
        return titles;
    }

    /**
     * Takes the next activity started for result, which must be HelpView with the given request
     * code, and returns the help section from its Arg extra.
     */
    private static String helpSection(Activity a, int requestCode) {
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(HelpView.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        return next.intent.getStringExtra("com.zenvavo.laurene4020.Arg");
    }

    @Test
    public void startShowsLabelsHintIntroductionAndRefusesLicence() {
        Laurene a = start();
        ViewGroup layout = a.findViewById(R.id.mainlayout);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof LabelButton) labels.add(((LabelButton) layout.getChildAt(i)).getText().toString());
        }
        // Thirty-five label buttons, one of them labelled Tape. Starting opens the Introduction
        // help with request code 6 and shows the About BACKSPACE! and unlicensed dialogs.
        assertEquals(35, labels.size());
        assertTrue(labels.contains("Tape"));
        assertEquals("Introduction", helpSection(a, 6));
        String unlicensed = a.getString(R.string.unlicensed_dialog_title);
        assertTrue(dialogTitles().contains("About BACKSPACE!"));
        assertTrue(dialogTitles().contains(unlicensed));

        start();
        // Shown dialogs stay recorded for the whole test, so a count still at one proves the
        // second start did not show the About dialog again.
        assertEquals(1, dialogTitles().stream().filter("About BACKSPACE!"::equals).count());
    }

    @Test
    public void stateIsSavedOnPauseAndRestoredOnStart() {
        Laurene a = start();
        press(a, 1, 2, 11, 3, 14);
        assertEquals("15", display());
        // Closing pauses the activity, which saves the engine state. After TotalReset clears the
        // engine, a new start restores 15.
        close();
        started.clear();
        CalcCore.TotalReset();
        assertNotEquals("15", display());

        start();
        assertEquals("15", display());
    }

    @Test
    public void keypadHardwareKeysAndGesturesComputeOnTheDisplay() {
        Laurene a = start();
        press(a, 5, 36, 6, 37, 11, 7, 37, 14);
        assertEquals("6ft 1in", display());

        press(a, 46);
        // Hardware keys feed the same engine: 1, 2, 4, DEL, +, 3, = gives 12 + 3 = 15.
        a.onKeyDown(KeyEvent.KEYCODE_1, null);
        a.onKeyDown(KeyEvent.KEYCODE_2, null);
        a.onKeyDown(KeyEvent.KEYCODE_4, null);
        a.onKeyDown(KeyEvent.KEYCODE_DEL, null);
        a.onKeyDown(KeyEvent.KEYCODE_PLUS, null);
        a.onKeyDown(KeyEvent.KEYCODE_3, null);
        a.onKeyDown(KeyEvent.KEYCODE_EQUALS, null);
        assertEquals("15", display());

        press(a, 46, 4, 5, 6);
        View screen = a.findViewById(R.id.screen);
        long t = SystemClock.uptimeMillis();
        // A rightward swipe on the screen view, from x 10 to x 200, leaves 45 on the display.
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 20, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 20, 0));
        assertEquals("45", display());
        // A second later, two taps 60 ms apart leave 4.
        t += 1000;
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 50, 20, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t + 60, t + 60, MotionEvent.ACTION_DOWN, 50, 20, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t + 60, t + 70, MotionEvent.ACTION_UP, 50, 20, 0));
        assertEquals("4", display());
    }

    @Test
    public void longPressOpensHelpBySection() {
        Laurene a = start();
        // Drains the Introduction help started at launch.
        shadowOf(a).getNextStartedActivityForResult();
        // Long presses open HelpView with request code 4 and a section chosen by key and state.
        // Here it is Memory; after key 16, a long press on button14 gives Tape and leaves
        // conversion mode off.
        a.findViewById(R.id.button17).performLongClick();
        assertEquals("Memory", helpSection(a, 4));

        press(a, 16);
        a.findViewById(R.id.button14).performLongClick();
        assertEquals("Tape", helpSection(a, 4));
        assertFalse(CalcCore.isConvert());

        a.findViewById(R.id.button31).performLongClick();
        assertEquals("Conversions", helpSection(a, 4));
        // The section for button31 follows the TrigMode preference, read at the time of the long
        // press: Conversions when unset, Help when true.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("TrigMode", true).commit();
        a.findViewById(R.id.button31).performLongClick();
        assertEquals("Help", helpSection(a, 4));
    }

    @Test
    public void menuOpensPreferencesAboutHelpAndResetsAfterConfirmation() {
        Laurene a = start();
        // Drains the Introduction help started at launch, so the next queued entry is the menu's.
        shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).clickMenuItem(R.id.Preferences);
        assertEquals(Preferences.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.About);
        Intent about = shadowOf(a).getNextStartedActivityForResult().intent;
        // The About intent opens FlipsideView, whose page contains the version string.
        WebView page = start(FlipsideView.class, about).findViewById(R.id.FSWebView);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(a.getString(R.string.version)));
        shadowOf(a).clickMenuItem(R.id.Help);
        // Help is peeked first to keep its intent, then consumed by helpSection. The menu's help
        // carries no section, and HelpView then loads Help.html.
        Intent help = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertNull(helpSection(a, 4));
        page = start(HelpView.class, help).findViewById(R.id.WebView);
        assertEquals("file:///android_asset/M4020/helpfiles/Help.html", shadowOf(page).getLastLoadedUrl());

        press(a, 1, 2);
        // The reset dialog's positive button keeps 12 on the display. The negative one clears it
        // once the looper runs.
        shadowOf(a).clickMenuItem(R.id.Reset);
        AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.RESETTEXT), shadowOf(reset).getMessage().toString());
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("12", display());
        shadowOf(a).clickMenuItem(R.id.Reset);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals("12", display());
    }

    @Test
    public void tapeRequestOpensTapeViewWithTheRows() {
        Laurene a = start();
        shadowOf(a).getNextStartedActivityForResult();
        // TapeView is started for request 1 with an Arg extra holding the rows 12, 3 and 15.
        // Starting it checks that it builds from that intent.
        press(a, 1, 2, 11, 3, 14, 16, 14);
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(TapeView.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(1, next.requestCode);
        String html = next.intent.getStringExtra("com.zenvavo.laurene4020.Arg");
        assertTrue(html, html.contains(">12</td>") && html.contains(">3</td>") && html.contains(">15</td>"));
        start(TapeView.class, next.intent);
    }

    @Test
    @Config(qualifiers = "de")
    public void preferencesWriteTheEngineAndNumberSettingsCheckDimensions() {
        Laurene main = start();
        Preferences p = start(Preferences.class, null);
        assertEquals(3, p.getPreferenceScreen().getPreferenceCount());
        assertNull(p.findPreference("Reset"));
        ListPreference accuracy = (ListPreference) p.findPreference("DenominatorAccuracy");
        // Accepting DenominatorAccuracy 2 sets the summary to entry 2 and stores 2 in the engine
        // setting. ExponentEnabled true stores 1.
        assertTrue(accuracy.getOnPreferenceChangeListener().onPreferenceChange(accuracy, "2"));
        assertEquals(accuracy.getEntries()[2], accuracy.getSummary());
        assertEquals(2, new PreferenceStore("DenominatorAccuracy").value);
        Preference exponent = p.findPreference("ExponentEnabled");
        exponent.getOnPreferenceChangeListener().onPreferenceChange(exponent, true);
        assertEquals(1, new PreferenceStore("ExponentEnabled").value);
        // With exponents on, this twelve-digit entry is shown as 1.23457^10, with a point even
        // under the German locale.
        press(main, 46, 1, 2, 3, 4, 5, 6, 7, 8, 9, 1, 2, 14);
        assertEquals("1.23457^10", display());

        Preference headroom = p.findPreference("Headroom");
        // Clicking Headroom opens NumberSettings with request code 5.
        headroom.getOnPreferenceClickListener().onPreferenceClick(headroom);
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(5, next.requestCode);
        NumberSettings n = start(NumberSettings.class, next.intent);
        // Done refuses the first entry with the invalid-dimension alert and keeps the screen open.
        // The second entry is accepted, and its result intent sets the Headroom summary to 6 in.
        n.findViewById(R.id.buttonsClear).performClick();
        n.findViewById(R.id.buttonsN6).performClick();
        n.Done(null);
        assertFalse(n.isFinishing());
        assertEquals(n.getString(R.string.numbersettings_invaliddim), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        n.findViewById(R.id.buttonsClear).performClick();
        n.findViewById(R.id.buttonsN6).performClick();
        n.findViewById(R.id.buttons7).performClick();
        n.Done(null);
        assertTrue(n.isFinishing());
        shadowOf(p).receiveResult(next.intent, Activity.RESULT_OK, shadowOf(n).getResultIntent());
        assertEquals("6 in", headroom.getSummary().toString());

        String before = PreferenceManager.getDefaultSharedPreferences(p).getString("context0", "");
        // Turning TrigMode on rewrites the stored context0 string.
        Preference trig = p.findPreference("TrigMode");
        trig.getOnPreferenceChangeListener().onPreferenceChange(trig, true);
        assertNotEquals(before, PreferenceManager.getDefaultSharedPreferences(p).getString("context0", ""));

        // With FullScreen stored as true, a RESULT_OK from Preferences makes Laurene set
        // FLAG_FULLSCREEN on its window.
        PreferenceManager.getDefaultSharedPreferences(p).edit().putBoolean("FullScreen", true).commit();
        shadowOf(main).clickMenuItem(R.id.Preferences);
        shadowOf(main).receiveResult(new Intent(main, Preferences.class), Activity.RESULT_OK, null);
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }
}
