/*
 * Exercises the saved-tapes list. Tapes come either through the full path (keys into MainActivity,
 * the tape request, TapeActivity's Save) or from files created directly in files/tape_folder.
 * TapeListActivity is then started on that folder. The helpers read the adapter's items, open the
 * rename dialog with a long press, reach the button row under the list and press dialog buttons.
 * Each button press idles the main looper so list updates are done before the next assertion.
 */
package com.zenvavo.laurene.ui.activity;

import static com.zenvavo.laurene.Drive.drawer;
import static com.zenvavo.laurene.Drive.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.zenvavo.laurene.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Saved tapes (TapeListActivity): listing, opening, renaming and deleting them. */
@RunWith(RobolectricTestRunner.class)
public class TapeListActivityTest extends Screens {
    /**
     * Collects the adapter item at each position, which is the name shown, in list order.
     */
    private static List<Object> names(ListView list) {
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(list.getItemAtPosition(i));
        return names;
    }

    /** Long-presses a tape: the rename dialog's edit box. */
    private static EditText longPress(ListView list, int position) {
        // Calls the long-click listener directly, with no view and the position as the id. The
        // rename dialog it shows is then the latest alert dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit_text_tape_rename);
    }

    /** The Delete all and Done buttons below the list. */
    private static ViewGroup buttons(ListView list) {
        // The row is the second child of the list's parent. The tests take Delete all at index 0
        // and Done at index 1.
        return (ViewGroup) ((ViewGroup) list.getParent()).getChildAt(1);
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling after the click lets work the dialog posts, such as reloading the list, finish
        // before the next check.
        idle();
    }

    /** Opens the tape through the engine's request and saves it: the saved tape's name. */
    private String saveTape(MainActivity a, int... keys) {
        press(a, keys);
        // Keys 16 then 14 end each entry and raise the engine's tape request, which the next line
        // takes from the shadow.
        press(a, 16, 14);
        Intent tape = shadowOf(a).getNextStartedActivityForResult().intent;
        start(TapeActivity.class, tape).findViewById(R.id.TSave).performClick();
        // RESULT_CANCELED goes back to MainActivity so its tape mode ends before another save. The
        // returned name is the toast text without its .html saved suffix.
        shadowOf(a).receiveResult(tape, Activity.RESULT_CANCELED, null);
        return ShadowToast.getTextOfLatestToast().replace(".html saved", "");
    }

    @Test
    public void newUserSavesATapeThenOpensRenamesAndDeletesIt() {
        MainActivity a = paidMain();
        String first = saveTape(a, 46, 1, 2, 11, 3, 14);

        // Clearing the started activities keeps the earlier TapeActivity intent from being taken
        // in place of the drawer's.
        shadowOf(a).clearNextStartedActivities();
        drawer(a, R.string.drawer_saved_files);
        TapeListActivity saved = start(TapeListActivity.class, shadowOf(a).getNextStartedActivity());
        ListView list = saved.findViewById(R.id.ListView);
        assertEquals(Arrays.asList(first), names(list));

        // A saved tape opens in TapeActivity titled with its name, showing the stored HTML, with
        // List and Save hidden.
        list.performItemClick(null, 0, 0);
        TapeActivity tape = start(TapeActivity.class, shadowOf(saved).getNextStartedActivity());
        assertTrue(tape.getTitle().toString().startsWith(first));
        assertEquals(View.INVISIBLE, tape.findViewById(R.id.TList).getVisibility());
        assertEquals(View.INVISIBLE, tape.findViewById(R.id.TSave).getVisibility());
        String html = shadowOf((WebView) tape.findViewById(R.id.TWebView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<td align=right>15</td>"));

        // The neutral button saves a rename. Spaces, parentheses, commas and dots are all accepted
        // in the new name.
        longPress(list, 0).setText("Deck (north), v1.2");
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("Deck (north), v1.2"), names(list));

        // The rename dialog's negative button leads to a delete confirmation, whose positive
        // answer removes the tape.
        longPress(list, 0);
        click(AlertDialog.BUTTON_NEGATIVE);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, list.getCount());
        buttons(list).getChildAt(1).performClick(); // Done
        assertTrue(saved.isFinishing());
    }

    @Test
    public void listsHtmlTapesNewestFirstRenamesOnlyToFreeValidNamesAndDeletesAll() throws Exception {
        // Modified times are 1,000,000 × (i + 1) ms: old 1,000,000, new 2,000,000, notes.txt
        // 3,000,000, a.b.html 4,000,000.
        File folder = new File(context.getFilesDir(), "tape_folder");
        folder.mkdirs();
        String[] files = {"old.html", "new.html", "notes.txt", "a.b.html"};
        for (int i = 0; i < files.length; i++) {
            File file = new File(folder, files[i]);
            file.createNewFile();
            file.setLastModified(1000000L * (i + 1));
        }
        ListView list = start(TapeListActivity.class, null).findViewById(R.id.ListView);
        // Only .html files are listed, newest first, with just the final .html removed: a.b, new,
        // old. notes.txt is left out.
        assertEquals(Arrays.asList("a.b", "new", "old"), names(list));

        EditText name = longPress(list, 2);
        // The input filter rejects the whole text old/1 because of the slash, and of 26 letters it
        // keeps only the first 25.
        name.setText("old/1");
        assertEquals("", name.getText().toString());
        name.setText("abcdefghijklmnopqrstuvwxyz");
        assertEquals("abcdefghijklmnopqrstuvwxy", name.getText().toString());
        // An empty name is refused, and so is NEW, which clashes with new apart from case, so the
        // list is unchanged.
        name.setText("");
        click(AlertDialog.BUTTON_NEUTRAL);
        longPress(list, 2).setText("NEW");
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("a.b", "new", "old"), names(list));

        // OLD is free, so old is renamed, and the renamed tape is then listed first.
        longPress(list, 2).setText("OLD");
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("OLD", "a.b", "new"), names(list));

        // Delete all with confirmation empties both the list and the folder, including notes.txt,
        // which was never listed.
        buttons(list).getChildAt(0).performClick(); // Delete all
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, list.getCount());
        assertEquals(0, folder.list().length);
    }
}
