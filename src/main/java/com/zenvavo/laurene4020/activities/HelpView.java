/*
 * Shows one HTML help page from the M4020/helpfiles assets in a WebView, with back, forward and
 * done handlers for the layout's buttons. The caller picks the page by its base name in the extra
 * "com.zenvavo.laurene4020.Arg"; the main screen passes "Introduction" on first run.
 * onSaveInstanceState stores the WebView's history and onRestoreInstanceState puts it back, so
 * after recreation onCreate leaves the loading to the restore.
 */
package com.zenvavo.laurene4020.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.zenvavo.laurene4020.R;
import com.zenvavo.laurene4020.io.Utils;

import java.io.IOException;
import java.io.InputStream;

public class HelpView extends Activity {

    private WebView webView;
	
    public void Back(View vw) {

    	this.webView.goBack();
    	
     }

    public void Forward(View vw) {

    	this.webView.goForward();

    }

    public void Done(View vw) {
        finish();
    }    

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.helpview);
        
        String helpFile = this.getIntent().getStringExtra("com.zenvavo.laurene4020.Arg");
        if ((helpFile == null) || helpFile.isEmpty()) {
        	helpFile = "Help";
        }
        this.webView = (WebView)findViewById(R.id.WebView);
        
        String url = "file:///android_asset/M4020/helpfiles/" + helpFile + ".html";

		try {
			InputStream htmlFile = this.getAssets().open("M4020/helpfiles/" + helpFile + ".html");    
	        Utils.readToString(htmlFile);
		} catch (IOException e) {
		}
		
		// The client is set before any page loads, so even the first page's link taps go through
		// it.
		webView.setWebViewClient(new HelpWebViewClient(this));
		  
		// With saved state, the restore that follows onCreate brings back the page and history;
		// loading the start URL here too would reset them.
		if (savedInstanceState == null) {

		  webView.loadUrl(url);
		  
		}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      webView.restoreState(savedInstanceState);
    }

}
