/*
 * Test helpers that act on a started activity as a user would, so scenario tests read as steps.
 * press and drawer find views by id, drawer also stepping the drawer's slide and scrolling its
 * menu; await advances the main looper against a wall-clock limit, and the gesture sends timed
 * touch events. The class keeps no state of its own.
 */
package com.zenvavo.laurene;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zenvavo.laurene.data.UnitModel;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives the current version's screens as a user does: keys, display gestures, waiting. */
public final class Drive {
    private Drive() {
    }

    /** Clicks the keys (ids key_<code>) of the current version's keypad. */
    public static void press(Activity a, int... keys) {
        for (int key : keys) {
            try {
                // The id is read by reflection from the R.id field named key_ plus the code, so a
                // code with no such field fails the test with an AssertionError.
                a.findViewById(R.id.class.getField("key_" + key).getInt(null)).performClick();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Opens the drawer with the display's menu icon, scrolls the drawer's menu to the item that
     * shows the text, checks that the item is shown whole, and clicks it.
     */
    public static void drawer(Activity a, int text) {
        ViewGroup screen = a.findViewById(R.id.screen_view);
        // The menu icon is taken as the screen view's last child but one, so the layout must keep
        // that order.
        screen.getChildAt(screen.getChildCount() - 2).performClick();
        // Robolectric draws no frames, so the drawer's slide is stepped here, one frame each.
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // At most 100 frames of 16 ms, 1.6 s of looper time; if the drawer is still closed the
        // search below goes on anyway.
        for (int frame = 0; frame < 100 && !drawer.isDrawerOpen(Gravity.LEFT); frame++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        ViewGroup menu = a.findViewById(R.id.drawer_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View item = menu.getChildAt(i);
            // Every menu child is cast to TextView and matched on its whole text.
            if (((TextView) item).getText().toString().equals(a.getString(text))) {
                item.requestRectangleOnScreen(new Rect(0, 0, item.getWidth(), item.getHeight()), true);
                shadowOf(Looper.getMainLooper()).idle();
                Rect shown = new Rect();
                // The visible height must equal the full height, so an item cut off at the
                // drawer's edge fails.
                assertTrue(item.getGlobalVisibleRect(shown) && item.getHeight() > 0 && shown.height() == item.getHeight());
                item.performClick();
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
        // Ten seconds of real time, checked before each idle; a condition already true returns at
        // once without idling.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The short real sleep lets the other thread make progress between idles.
            SystemClock.sleep(20);
        }
    }

    /** A right swipe, then a double tap, on the view. */
    public static void swipeRightAndDoubleTap(View screen) {
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 20, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 20, 0));
        // A second later the two taps follow, so they are not paired with the swipe; the second
        // tap goes down 50 ms after the first lifts.
        t += 1000;
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 50, 20, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t + 60, t + 60, MotionEvent.ACTION_DOWN, 50, 20, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t + 60, t + 70, MotionEvent.ACTION_UP, 50, 20, 0));
    }
}
