/*
 * Robolectric tests of the welcome flow. A local HTTP server serves page configuration from a
 * directory. MainActivity fetches that configuration and starts NotificationActivity for a result,
 * passing a WELCOME_PAGES list. The tests then move through those pages using the WebView client,
 * the buttons and flings. The server field is shared by serve and close: close stops the server
 * and clears the field, so any test that restarts its screens must call serve again before the app
 * fetches.
 */
package com.zenvavo.laurene.ui.activity;

import static com.zenvavo.laurene.Drive.await;
import static com.zenvavo.laurene.Drive.drawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.laurene.R;
import com.zenvavo.welcome.WelcomeServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

/** Welcome pages: the config from the welcome server stand-in, the pages by type, NotificationActivity. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest extends Screens {
    /**
     * Gives each test a fresh directory, so the settings.json written in the frequency test never
     * leaks into another test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * Null means no server is running: serve keeps trying until this is set, and close sets it
     * back to null.
     */
    private HttpServer server;

    @Override
    @After
    public void close() {
        // The activities are destroyed before the server stops. stop(0) does not wait for
        // exchanges that are still open.
        super.close();
        if (server != null) server.stop(0);
        // Clearing the field lets the next serve start a new server and keeps a later close from
        // stopping this one twice.
        server = null;
    }

    /** Starts the stand-in on the setting's port, waiting while another test on this machine holds it. */
    private void serve(Path pages) throws Exception {
        // Serve does nothing when a server is already set. Otherwise it retries every 100 ms. Once
        // 20000 ms have passed, the next BindException fails the assertion instead of looping
        // forever.
        for (long end = System.currentTimeMillis() + 20000; server == null; Thread.sleep(100)) {
            try {
                // The port comes from the same welcome_base_url resource the app uses, so the
                // app's requests reach this server.
                server = WelcomeServer.start(Uri.parse(context.getString(R.string.welcome_base_url)).getPort(), pages);
            } catch (BindException e) {
                assertTrue("welcome port stays busy", System.currentTimeMillis() < end);
            }
        }
    }

    /**
     * welcome_base_url is a format string with one slot for the page name, giving the URLs the
     * WebView is expected to load.
     */
    private String url(String page) {
        return String.format(context.getString(R.string.welcome_base_url), page);
    }

    /**
     * The request is started asynchronously, so the helper polls with peek, which leaves it
     * pending. Then get takes it, so a later call sees only a newer request.
     */
    private static Intent nextForResult(Activity a) {
        await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    @Test
    public void afterReceiptValidationTheServedPagesShowAndForwardPagesThroughToTheEnd() throws Exception {
        serve(Paths.get("stubs/welcome/pages"));
        MainActivity main = paidMain();
        Intent intent = nextForResult(main);
        assertEquals(NotificationActivity.class.getName(), intent.getComponent().getClassName());
        // These names and their order come from the configuration in the stubs directory.
        assertEquals(Arrays.asList("whatsnew.html", "subscribers.html"), intent.getStringArrayListExtra("WELCOME_PAGES"));

        NotificationActivity welcome = start(NotificationActivity.class, intent);
        WebView web = welcome.findViewById(R.id.WebView);
        assertEquals(url("whatsnew.html"), shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Clearing the list makes the null check below see only activities started by the client.
        shadowOf(welcome).clearNextStartedActivities();
        // A plain page URL returns false: the WebView loads it itself and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(web, url("subscribers.html")));
        assertNull(shadowOf(welcome).getNextStartedActivity());
        String tagged = "https://www.vendor.example/offer?" + context.getString(R.string.notification_tag);
        // A URL carrying notification_tag is handed on instead: the client returns true and the
        // started intent carries the URL as its data.
        assertTrue(client.shouldOverrideUrlLoading(web, tagged));
        assertEquals(tagged, shadowOf(welcome).getNextStartedActivity().getDataString());
        // Back is hidden on the first page and shown from the second page on.
        assertEquals(View.INVISIBLE, welcome.findViewById(R.id.Back).getVisibility());
        welcome.findViewById(R.id.Forward).performClick();
        assertEquals(url("subscribers.html"), shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.Back).getVisibility());
        // Forward on the last page finishes the activity instead of loading another page.
        welcome.findViewById(R.id.Forward).performClick();
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void frequencyAndTheUsersKindChooseWhetherAndWhichPagesShow() throws Exception {
        // The server reads settings.json, rewritten on each pass, from the temporary folder.
        serve(folder.getRoot().toPath());
        // Five pages with types 0 to 4. The opening brace and the frequency are prepended when the
        // file is written.
        String pages = "\"pages\": [{\"url\": \"p0\", \"type\": 0}, {\"url\": \"p1\", \"type\": 1},"
                + " {\"url\": \"p2\", \"type\": 2}, {\"url\": \"p3\", \"type\": 3}, {\"url\": \"p4\", \"type\": 4}]}";
        Path settings = folder.getRoot().toPath().resolve("settings.json");
        // The four passes: frequency 0 shows no pages. The first frequency-1 start shows types 0,
        // 2 and 3. A second frequency-1 start shows none. Frequency 2 with a legacy purchase shows
        // types 0 and 1. With no pages, the subscription screen comes next.
        String[] expected = {"SubscriptionActivity null", "NotificationActivity [p0, p2, p3]",
                "SubscriptionActivity null", "NotificationActivity [p0, p1]"};
        int[] frequency = {0, 1, 1, 2};
        for (int i = 0; i < 4; i++) {
            // The legacy purchase is set only before the last pass, so the first three passes run
            // as a user without one.
            if (i == 3) InAppPurchaseHelper.setLegacyInAppPurchaseForTesting(context, "legacy");
            Files.writeString(settings, "{\"frequency\": " + frequency[i] + ", " + pages);
            Intent next = nextForResult(start(MainActivity.class, null));
            // The regex strips the package to leave the simple class name. A missing extra prints
            // as "null".
            assertEquals(expected[i], next.getComponent().getClassName().replaceAll(".*\\.", "")
                    + " " + next.getStringArrayListExtra("WELCOME_PAGES"));
            // Close destroys MainActivity and stops the server. The restarted server serves the
            // file rewritten on the next pass.
            close();
            serve(folder.getRoot().toPath());
        }
    }

    /**
     * Down, move and up at y 100, 10 ms apart, make a quick horizontal swipe. Here 400 to 50 moves
     * forward and 50 to 400 moves back.
     */
    private static void fling(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void flingsPageAFailedPageShowsTheErrorRefreshReloadsAndSkipCloses() {
        // No server serves these pages. The test drives the client's callbacks directly.
        ArrayList<String> pages = new ArrayList<>(Arrays.asList("a.html", "b.html"));
        NotificationActivity welcome = start(NotificationActivity.class,
                new Intent(context, NotificationActivity.class).putStringArrayListExtra("WELCOME_PAGES", pages));
        WebView web = welcome.findViewById(R.id.WebView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        fling(web, 400, 50);
        assertEquals(url("b.html"), shadowOf(web).getLastLoadedUrl());
        // Recreating the activity checks that the current page survives, so b.html is loaded again
        // rather than a.html.
        welcome = (NotificationActivity) controller(welcome).recreate().get();
        web = welcome.findViewById(R.id.WebView);
        client = shadowOf(web).getWebViewClient();
        assertEquals(url("b.html"), shadowOf(web).getLastLoadedUrl());
        // Once the last page has finished loading, Forward shows the done drawable.
        client.onPageFinished(web, url("b.html"));
        ImageButton forward = welcome.findViewById(R.id.Forward);
        assertEquals(R.drawable.done, shadowOf(forward.getDrawable()).getCreatedFromResId());
        fling(web, 50, 400);
        assertEquals(url("a.html"), shadowOf(web).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, welcome.findViewById(R.id.Back).getVisibility());

        View error = welcome.findViewById(R.id.webview_error_view);
        TextView errorText = welcome.findViewById(R.id.webview_error_text_view);
        // Two passes. The first runs without reported internet and shows the offline message.
        // After online(true), the second shows the error description itself.
        for (String expected : new String[] {context.getString(R.string.alert_message_network_offline_base), "net::ERR_FAILED"}) {
            client.onPageStarted(web, url("a.html"), null);
            client.onReceivedError(web, -1, "net::ERR_FAILED", url("a.html"));
            client.onPageFinished(web, url("a.html"));
            // The error view is checked after onPageFinished, which follows the reported error.
            assertEquals(View.VISIBLE, error.getVisibility());
            assertEquals(expected, errorText.getText().toString());
            online(true);
        }
        // Refresh reloads exactly once. A later load with no error hides the error view entirely
        // (GONE).
        welcome.findViewById(R.id.webview_refresh_button).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        client.onPageStarted(web, url("a.html"), null);
        client.onPageFinished(web, url("a.html"));
        assertEquals(View.GONE, error.getVisibility());

        ((ViewGroup) welcome.findViewById(R.id.Back).getParent()).getChildAt(1).performClick();
        // The button beside Back, the second child of their shared parent, finishes the activity
        // from any page.
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void drawerWelcomeFetchesWhenNothingIsCachedAndAlertsWhenTheFetchFails() throws Exception {
        MainActivity main = paidMain();
        drawer(main, R.string.drawer_welcome);
        // No server is running and the network is not reported online, so the drawer item ends in
        // the offline alert.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.general_alert_title_error), shadowOf(offline).getTitle().toString());
        assertEquals(context.getString(R.string.alert_message_network_offline_base), shadowOf(offline).getMessage().toString());

        // Online with nothing listening on the port, the fetch fails with a connection error whose
        // message appears in a new alert.
        online(true);
        drawer(main, R.string.drawer_welcome);
        // Waits for a dialog other than the first, since the old one stays the latest until the
        // new one shows.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != offline);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Connection refused"));

        serve(Paths.get("stubs/welcome/pages"));
        drawer(main, R.string.drawer_welcome);
        assertEquals(NotificationActivity.class.getName(), nextForResult(main).getComponent().getClassName());
        // With the server stopped, the pages fetched just before must be used.
        server.stop(0);
        server = null;
        drawer(main, R.string.drawer_welcome);
        // There is no await here: the start has to happen right away, without a fetch.
        assertEquals(NotificationActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
