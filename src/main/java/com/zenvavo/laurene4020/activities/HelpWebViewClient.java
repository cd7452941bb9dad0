package com.zenvavo.laurene4020.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvavo.laurene4020.R;

// Define client actions if a url link is clicked in the webview.
final class HelpWebViewClient extends WebViewClient {

    final HelpView helpView;

    // Constructor.
    HelpWebViewClient(final HelpView helpView) {
        super();
        this.helpView = helpView;
    } // end constructor

    // When page finishes, set button states.
    @Override
    public final void onPageFinished(final WebView view, final String url) {
        // Back and Forward are clickable only when the WebView has history in that direction.
        helpView.findViewById(R.id.Back).setClickable(view.canGoBack());
        helpView.findViewById(R.id.Forward).setClickable(view.canGoForward());
    } // end onPageFinished method.

    // When the page is loaded set button states.
    @Override
    public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        // This is also done at page start, so the buttons follow the history before the page
        // finishes loading.
        helpView.findViewById(R.id.Back).setClickable(view.canGoBack());
        helpView.findViewById(R.id.Forward).setClickable(view.canGoForward());
    } // end onPageStarted method.

    // Called if user clicks on a link.
    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // Only handle embedded links, let the OS send out other requests (like web or dialer).
        if (url.startsWith("file://")) {
            // Returning false lets the WebView load local help pages itself.
            return false;
        } else {
            // Launch new intent for default browser.
            final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            helpView.startActivity(i);
            // Returning true stops the WebView from loading the link, because another app handles
            // it.
            return true;
        } // End if.
    } // End shouldOverrideUrlLoading method.

} // end HelpWebViewClient
