package com.zenvavo.laurene;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvavo.laurene.data.UnitModel;

import java.util.function.BooleanSupplier;

/** Drives the current version's screens as a user does: keys, display gestures, waiting. */
public final class Drive {
    private Drive() {
    }

    /** Clicks the keys (ids key_<code>) of the current version's keypad. */
    public static void press(Activity a, int... keys) {
        for (int key : keys) {
            try {
                a.findViewById(R.id.class.getField("key_" + key).getInt(null)).performClick();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Clicks the item of the current version's drawer menu that shows the text. */
    public static void drawer(Activity a, int text) {
        ViewGroup menu = a.findViewById(R.id.drawer_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (((TextView) menu.getChildAt(i)).getText().toString().equals(a.getString(text))) {
                menu.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no drawer item " + a.getString(text));
    }

    /** The display as the current version composes it. */
    public static String display() {
        return new UnitModel().numberWithUnitString(1);
    }

    /** Runs the main looper until the condition holds, e.g. a network answer from another thread. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
        }
    }

    /** A right swipe, then a double tap, on the view. */
    public static void swipeRightAndDoubleTap(View screen) {
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 20, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 20, 0));
        t += 1000;
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 50, 20, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t + 60, t + 60, MotionEvent.ACTION_DOWN, 50, 20, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t + 60, t + 70, MotionEvent.ACTION_UP, 50, 20, 0));
    }
}
