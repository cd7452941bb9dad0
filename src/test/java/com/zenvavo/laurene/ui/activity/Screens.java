/*
 * Base class for Robolectric screen tests. It records every activity it starts, so a test can find
 * an activity's controller, hand a result back the way the system does, and have everything torn
 * down after the test. It also holds helpers for network state, the main looper, the latest alert,
 * and the sign-in and legacy-access fragments. Subclasses that override close must call
 * super.close.
 */
package com.zenvavo.laurene.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.laurene.Drive;
import com.zenvavo.laurene.R;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** What the tests of the current version's screens share. */
public abstract class Screens {
    /**
     * The application context, shared for resources, preferences and system services.
     */
    public final Context context = RuntimeEnvironment.getApplication();
    /**
     * Controllers in start order. close destroys them in reverse, and back removes the one it
     * finishes.
     */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs the whole start lifecycle through resume, so the returned activity is already
        // showing.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    ActivityController<? extends Activity> controller(Activity activity) {
        // Matches by identity. Optional.get throws NoSuchElementException if the activity was not
        // started here or was already finished through back.
        return started.stream().filter(c -> c.get() == activity).findFirst().get();
    }

    /** The calculator once its welcome step is over (the welcome server does not answer). */
    MainActivity main() {
        MainActivity main = start(MainActivity.class, null);
        Drive.await(() -> main._isWelcomeScreenComplete);
        return main;
    }

    /** The calculator, paid so that no subscription screen comes between. */
    public MainActivity paidMain() {
        // The subscription expires 86400000 ms, one day, after now.
        InAppPurchaseHelper.setSubscriptionForTesting(context, new Date(System.currentTimeMillis() + 86400000L), true);
        return start(MainActivity.class, null);
    }

    /** Builds the activity the given one started for a result. */
    <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the pending request, so a second call sees the one started after it.
        return start(type, shadowOf(from).getNextStartedActivityForResult().intent);
    }

    /** Finishes the top activity as the system does and hands its result to the one below. */
    void back(Activity top, Activity below, Intent request, int code, Intent data) {
        ActivityController<? extends Activity> controller = controller(top);
        // Pause, stop and destroy run in the order a finishing activity goes through them.
        // Removing the controller keeps close from destroying it twice.
        controller.pause().stop().destroy();
        started.remove(controller);
        // The result is delivered before the activity below resumes, the order in which Android
        // calls onActivityResult and onResume.
        shadowOf(below).receiveResult(request, code, data);
        controller(below).resume();
    }

    @After
    public void close() {
        // Reverse order tears down the newest activity first, as a back stack unwinds.
        for (int i = started.size() - 1; i >= 0; i--) started.get(i).pause().stop().destroy();
        started.clear();
    }

    /** The network can (or cannot) reach the internet. */
    void online(boolean online) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        // The capabilities start empty, so online(false) reports an active network without
        // internet rather than no network at all.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    static void idle() {
        // Runs the tasks posted to the main looper, such as dialog dismissals and work posted by
        // clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest alert's message, or null when none was shown. */
    static String alert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return (alert == null) ? null : shadowOf(alert).getMessage().toString();
    }

    /** Presses a button of the latest alert. */
    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // After the reset, alert() returns null until a new dialog is shown.
        ShadowAlertDialog.reset();
        idle();
    }

    /** Signs in with email in the sign-in service's fragment. */
    static void signIn(Activity a, String email) {
        View fragment = a.findViewById(R.id.fragment_container);
        ((EditText) fragment.findViewWithTag("email")).setText(email);
        fragment.findViewWithTag("sign_in").performClick();
        idle();
    }

    static void confirm(Activity a) {
        a.findViewById(R.id.legacy_access_confirm_button).performClick();
        idle();
    }
}
