/*
 * Drives HelpActivity from the drawer: the help page, its back and forward buttons, links that
 * leave, and the drawer's web items, which pass a URL extra instead of a file name. The WebView
 * does not navigate under Robolectric, so history entries and page-finished events are supplied by
 * hand, and the test checks how the buttons follow them.
 */
package com.zenvavo.laurene.ui.activity;

import static com.zenvavo.laurene.Drive.drawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvavo.laurene.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Help (drawer and the drawer's web items) in HelpActivity: pages, history, links that leave. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest extends Screens {
    private static final String HELP = "file:///android_asset/helpfiles/";

    @Test
    public void drawerHelpShowsHelpFollowsLinksBackAndForwardAndMailLeaves() {
        MainActivity main = paidMain();
        drawer(main, R.string.drawer_help);
        // Help is started for a result, unlike the web items below.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        HelpActivity help = start(HelpActivity.class, intent);
        WebView web = help.findViewById(R.id.web_view);
        // The help page is loaded by URL from the asset directory.
        assertEquals(HELP + "Help.html", shadowOf(web).getLastLoadedUrl());

        // The WebView follows a help link itself; its history then allows Back, then Forward.
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, HELP + "Memory.html"));
        // Two history entries leave Memory.html current, as after following the link.
        shadowOf(web).pushEntryToHistory(HELP + "Help.html");
        shadowOf(web).pushEntryToHistory(HELP + "Memory.html");
        // Button states are refreshed when a page finishes.
        client.onPageFinished(web, HELP + "Memory.html");
        assertTrue(help.findViewById(R.id.back_button).isClickable());
        assertFalse(help.findViewById(R.id.forward_button).isClickable());
        help.findViewById(R.id.back_button).performClick();
        assertEquals(HELP + "Help.html", web.getUrl());
        // Going back loads no page here, so finishing is signalled again by hand.
        client.onPageFinished(web, web.getUrl());
        assertFalse(help.findViewById(R.id.back_button).isClickable());
        assertTrue(help.findViewById(R.id.forward_button).isClickable());
        help.findViewById(R.id.forward_button).performClick();
        assertEquals(HELP + "Memory.html", web.getUrl());

        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:support@vendor.example"));
        assertEquals("mailto:support@vendor.example", shadowOf(help).getNextStartedActivity().getDataString());

        ((ViewGroup) help.findViewById(R.id.back_button).getParent()).getChildAt(2).performClick();
        // The close button is the third child of the back button's parent.
        assertTrue(help.isFinishing());
    }

    @Test
    public void drawerWebItemsOpenTheirUrlsAndFileNamesKeepTheirAnchor() {
        MainActivity main = paidMain();
        int[] items = {R.string.drawer_website, R.string.drawer_contact_us, R.string.drawer_other_apps, R.string.drawer_demo_videos};
        // URLs pair with the items by index; only the video item, index 3, carries IS_VIDEO.
        String[] urls = {"https://www.vendor.example", "https://www.vendor.example/contactus.asp",
                "https://www.vendor.example/apps", context.getString(R.string.youtube_playlist_link)};
        for (int i = 0; i < items.length; i++) {
            drawer(main, items[i]);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(urls[i], intent.getStringExtra("URL"));
            assertEquals(i == 3, intent.getBooleanExtra("IS_VIDEO", false));
            if (i == 3) {
                HelpActivity video = start(HelpActivity.class, intent);
                WebView web = video.findViewById(R.id.web_view);
                assertEquals(urls[i], shadowOf(web).getLastLoadedUrl());
                shadowOf(web).getWebViewClient().onPageFinished(web, urls[i]);
                // On the video page back is clickable with no history pushed.
                assertTrue(video.findViewById(R.id.back_button).isClickable());
                // Non-web schemes leave the video page too.
                assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:+15550100"));
                assertEquals("tel:+15550100", shadowOf(video).getNextStartedActivity().getDataString());
            }
        }

        Intent anchored = new Intent(context, HelpActivity.class).putExtra("FILE_NAME", "Preferences#accuracy");
        WebView web = start(HelpActivity.class, anchored).findViewById(R.id.web_view);
        // A FILE_NAME with an anchor gets .html before the #: Preferences#accuracy loads
        // Preferences.html#accuracy in the help directory.
        assertEquals(HELP + "Preferences.html#accuracy", shadowOf(web).getLastLoadedUrl());
    }
}
