package com.zenvavo.laurene.ui.activity;

import static com.zenvavo.laurene.Drive.drawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.laurene.R;
import com.zenvavo.laurene.util.Helper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

/** About (drawer): assets/info.html with the version filled in, https links to the browser, Done. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    private static final String INFO = "file:///android_asset/info.html";
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private ActivityController<AboutActivity> about;

    @After
    public void close() {
        if (about != null) about.pause().stop().destroy();
        if (main != null) main.pause().stop().destroy();
    }

    @Test
    public void drawerAboutShowsInfoWithTheVersionAndDoneCloses() throws Exception {
        InAppPurchaseHelper.setSubscriptionForTesting(context, new Date(System.currentTimeMillis() + 86400000L), true);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        drawer(main.get(), R.string.drawer_about);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        about = Robolectric.buildActivity(AboutActivity.class, intent).setup();
        WebView web = about.get().findViewById(R.id.web_view);
        assertEquals(INFO, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(Helper.readAll(context.getAssets().open("info.html")), shadowOf(web).getLastLoadDataWithBaseURL().data);

        shadowOf(web).getWebViewClient().onPageFinished(web, INFO);
        assertEquals("document.getElementById(\"version\").innerHTML = '10.15.19'", shadowOf(web).getLastEvaluatedJavascript());

        ((ViewGroup) web.getParent()).getChildAt(1).performClick();
        assertTrue(about.get().isFinishing());
    }

    @Test
    public void httpsLinksGoToTheBrowserOthersStayAndOnlyInfoGetsTheVersion() {
        about = Robolectric.buildActivity(AboutActivity.class).setup();
        WebView web = about.get().findViewById(R.id.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(web, "https://dejavu-fonts.github.io/"));
        Intent browser = shadowOf(about.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://dejavu-fonts.github.io/", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));

        assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/helpfiles/Help.html"));
        assertNull(shadowOf(about.get()).getNextStartedActivity());
        client.onPageFinished(web, "file:///android_asset/helpfiles/Help.html");
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
    }
}
