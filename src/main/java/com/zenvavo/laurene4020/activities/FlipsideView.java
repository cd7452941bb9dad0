/*
 * Shows the info page in a WebView and offers reset, preferences, help and done actions as
 * handlers that each take the clicked view. onCreate reads M4020/info.html from the assets and
 * puts the version string in place of the first "######". It then loads the page with that asset
 * as base URL, so relative links and images resolve inside M4020. Reset only builds a confirmation
 * dialog; the work happens in the listener on its second button.
 */
package com.zenvavo.laurene4020.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.zenvavo.laurene4020.R;
import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene4020.io.Utils;

import java.io.IOException;
import java.io.InputStream;

public class FlipsideView extends Activity {

    private WebView webView;

    public void Reset(View vw) {
        // The base context supplies the strings and goes to the reset listener, while the dialog
        // itself is built on the activity.
        final Context cc = getBaseContext();
        AlertDialog ad = new AlertDialog.Builder(this).create();

        ad.setIcon(R.drawable.resetdialog);  
        ad.setTitle(cc.getString(R.string.warning));  
        ad.setMessage(cc.getString(R.string.RESETTEXT));  

        ad.setButton(cc.getString(R.string.cancel), new FlipsideDialogListener(this));
        ad.setButton2(cc.getString(R.string.reset), new FlipsideResetListener(this, cc));

        ad.show();                          
     }

    public void Preferences(View vw) {
    	// Sends core keys 16 then 17 with the flag false before opening Preferences. No request
    	// code is given, so no result returns here, unlike the main screen's menu, which uses code
    	// 2.
    	CalcCore.KeyPress(16, false);
    	CalcCore.KeyPress(17, false);
        startActivity(new Intent(this, Preferences.class));
    }

    public void Done(View vw) {
        finish();
    }    

    public void Help(View vw) {
        startActivity(new Intent(this, HelpView.class));
    }    


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flipsideview);
        
        this.webView = (WebView)findViewById(R.id.FSWebView);
        // Stays "error" if the asset can't be opened or read, and the page then shows that word,
        // since replaceFirst finds no marker in it.
        String infoHtml = "error";

		try {
			InputStream htmlFile = this.getAssets().open("M4020/info.html");    
			infoHtml = Utils.readToString(htmlFile);
		} catch (IOException e) {
		}
		
		String versionedHtml = infoHtml.replaceFirst("######", this.getBaseContext().getString(R.string.version));
		webView.loadDataWithBaseURL("file:///android_asset/M4020/info.html", versionedHtml, null, "utf-8", "file:///android_asset/M4020/info.html");
		// The client is attached after the load call, so it handles link taps on the page.
		webView.setWebViewClient(new FlipsideWebViewClient(this));
    }

}
