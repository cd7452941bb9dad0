/*
 * Checks the tape screen, reached two ways: through the engine's tape request, and through the
 * tape button drawn on the display. Either way MainActivity starts TapeActivity for a result, with
 * the tape's HTML in the intent. Each test enters keys into a paid MainActivity and takes the
 * started intent from its shadow. It then starts TapeActivity with that intent, drives Save, Email
 * and List, and reads the files written under the app's files dir.
 */
package com.zenvavo.laurene.ui.activity;

import static com.zenvavo.laurene.Drive.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.calccore.CalcCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** The tape (TapeActivity) from the engine's tape request and from the display's tape button. */
@RunWith(RobolectricTestRunner.class)
public class TapeActivityTest extends Screens {
    /**
     * Reads the whole file as UTF-8 text, so saved and mailed copies can be compared with the HTML
     * the activity was given.
     */
    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Clicks Email. Each test has its own files dir, while FileProvider keeps the roots it found
     * in a static cache for the whole JVM: that cache is emptied first.
     */
    private static void email(TapeActivity tape) throws Exception {
        // sCache is a private static field, so it is reached by reflection. The Email button is
        // found as the third child of Save's parent, so reordering that button row breaks this
        // helper.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        ((ViewGroup) tape.findViewById(R.id.TSave).getParent()).getChildAt(2).performClick();
    }

    @Test
    public void tapeRequestOpensTheTapeThatSavesEmailsAndLists() throws Exception {
        MainActivity a = paidMain();
        // The tape request that ends the sequence starts TapeActivity with request code 1. Its
        // HTML has one row per step, 12 + 3 and then 5ft 0in + 6 in, with a Total row after each
        // equals.
        press(a, 46, 1, 2, 11, 3, 14, 5, 36, 11, 6, 37, 14, 16, 14);
        IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, next.requestCode);
        String html = next.intent.getStringExtra("HTML");
        assertTrue(html, html.contains("<tr><th style='text-align:left'>Step</th><th style='text-align:right'>Value</th></tr>"
                + "<tr><td>+</td><td align=right>12</td></tr><tr><td>=</td><td align=right>3</td></tr>"
                + "<tr><td>Total</td><td align=right>15</td></tr><tr><td>+</td><td align=right>5ft 0in</td></tr>"
                + "<tr><td>=</td><td align=right>6 in</td></tr><tr><td>Total</td><td align=right>5ft 6in</td></tr></table>"));

        // TapeActivity loads exactly the HTML it was given. Save writes it unchanged to a single
        // file in files/tape_folder, named Tape plus exactly fourteen digits plus .html, and
        // toasts that name.
        TapeActivity tape = start(TapeActivity.class, next.intent);
        assertEquals(html, shadowOf((WebView) tape.findViewById(R.id.TWebView)).getLastLoadDataWithBaseURL().data);
        tape.findViewById(R.id.TSave).performClick();
        File[] saved = new File(tape.getFilesDir(), "tape_folder").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().matches("Tape\\d{14}\\.html"));
        assertEquals(html, read(saved[0]));
        assertEquals(saved[0].getName() + " saved", ShadowToast.getTextOfLatestToast());

        // Email writes a copy to files/temp/tape.html, then starts a chooser around a send intent.
        // The intent's stream is a content URI under the app's file provider authority.
        email(tape);
        Intent chooser = shadowOf(tape).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Laurene Tape", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri uri = send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals(context.getString(R.string.file_provider_authority), uri.getAuthority());
        assertEquals(html, read(new File(tape.getFilesDir(), "temp/tape.html")));

        tape.findViewById(R.id.TList).performClick();
        assertEquals(TapeListActivity.class.getName(), shadowOf(tape).getNextStartedActivity().getComponent().getClassName());

        // Returning RESULT_CANCELED for the tape request turns the engine's tape mode off.
        shadowOf(a).receiveResult(next.intent, Activity.RESULT_CANCELED, null);
        assertFalse(CalcCore.isTape());
    }

    @Test
    public void displayTapeButtonOpensTheAdvancedTapeWithItsSymbols() throws Exception {
        MainActivity a = paidMain();
        // The tape button is the fifth child of screen_view. Its visibility is checked only after
        // a draw onto a 400 × 200 bitmap, and with no rows yet it stays invisible.
        ViewGroup screen = a.findViewById(R.id.screen_view);
        View tapeButton = screen.getChildAt(4);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        screen.draw(canvas);
        assertEquals(View.INVISIBLE, tapeButton.getVisibility());

        // 5 Ft + 3 fails (unlike dimensions): the engine marks the row with its warning.
        press(a, 46, 1, 2, 11, 3, 14, 17, 5, 36, 11, 3, 14);
        // After the rows are entered, a new draw makes the button visible. Clicking it starts
        // request code 1 again, this time with the title advanced.
        screen.draw(canvas);
        assertEquals(View.VISIBLE, tapeButton.getVisibility());
        tapeButton.performClick();
        IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, next.requestCode);
        assertEquals("advanced", next.intent.getStringExtra("TITLE"));
        // This tape gives each row a style class, marks the stored value with a tapeSymbol span
        // and marks the failed row with the warning image.
        String html = next.intent.getStringExtra("HTML");
        assertTrue(html, html.contains("<body><table></table><table><th align=left colspan=2>Input</th>"
                + "<tr class=style231><td>+</td><td align=right>12</td></tr><tr class=style235><td>=</td><td align=right>3</td></tr>"
                + "</table><table><th align=left colspan=2></th><tr class=style227><td>TOTAL</td><td align=right>15</td></tr>"
                + "</table><table><th align=left colspan=2>Input</th>"
                + "<tr class=style236><td>STOR</td><td align=right>15 <span class=\"tapeSymbol\">STORED</span></td></tr>"
                + "<tr class=style231><td>+</td><td align=right>5ft 0in</td></tr>"
                + "<tr class=style235><td>=</td><td align=right>3 <img width=16 src=\"file:///android_asset/warning.png\"></td></tr></table>"));

        TapeActivity tape = start(TapeActivity.class, next.intent);
        tape.findViewById(R.id.TSave).performClick();
        String name = new File(tape.getFilesDir(), "tape_folder").list()[0];
        // The saved file takes the TITLE extra as its name prefix instead of Tape.
        assertTrue(name, name.matches("advanced\\d{14}\\.html"));
        // In the mailed copy the warning image is replaced by the &#9888; character reference, so
        // no img tag remains.
        email(tape);
        String mailed = read(new File(tape.getFilesDir(), "temp/tape.html"));
        assertTrue(mailed, mailed.contains("<td align=right>3 &#9888;</td>") && !mailed.contains("<img"));
    }

    @Test
    public void anEmptyTapeSavesNothing() {
        // With only a TITLE extra and no HTML, Save creates no folder and shows no toast.
        TapeActivity tape = start(TapeActivity.class, new Intent().putExtra("TITLE", "Tape"));
        tape.findViewById(R.id.TSave).performClick();
        assertFalse(new File(tape.getFilesDir(), "tape_folder").exists());
        assertNull(ShadowToast.getLatestToast());
    }
}
