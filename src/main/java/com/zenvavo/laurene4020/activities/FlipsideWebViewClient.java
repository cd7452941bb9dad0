/*
 * Keeps file links inside the WebView and hands every other link to an outside app through an
 * ACTION_VIEW intent.
 */
package com.zenvavo.laurene4020.activities;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Define client actions if a url link is clicked in the about page.
final class FlipsideWebViewClient extends WebViewClient {

    final FlipsideView flipsideView;

    // Constructor.
    FlipsideWebViewClient(final FlipsideView flipsideView) {
        super();
        this.flipsideView = flipsideView;
    } // end constructor

    // Called if user clicks on a link: local pages stay, others open in the browser.
    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // Returning false lets the WebView load local files itself; every other scheme, mailto and
        // https included, leaves.
        if (url.startsWith("file://")) {
            return false;
        }
        final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The BROWSABLE category limits the choice to activities that accept links from a browser.
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        flipsideView.startActivity(i);
        return true;
    } // End shouldOverrideUrlLoading method.

} // end FlipsideWebViewClient
