/*
 * Shows one calculator tape, passed as HTML in the "HTML" extra, in a WebView. When opened with a
 * "FILE_NAME" extra, as TapeListActivity does, the name becomes the title and the list and save
 * buttons are hidden. The tape can be saved under the app's files directory, in the folder that
 * TapeListActivity reads. It can also be shared: a temporary copy with the warning image swapped
 * for a text symbol is offered to any app through a FileProvider URI.
 */
package com.zenvavo.laurene.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene.external.FirebaseHelper;
import com.zenvavo.laurene.ui.activity.general.BaseActivity;
import com.zenvavo.util.Util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import timber.log.Timber;

public class TapeActivity extends BaseActivity {

    private String html;

    /**
     * The name is the digits of day, month, four-digit year, hour, minute and second, run together
     * without separators, followed by ".html".
     */
    @SuppressLint("SimpleDateFormat")
    public String getCurrentTimeStamp() {
        // Creates a timestamp name for a tape
        String timeStamp = new SimpleDateFormat("ddMMyyyyhhmmss").format(new Date());

        //Set file extension
        return timeStamp + ".html";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setContentView must be done before other views (e.g. ImageButton)
        // can be initialized using findViewById
        setContentView(R.layout.activity_tape);

        // The LIST and SAVE buttons are hidden when a saved tape is loaded up from TapeListActivity,
        // which passes the optional FILE_NAME parameter.
        html = getIntent().getStringExtra("HTML");
        String sTapeTitle = getIntent().getStringExtra("FILE_NAME");
        ImageButton tListButton = findViewById(R.id.TList);
        ImageButton tSaveButton = findViewById(R.id.TSave);

        WebView webView = findViewById(R.id.TWebView);

        //clear memory registers
        CalcCore.clearRecall();
        CalcCore.clearStore();
        CalcCore.clearConvert();

        webView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // With a null base URL and null MIME type, the WebView treats the string as text/html
        // decoded as UTF-8.
        webView.loadDataWithBaseURL(null, html, null, StandardCharsets.UTF_8.name(), null);

        if (!Util.nullOrEmpty(sTapeTitle)) {
            setTitle(sTapeTitle);
            tListButton.setVisibility(View.INVISIBLE);
            tSaveButton.setVisibility(View.INVISIBLE);
        }

    }

    // when user clicks "Done" button
    public void pressedDone(View v) {

        finish();
    }

    // when user clicks "List" button
    public void pressedListTape(View v) {

        // open a new activity
        Intent intent = new Intent(this, TapeListActivity.class);
        startActivity(intent);

        //firebase logging
        FirebaseHelper.logButtonPressEvent(this, FirebaseHelper.FirebaseEvent.Name.PRESSED_LOAD_TAPE_LIST);
    }

    // when user clicks "Email" button
    public void pressedMail(View v) {

        //create title for email
        String emailSubject = getString(R.string.app_name);
        emailSubject += " Tape";

        // replace the warning icon tag with actual unicode warning sign
        String emailText = html.replaceAll("<img width=16 src=\"file:///android_asset/warning.png\">", "&#9888;");

        // Each email overwrites the same temporary file; the FileProvider authority must cover
        // this path, or getUriForFile throws IllegalArgumentException.
        File attachment = new File(getFilesDir(), "temp/tape.html");

        // If the write fails, nothing is shared and no event is logged.
        if (Util.writeFile(attachment, emailText.getBytes())) {

            //get the authority from strings.xml
            String authority = getString(R.string.file_provider_authority);

            // SEND_MULTIPLE is used with a one-element list, so the attachment travels as an
            // EXTRA_STREAM list.
            Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);

            i.setType("text/*");
            i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);

            //get uri from fileprovider
            Uri u = FileProvider.getUriForFile(this, authority, attachment);

            // create an list of attachment uri objects for putParcelableArrayListExtra
            ArrayList<Uri> attachments = new ArrayList<>(Arrays.asList(u));

            //now we can attach the file
            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);

            startActivity(
                    Intent.createChooser(i, "Send mail...")
            );

            //firebase logging
            FirebaseHelper.logButtonPressEvent(this, FirebaseHelper.FirebaseEvent.Name.PRESSED_EMAIL_TAPE);

        }
    }

    // when user clicks "Save" button
    public void pressedSaveTape(View v) {

        // Re-reads the extra instead of using the field, so the saved content matches what was
        // passed in.
        String html = getIntent().getStringExtra("HTML");
        String sTapeSaveName;

        // get optional save name
        sTapeSaveName = getIntent().getStringExtra("TITLE");

        // nothing to save
        if (Util.nullOrEmpty(html)) {
            return;
        }

        // The optional TITLE prefixes the timestamp, so TITLE "Rent" gives "Rent" followed by
        // fourteen digits and ".html".
        String fileName = (sTapeSaveName == null ? "" : sTapeSaveName) + getCurrentTimeStamp();

        Timber.v(fileName);

        // Directory name
        String filePath = getFilesDir().getAbsolutePath();

        // Folder name
        if (!Util.nullOrEmpty(getString(R.string.tape_folder))) {
            // This folder must be built the same way as in TapeListActivity, or saved tapes will
            // not show up in the list.
            filePath += (File.separator + getString(R.string.tape_folder));
        }

        // Filename
        filePath += (File.separator + fileName);

        // Create the file object
        File file = new File(filePath);

        // Write the file using Util
        if (Util.writeFile(file, html.getBytes())) {

            // firebase
            FirebaseHelper.logButtonPressEvent(this, FirebaseHelper.FirebaseEvent.Name.PRESSED_SAVE_TAPE);

            // Alert as saved
            Toast.makeText(getBaseContext(), fileName + getString(R.string.saved_tape_confirmation_string), Toast.LENGTH_SHORT).show();
        }
    }
}
