/*
 * Checks that the drawer's About item opens AboutActivity, which loads info.html from the assets,
 * writes the version into it once the page finishes, sends outside links away and closes on Done.
 * Page loads do not run under Robolectric, so page events are fired by hand on the WebView's
 * client.
 */
package com.zenvavo.laurene.ui.activity;

import static com.zenvavo.laurene.Drive.drawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.util.Helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** About (drawer): assets/info.html with the version filled in, https links to the browser, Done. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest extends Screens {
    private static final String INFO = "file:///android_asset/info.html";

    @Test
    public void drawerAboutShowsInfoWithTheVersionAndDoneCloses() throws Exception {
        MainActivity main = paidMain();
        drawer(main, R.string.drawer_about);
        // About is started with startActivity, not for a result, so it is read from the plain
        // started-activity queue.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = start(AboutActivity.class, intent);
        WebView web = about.findViewById(R.id.web_view);
        assertEquals(INFO, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        // The page is loaded as data with the asset URL as base, so its text must equal the asset
        // exactly and its relative links resolve inside the assets.
        assertEquals(Helper.readAll(context.getAssets().open("info.html")), shadowOf(web).getLastLoadDataWithBaseURL().data);

        shadowOf(web).getWebViewClient().onPageFinished(web, INFO);
        assertEquals("document.getElementById(\"version\").innerHTML = '10.15.19'", shadowOf(web).getLastEvaluatedJavascript());

        ((ViewGroup) web.getParent()).getChildAt(1).performClick();
        // Done is the second child of the web view's parent; clicking it must finish the activity.
        assertTrue(about.isFinishing());
    }

    @Test
    public void httpsLinksGoToTheBrowserOthersStayAndOnlyInfoGetsTheVersion() {
        // A null intent shows the activity needs no extras to start.
        AboutActivity about = start(AboutActivity.class, null);
        WebView web = about.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(web, "https://dejavu-fonts.github.io/"));
        Intent browser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://dejavu-fonts.github.io/", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));

        assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/helpfiles/Help.html"));
        assertNull(shadowOf(about).getNextStartedActivity());
        client.onPageFinished(web, "file:///android_asset/helpfiles/Help.html");
        // No script was run at all, so the version is written only for info.html.
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
    }
}
