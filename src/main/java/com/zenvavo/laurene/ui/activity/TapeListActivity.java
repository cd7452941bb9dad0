/*
 * Lists the saved calculator tapes, which are the .html files in the app's files directory or its
 * configured tape subfolder, newest first and without the extension. Tapping a tape reads the file
 * and opens it in TapeActivity. A long press opens a dialog to rename or delete the tape, and
 * Delete All empties the folder. Every change ends in reloadTapeList, which refills the tapeNames
 * list in place; the ArrayAdapter holds that same list, so notifyDataSetChanged redraws the rows.
 */
package com.zenvavo.laurene.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.ui.activity.general.BaseActivity;
import com.zenvavo.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;

import timber.log.Timber;

public class TapeListActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    //tape file folder name
    private String tapeFolder;

    // an intermediary that helps to inject data into a view i.e. ListView
    // here the ArrayAdapter will take the data stored in tapeNames and link it into the ListView
    private ArrayAdapter adapter;

    // user interface-wise we will see a list of tapes
    private ListView listView;

    // names of the saved tapes, without the file extension
    private final ArrayList tapeNames = new ArrayList();

    /**
     * Set to -1 in onCreate, and onItemClick opens a tape only while it is -1; nothing else here
     * changes it.
     */
    private int clickMode;

    // The OnItemClickListener interface receives callbacks when the user clicks on an item within an
    // AdapterView such as ListView. onItemClick() handles the event.


    // for renaming tapes
    private void renameTape(EditText editText, String oldFilePath, String sTapeName, DialogInterface di, int i) {

        //get new tape name
        String newName = editText.getText().toString();

        // Check if tape rename is a duplicate file
        String newFilePath = tapeFolder + File.separator + newName + ".html";
        File newFile = new File(newFilePath);

        File fileToRename = new File(oldFilePath);

        String newTapeFileName = newName + ".html";
        newTapeFileName = newTapeFileName.toLowerCase();

        String oldTapeFileName = sTapeName + ".html";
        oldTapeFileName = oldTapeFileName.toLowerCase();

        File dir = new File(tapeFolder, "");
        File[] files = dir.listFiles();

        boolean isDuplicate = false;

        // The duplicate test ignores case: with "bills.html" present, the new name "Bills" counts
        // as a duplicate.
        for (File file : files) {

            if (file.isFile()) {

                String name = file.getName();
                name = name.toLowerCase();

                if (name.equals(newTapeFileName)) {
                    isDuplicate = true;
                }
            }
        }

        // if the new name is the same as the old name the duplicate check will not work. Need to also check if the new name is the same as the old name
        if ((oldTapeFileName.equals(newTapeFileName) || !isDuplicate) && !newName.equals("")) {

            // actually trying to rename the tape
            fileToRename.renameTo(newFile);

            // Touching the file moves the renamed tape to the top, because the list is sorted
            // newest first.
            newFile.setLastModified(System.currentTimeMillis());
        }

        //reload tape list
        reloadTapeList();
    }

    // when user tries to delete a tape
    private void deleteTape(String oldFilePath, DialogInterface di, int i) {

        File fileToDelete = new File(oldFilePath);

        //remove the tape file
        fileToDelete.delete();

        reloadTapeList();
    }

    // when user clicks to confirm to delete a tape
    private void confirmDeleteTape(String sTapeName, String oldFilePath, DialogInterface di, int i){

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.saved_tape_confirm_delete_title_text))
                .setMessage(getString(R.string.saved_tape_confirm_delete_message_text) + sTapeName + "?")
                .setPositiveButton(getString(R.string.saved_tape_delete_button_text), (di2, i2) -> deleteTape(oldFilePath, di2, i2))
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    // used when reloading the tape list, newest first
    private static int compareByLastModified(File a, File b){

        long aModified = a.lastModified();
        long bModified = b.lastModified();

        return Long.compare(bModified, aModified);

    }

    // when user confirms "Delete All"
    private void deleteAllTapes(DialogInterface di, int i){

        File dir = new File(tapeFolder);
        File[] files = dir.listFiles();

        if (files != null) {

            for (int index = 0; index < files.length; index++) {

                File mFile = files[index];

                //remove the tape file
                mFile.delete();
            }
        }
        reloadTapeList();
    }

    /**
     * Rebuilds tapeNames from the folder each time, so the list always reflects the files on disk.
     */
    private void reloadTapeList() {

        // clear the tape tags (aka the ArrayList of tape names)
        tapeNames.clear();

        try {

            // get the tape folder
            File dir = new File(tapeFolder);
            // When the folder does not exist yet, listFiles returns null. The loop below then ends
            // in the catch block, so the list stays empty and the exception is logged and
            // recorded.
            File[] files = dir.listFiles();

            // check for null folder edge-case
            if(!ArrayUtils.isEmpty(files)) {

                // compare and arrange the files in descending order of lastModified
                Arrays.sort(files, TapeListActivity::compareByLastModified);
            }

            // we want to show the tape files in the ListView but for readability purposes
            // we want to show the human-friendly tags instead of the HTML long-form
            for (File file: files) {
                String fileName = file.getName();

                //get file extension
                String extension = FilenameUtils.getExtension(fileName);

                //only want to list 'html' files
                if (extension.equals("html")) {

                    //strip off the file extension
                    int lastdotpos = fileName.lastIndexOf('.');
                    // Only the text after the last dot is removed, so "Rent.v2.html" is listed as
                    // "Rent.v2".
                    String tapeName = fileName.substring(0, lastdotpos);

                    // add to the ArrayList
                    tapeNames.add(tapeName);
                }

            }

        } catch (Exception e) {
            Timber.v(e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // clear selections
        listView.clearChoices();

        // rebuild the view
        adapter.notifyDataSetChanged();
    }

    /**
     * InputFilter callback that checks the inserted text from start to end. Returning null accepts
     * it unchanged, while returning "" drops the whole insertion, so pasting "a/b" adds nothing.
     */
    private static CharSequence filterTapeName(CharSequence source, int start, int end, Spanned destination, int dstart, int dend) {

        // allow specific characters only
        String allowedCharacters = "_- ,.()";

        while (start < end) {

            // allow letters, digits and the characters listed in allowedCharacters
            if (Character.isLetterOrDigit(source.charAt(start))
                    || allowedCharacters.indexOf(source.charAt(start)) >= 0) {
                start++;
            } else {
                return "";
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tape_list);

        // get the widget where tapes will show up
        listView = findViewById(R.id.ListView);

        // set up the adapter which will inject the data into the ListView
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, tapeNames);

        //get the tape folder
        tapeFolder = getFilesDir().getAbsolutePath();

        //Tape folder
        if(!Util.nullOrEmpty(getString(R.string.tape_folder))) {
            // Must match the folder TapeActivity saves into.
            tapeFolder += (File.separator + getString(R.string.tape_folder));
        }

        //set title
        setTitle("Saved Tape");

        //set the adapter
        listView.setAdapter(adapter);

        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

        //set click mode - set to -1 as we dont want the list view to be highlighted/selected
        clickMode = -1;

        // build the view for the first time
        reloadTapeList();

        //listener for clicking on a tape name (in order to show the actual tape to user)
        listView.setOnItemClickListener(this);

        //listener for long clicking the tape (used to rename)
        listView.setOnItemLongClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Ignores taps unless clickMode is -1, the value onCreate sets.
        if (clickMode != -1) {
            return;
        }

        // get the tape name that was selected from the ListView
        String sTapeName = (String) tapeNames.get(position);

        //construct the filename
        String tapeFileName = sTapeName + ".html";

        StringBuilder text = new StringBuilder();

        try {

            File newfile = new File(tapeFolder + File.separator + tapeFileName);

            BufferedReader br = new BufferedReader(new FileReader(newfile));

            String line;

            // A newline is appended after every line read, so the text always ends with a newline.
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (Exception e) {
            Timber.v(e.toString());
        }

        Timber.v(sTapeName);
        Intent intent = new Intent(getBaseContext(), TapeActivity.class);
        // Passing FILE_NAME makes TapeActivity show the name as its title and hide its list and
        // save buttons; the name here includes ".html".
        intent.putExtra("FILE_NAME", sTapeName + ".html");
        intent.putExtra("HTML", text.toString());
        startActivity(intent);

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // get the tape name that was selected from the ListView
        String sTapeName = (String) tapeNames.get(position);
        // The path is computed now and captured by the dialog buttons, so rename and delete act on
        // the tape that was long-pressed.
        String oldFilePath = tapeFolder + File.separator + sTapeName + ".html";

        //set up the dialog
        // define textbox for rename tape dialog

        View editTextTapeRename = getLayoutInflater().inflate(R.layout.view_tape_rename_textbox, null);

        // define the edittext variable with the textbox set by the layout file
        final EditText editText = editTextTapeRename.findViewById(R.id.edit_text_tape_rename);

        // add the tape name
        editText.setText(sTapeName);

        //highlight the tape name edit view
        editText.selectAll();

        //dont allow some restricted characters
        InputFilter characterFilter = (source, start, end, dest, dstart, dend) -> {
            return filterTapeName(source, start, end, dest, dstart, dend);
        };

        // 25 input letter filter (standard), custom character filter
        editText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter((25)), characterFilter});

        // the dialog
        Dialog renameDialog =new AlertDialog.Builder(this)
                .setTitle(getString(R.string.saved_tape_rename_title_text))
                .setView(editTextTapeRename)
                .setNeutralButton(getString(R.string.saved_tape_rename_button_text),
                        (di, i) -> renameTape(editText, oldFilePath, sTapeName, di, i))
                .setNegativeButton(getString(R.string.saved_tape_delete_button_text),
                        (di, i) -> confirmDeleteTape(sTapeName, oldFilePath, di, i))
                .setPositiveButton(getString(R.string.cancel), null)
                .create();

        // Opens the soft keyboard with the dialog so the selected name can be typed over at once.
        renameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        renameDialog.show();

        //have to return "true" to avoid the normal behaviour
        return true;
    }

    // when user clicks "Delete All" button
    public void pressedDeleteAll(View v) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.saved_tape_delete_all_confirmation_title))
                .setMessage(getString((R.string.saved_tape_delete_all_confirmation_message)))
                .setPositiveButton(getString(R.string.saved_tape_delete_all_button_text), this::deleteAllTapes)
                .setNegativeButton(getString(R.string.cancel), null)
                .create()
                .show();
    }

    // when user clicks 'done' button
    public void pressedDone(View v){
        finish();
    }

}
