package com.zenvavo.laurene4020.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;

import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene4020.calccore.DisplayFormatter;

// Listener: Reads values into the calculator core when buttons are pressed.
final class KeyClickListener implements View.OnClickListener {

    final Laurene laurene;

    // One refresh for all keys, so a new status message cancels the one still pending.
    private final DisplayRefreshRunnable refreshRunnable = new DisplayRefreshRunnable(this);

    // Constructor.
    KeyClickListener(final Laurene laurene) {
        super();
        this.laurene = laurene;
    } // end constructor

    @Override
    public final void onClick(final View v) {
        // Optional haptic feedback on click.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(laurene.getBaseContext());
        // Read on every click so a changed setting takes effect at once. The vibration lasts 60
        // ms.
        final boolean vibrate = prefs.getBoolean("HapticFeedback", false);
        if (vibrate) {
            ((Vibrator) laurene.getSystemService(
                    android.content.Context.VIBRATOR_SERVICE)).vibrate(60);
        }

        // Get button pressed for processing.
        int viewKey = v.getId();

        // Input keystroke to calculator engine.
        final int keyCode = ((KeyDefinition) laurene.buttons.get(viewKey)).getKeyCode();
        // The view id selects the KeyDefinition whose code is sent to the core.
        CalcCore.KeyPress(keyCode, true);

        // Prepare to run the update display thread after 1 second if there is a status message.
        if (CalcCore.is1sMessage()) {
            // After 1000 ms the core display is updated and redrawn, replacing the status message.
            laurene.handler.removeCallbacks(refreshRunnable);
            laurene.handler.postDelayed(refreshRunnable, 1000);
        } // End if.

        // If the keystroke opened a new sub-view, trigger it now.
        if (CalcCore.isPreferences()) {
            final Intent intent = new Intent(laurene.getBaseContext(), Preferences.class);
            // Request code 2 marks the return from Preferences. The tape uses 1 and help uses 4.
            laurene.startActivityForResult(intent, 2);
        } else if (CalcCore.isTape()) {
            // Build html string.
            String webString = "<header><style type=\"text/css\"> body { font-family: Arial,Helvetica,sans-serif; } </style></header>";
            webString += "<body><table style=\"width: 100%; background-color: white;\" frame=\"box\" rules=\"cols\" cellpadding=\"2\" cellspacing=\"0\">";
            webString += "<tr><td style=\"vertical-align: bottom; background-color: rgb(26, 26, 26); color: rgb(153, 153, 255); font-style: italic; font-weight: bold; text-align: left; height: 20px;\"><span style=\"color: white;\">Step</span></td>";
            webString += "<td style=\"vertical-align: bottom; background-color: rgb(26, 26, 26); color: rgb(153, 153, 255); font-style: italic; font-weight: bold; text-align: right; height: 20px;\"><span style=\"color: white;\">Value</span></td></tr>";
            // Rows stop at numEntriesTape() or at the first entry readTape rejects, whichever
            // comes first.
            for (int i = 0; i < CalcCore.numEntriesTape(); i++) {
                if (CalcCore.readTape(i)) {
                    // Read tape content.
                    final DisplayFormatter formatter = new DisplayFormatter();
                    // Title and value are read only after readTape(i) has returned true for this
                    // entry.
                    String title = laurene.calcCore.format(CalcCore.tapeUAnnunc(i));
                    String value = formatter.format(0);

                    // Build row.
                    String row = webString;
                    // Odd rows are shaded gray and even rows are white, e.g. row 0 white, row 1
                    // gray.
                    row += (i%2 != 0) ? "<tr><td style=\"vertical-align: bottom; background-color: rgb(211, 211, 211); text-align: left; height: 50px; width: 50%;\">" :
                                        "<tr><td style=\"vertical-align: bottom; background-color: white; text-align: left; height: 50px; width: 50%;\">";
                    row += title;
                    row += (i%2 != 0) ? "</td><td style=\"vertical-align: bottom; background-color: rgb(211, 211, 211); text-align: right; height: 50px; width: 50%;\">" :
                                        "</td><td style=\"vertical-align: bottom; background-color: white; text-align: right; height: 50px; width: 50%;\">";
                    row += value;
                    row += "</td></tr>";

                    // Store row.
                    webString = row;
                } else {
                    // Empty row, end processing.
                    break;
                } // End if
            } // End for

            // Close html structure.
            webString += "</table></body></html>";

            // Pass a string argument to this activity.
            // An intent is a holder for data, bind it by putting a key/value.
            final Intent intent = new Intent(laurene.activity, TapeView.class);
            // This extra key must match the one TapeView reads.
            intent.putExtra("com.zenvavo.laurene4020.Arg", webString);

            // Fire off activity, request code is 1.
            laurene.startActivityForResult(intent, 1);
        } else {
            // In all other cases, refresh the display now.
            laurene.screen.invalidate();
        } // End if.
    } // end onClick method.

} // end KeyClickListener
