package com.zenvavo.laurene.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.ui.activity.general.BaseActivity;
import com.zenvavo.laurene.util.Helper;

import java.io.IOException;
import java.io.InputStream;

public class AboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        WebView webView = findViewById(R.id.web_view);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        String about;
        try {
            InputStream in = getAssets().open("info.html");
            about = Helper.readAll(in);
        } catch (IOException e){
            // On a read failure the WebView shows the literal text "error" instead of the page.
            about = "error";
        }

        // Using the asset path as base URL lets relative links resolve and gives onPageFinished a
        // URL containing "info.html".
        webView.loadDataWithBaseURL("file:///android_asset/info.html", about, null,
                "utf-8", "file:///android_asset/info.html");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Fills the element with id "version" only on the info page, not after navigating
                // elsewhere inside the WebView.
                if (url.contains("info.html")) {
                    view.evaluateJavascript("document.getElementById(\"version\").innerHTML = '10.15.19'",null);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {

                // Returning true stops the WebView from loading the https link itself; other URLs
                // return false and load in place.
                if (url.startsWith("https://")) {
                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    launchBrowser.addCategory(Intent.CATEGORY_BROWSABLE);
                    startActivity(launchBrowser);
                    return true;
                }

                return false;
            }
        });
    }

    public void pressedDone(View view) {
        finish();
    }
}
