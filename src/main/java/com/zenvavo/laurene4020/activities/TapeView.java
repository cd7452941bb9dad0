package com.zenvavo.laurene4020.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.zenvavo.laurene4020.R;

// Controller for displaying and closing the HTML-formatted tape display.
public class TapeView extends Activity {

    private WebView webView;

    // Closes the tape view.
    public void Done(final View v) {
        // Clean up the view and return to the calling activity.
        finish();
    } // end Done method.


    // Called when the activity is first created.
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tapeview);

        // Cache the web view for use in other callbacks.
        webView = (WebView) findViewById(R.id.TWebView);

        // An intent object carries the data forward between calling activities
        //  through a simple key/value mapping.  Simply retrieve by key value.
        String tapeHTML = this.getIntent().getStringExtra("com.zenvavo.laurene4020.Arg");
        // A missing extra becomes an empty page rather than passing null to the WebView.
        if (tapeHTML == null) tapeHTML = "";

        // Set tape view to tape file.
        final String baseURL = "file:///android_asset/M4020/";
        // The asset folder is the base URL, so relative references in the tape HTML resolve there.
        // A null MIME type falls back to text/html.
        webView.loadDataWithBaseURL(baseURL, tapeHTML, null, "utf-8", baseURL);
    } // end onCreate method.

} // end TapeView controller
