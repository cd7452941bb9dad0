/*
 * Shows a help page in a WebView. The page comes from a URL extra or, failing that, from a bundled
 * asset under helpfiles, and back, forward and done buttons drive it. The WebView history is saved
 * and restored with the activity state, so a recreated screen does not reload the start page. The
 * client hands mailto and tel links to other apps and, unless the screen was opened as a video,
 * makes the back and forward buttons clickable only when history exists in that direction.
 */
package com.zenvavo.laurene.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.ui.activity.general.BaseActivity;
import com.google.android.gms.common.util.Strings;

public class HelpActivity extends BaseActivity
{

    private WebView webView;

    /**
     * Set from the IS_VIDEO extra. When true, the client leaves the navigation buttons'
     * clickability untouched.
     */
    private boolean isVideo;

    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        String url = getIntent().getStringExtra("URL");
        // Without a URL extra, the path is built from FILE_NAME, defaulting to "Help". The
        // extension goes before any "#" anchor, so with an extension string of ".html",
        // "Setup#wifi" becomes "Setup.html#wifi".
        if (Strings.isEmptyOrWhitespace(url)) {
            String file = getIntent().getStringExtra("FILE_NAME");
            if (Strings.isEmptyOrWhitespace(file)) {
                file = "Help";
            }
            if (file.contains("#")) {
                file = file.replace("#", getString(R.string.help_file_extension) + "#");
            } else {
                file += getString(R.string.help_file_extension);
            }
            url = "file:///android_asset/helpfiles/" + file;
        }

        isVideo = getIntent().getBooleanExtra("IS_VIDEO", false);

        webView = (WebView)findViewById(R.id.web_view);
        webView.setWebViewClient(new HelpWebViewClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Loads the page only on a fresh start; after recreation, onRestoreInstanceState restores
        // the WebView's own history instead.
        if (savedInstanceState == null) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    /**
     * These handlers take a View so they can serve as button click handlers; back and forward move
     * through the WebView history.
     */
    public void pressedBack(View view)
    {
        webView.goBack();
    }

    public void pressedDone(View view)
    {
        finish();
    }

    public void pressedForward(View view)
    {
        webView.goForward();
    }

    private class HelpWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Matches the substrings anywhere in the URL. Returning true stops the WebView from
            // loading the link, which an external app opens instead.
            if (url.contains("mailto") || url.contains("tel:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                startActivity(intent);
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap)
        {
            // The clickability is updated both when a page starts and when it finishes, since the
            // history can change in between.
            if (!isVideo) {
                findViewById(R.id.back_button).setClickable(webView.canGoBack());
                findViewById(R.id.forward_button).setClickable(webView.canGoForward());
            }
        }

        @Override
        public void onPageFinished(WebView webView, String url)
        {
            if (!isVideo) {
                findViewById(R.id.back_button).setClickable(webView.canGoBack());
                findViewById(R.id.forward_button).setClickable(webView.canGoForward());
            }
        }
    }
}
