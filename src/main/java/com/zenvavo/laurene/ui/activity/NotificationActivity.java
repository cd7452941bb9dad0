/*
 * Steps through welcome pages named in a string list extra, loading each name through a base URL
 * format into a WebView. currentPage is the shared index: showPage sets it and loads the page, the
 * back and forward handlers and horizontal flings move it, and it is saved so a recreated activity
 * resumes there. Forward on the last page finishes the activity. The WebView client switches the
 * forward icon to a done icon on that page, sends certain links to other apps and shows an error
 * panel with a refresh button when loading fails.
 */
package com.zenvavo.laurene.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.external.FirebaseHelper;
import com.zenvavo.laurene.ui.activity.general.BaseActivity;
import com.zenvavo.util.Util;

import java.io.File;
import java.util.ArrayList;

public class NotificationActivity extends BaseActivity
{

    private View backButton;

    private WebView webView;
    private View errorView;
    private TextView errorTextView;

    private GestureDetector gestureDetector;

    private int currentPage;

    /**
     * Replaced in onCreate by the WELCOME_PAGES extra; each entry is a page name substituted into
     * the welcome_base_url format.
     */
    private ArrayList welcomePages = new ArrayList();

    /**
     * Returns null for an index outside the list; with 3 pages, index 3 or -1 gives null.
     */
    private String formatWelcomeUrl(int page)
    {
        if (page >= 0 && page < welcomePages.size()) {
            return String.format(getString(R.string.welcome_base_url), welcomePages.get(page));
        }

        return null;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        welcomePages = getIntent().getStringArrayListExtra("WELCOME_PAGES");

        gestureDetector = new GestureDetector(this, new WelcomeGestureListener());

        backButton = findViewById(R.id.Back);
        webView = (WebView)findViewById(R.id.WebView);

        errorView = findViewById(R.id.webview_error_view);
        errorTextView = (TextView) findViewById(R.id.webview_error_text_view);
        View refreshWebviewButton = findViewById(R.id.webview_refresh_button);

        // Touches are only observed for flings; handleTouch returns false so the WebView still
        // scrolls and handles taps itself.
        webView.setOnTouchListener((view, event) -> handleTouch(view, event));
        refreshWebviewButton.setOnClickListener(this::pressedRefreshWebview);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WelcomeWebViewClient());

        // A recreated screen shows again the page it was on.
        showPage(savedInstanceState == null ? 0 : savedInstanceState.getInt("currentPage"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("currentPage", currentPage);
    }

    private boolean handleTouch(View view, MotionEvent event)
    {
        gestureDetector.onTouchEvent(event);
        return false;
    }

    public void pressedBack(View view)
    {
        // On page 0 nothing happens. Otherwise the modulo simply gives currentPage - 1; with 4
        // pages, page 2 gives (2 + 4 - 1) % 4 = 1.
        if (currentPage > 0) {
            showPage((currentPage + welcomePages.size() - 1) % welcomePages.size());
        }
    }

    public void pressedForward(View view)
    {
        // On the last index the screen closes. Otherwise the result is currentPage + 1; with 4
        // pages, page 1 gives (1 + 4 + 1) % 4 = 2.
        if (currentPage >= welcomePages.size() - 1){
            finish();
        } else {
            showPage((currentPage + welcomePages.size() + 1) % welcomePages.size());
        }
    }

    public void pressedRefreshWebview(View view)
    {
        if (webView != null) webView.reload();
    }

    /**
     * Logs the last path segment of the current page's URL, for example "intro.html", as the skip
     * event before closing. Nothing is logged when the index has no URL.
     */
    public void pressedSkip(View view)
    {
        String url = formatWelcomeUrl(currentPage);

        if (!Util.nullOrEmpty(url)) {
            FirebaseHelper.logEvent(this, FirebaseHelper.FirebaseEvent.Name.PRESSED_SKIP, new File(url).getName());
        }

        finish();
    }

    /**
     * The single place that changes currentPage, so the back button's visibility and the loaded
     * page always match it.
     */
    private void showPage(int page)
    {
        currentPage = page;
        // INVISIBLE rather than GONE keeps the button's space on the first page, so the layout
        // does not shift.
        backButton.setVisibility((currentPage > 0) ? View.VISIBLE : View.INVISIBLE);

        webView.loadUrl(formatWelcomeUrl(currentPage));
    }

    private class WelcomeWebViewClient extends WebViewClient
    {
        /**
         * Error state for the current load. It is cleared when a page starts, set by
         * onReceivedError and read when the page finishes.
         */
        private Exception loadError;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            String notificationTag = getString(R.string.notification_tag);
            // Links containing mailto, the app's notification tag string or surveymonkey open in
            // an external app. Returning true keeps them out of this WebView.
            if (url.contains("mailto") || url.contains(notificationTag) || url.contains("surveymonkey")) {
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
            loadError = null;
            findViewById(R.id.Back).setClickable(webView.canGoBack());
            findViewById(R.id.Forward).setClickable(webView.canGoForward());
        }

        @Override
        public void onPageFinished(WebView webView, String url)
        {
            findViewById(R.id.Back).setClickable(webView.canGoBack());
            findViewById(R.id.Forward).setClickable(true); //always can go forward so we can check on being last page

            // Takes the text after the last "/" and shows the done icon only when it equals the
            // last page name exactly, signalling that forward will close the screen.
            final String file = url.substring(url.lastIndexOf("/") + 1);
            final int icon = (file.equals(welcomePages.get(welcomePages.size() - 1))) ?
                    R.drawable.done :
                    R.drawable.fwd;
            ((ImageButton) findViewById(R.id.Forward)).setImageResource(icon);

            // The error panel shows the message recorded during this load and hides again after a
            // successful one.
            errorView.setVisibility((loadError != null) ? View.VISIBLE : View.GONE);

            if (loadError != null) {
                errorTextView.setText(loadError.getLocalizedMessage());
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // When there is no network, the WebView's description is replaced by the app's offline
            // message.
            if (!Util.isNetworkAvailable(view.getContext())) {
                description = getString(R.string.alert_message_network_offline_base);
            }
            loadError = new Exception(description);
        }
    }

    private class WelcomeGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
        {
            // Velocities are scaled by 0.2. A fling counts only if its raw horizontal speed is at
            // least 300 and its raw vertical speed at most 2000. For example, velocityX -500
            // scales to -100 and moves forward, while +500 moves back.
            float scaledVelocityX = velocityX * 0.4f / 2;
            float scaledVelocityY = velocityY * 0.4f / 2;

            float xThreshold = 60;
            float yThreshold = 400;

            if (Math.abs(scaledVelocityX) >= xThreshold &&
                    Math.abs(scaledVelocityY) <= yThreshold) {
                if (scaledVelocityX <= 0) {
                    pressedForward(webView);
                } else {
                    pressedBack(webView);
                }
            }

            // Reports every fling as consumed, whether or not it changed the page.
            return true;
        }
    }
}
