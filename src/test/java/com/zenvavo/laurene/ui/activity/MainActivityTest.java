/*
 * Drives the launcher as a user would through the Drive helpers and checks the calculator core's
 * screen text, saved state, messages, haptics, gestures, key help pages and the preference reset
 * after an update. CalcCore is static state read between steps, so the tests look at it directly,
 * and looper time is advanced by hand wherever a message is timed.
 */
package com.zenvavo.laurene.ui.activity;

import static com.zenvavo.laurene.Drive.await;
import static com.zenvavo.laurene.Drive.display;
import static com.zenvavo.laurene.Drive.press;
import static com.zenvavo.laurene.Drive.swipeRightAndDoubleTap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import com.zenvavo.laurene.LaureneApplication;
import com.zenvavo.laurene.R;
import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene.data.Settings;
import com.zenvavo.laurene.ui.view.LabelButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The current calculator, started by its launcher MainActivity, as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Screens {
    @Test
    public void startRestoresStateDrawsTheKeypadAndEndsUnpaidAtTheSubscriptionScreen() {
        MainActivity a = start(MainActivity.class, null);
        // getMainCCContext must return a value once the activity has started.
        assertNotNull(((LaureneApplication) context).getMainCCContext());
        press(a, 1, 2, 11, 3, 14);
        close();
        // Resetting the core after close means the 15 seen on the next start must come from state
        // saved when the activity closed.
        CalcCore.TotalReset();

        a = start(MainActivity.class, null);
        assertEquals("15", display());
        int labels = 0;
        View layout = a.findViewById(R.id.laurene_layout);
        for (int i = 0; i < ((android.view.ViewGroup) layout).getChildCount(); i++) {
            if (((android.view.ViewGroup) layout).getChildAt(i) instanceof LabelButton) labels++;
        }
        // At least one LabelButton must be a child of the keypad layout.
        assertTrue(labels > 0);

        final MainActivity main = a;
        // An unpaid start opens the subscription screen asynchronously, so the test polls until it
        // has been started for a result.
        await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent next = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(SubscriptionActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void keypadComputesRefreshesMessagesAndGivesHapticFeedback() {
        MainActivity a = start(MainActivity.class, null);
        press(a, 46, 1, 2, 11, 3, 14);
        assertEquals("15", display());

        press(a, 46);
        // Pressing 46 again makes GetScreen(0) return Cleared.
        assertEquals("Cleared", CalcCore.GetScreen(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        press(a, 17);
        assertEquals("0 stored", display());
        // The Stored message is still there after 999 ms and gone after 1000 ms, so it lasts
        // exactly one second from the key press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals("Stored", CalcCore.GetScreen(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("", CalcCore.GetScreen(0));

        Settings.getInstance().setHapticFeedback(a, true);
        View key = a.findViewById(R.id.key_5);
        // A down event alone, with no up, is enough to vibrate.
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void swipeRightAndDoubleTapDeleteADigit() {
        MainActivity a = start(MainActivity.class, null);
        press(a, 46, 4, 5, 6);
        swipeRightAndDoubleTap(a.findViewById(R.id.screen_view));
        // From the digits 4, 5 and 6 the swipe and double tap leave 4.
        assertEquals("4", display());
    }

    @Test
    public void longPressOpensTheKeysHelpPage() {
        MainActivity a = start(MainActivity.class, null);
        // The subscription screen's start is taken first so the next queued intent is the help
        // page.
        shadowOf(a).getNextStartedActivityForResult();
        a.findViewById(R.id.key_17).performLongClick();
        Intent help = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("Memory", help.getStringExtra("FILE_NAME"));

        press(a, 16);
        a.findViewById(R.id.key_14).performLongClick();
        // After pressing 16, key 14's long press gives the Tape page and the core is not in
        // convert mode.
        assertEquals("Tape", shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("FILE_NAME"));
        assertFalse(CalcCore.isConvert());

        HelpActivity page = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        WebView web = page.findViewById(R.id.web_view);
        // FILE_NAME Memory becomes Memory.html in the help directory.
        assertEquals("file:///android_asset/helpfiles/Memory.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void preferencesAreResetOncePerNewVersionWithAnAlert() {
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.firstInstallTime = 1000;
        // An update time later than the install time makes the package look updated.
        info.lastUpdateTime = 2000;
        Settings.getInstance().setHapticFeedback(context, true);
        // Non-default values are set first so the reset shows in them.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("DenominatorAccuracy", "5").commit();

        start(MainActivity.class, null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.factory_reset_during_update_dialog_title), shadowOf(alert).getTitle().toString());
        assertFalse(Settings.getInstance().hasHapticFeedback(context));
        assertEquals("3", PreferenceManager.getDefaultSharedPreferences(context).getString("DenominatorAccuracy", null));
        assertTrue(Settings.getInstance().hasResetPreferencesForThisVersion(context));

        close();
        start(MainActivity.class, null);
        long shown = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && shadowOf((AlertDialog) d).getTitle().toString().equals(context.getString(R.string.factory_reset_during_update_dialog_title))).count();
        // getShownDialogs holds every dialog shown in the test, so exactly one reset alert across
        // both starts means the reset runs once.
        assertEquals(1, shown);
    }
}
