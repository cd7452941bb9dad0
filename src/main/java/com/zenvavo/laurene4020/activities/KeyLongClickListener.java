package com.zenvavo.laurene4020.activities;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.zenvavo.laurene.calccore.CalcCore;

// Listener: Provides access to the help screen for each button.
final class KeyLongClickListener implements View.OnLongClickListener {

    final Laurene laurene;

    // Constructor.
    KeyLongClickListener(final Laurene laurene) {
        super();
        this.laurene = laurene;
    } // end constructor

    @Override
    public final boolean onLongClick(final View v) {
        // Get button pressed to show help for that button.
        final int viewKey = v.getId();
        int keyCode = ((KeyDefinition) laurene.buttons.get(viewKey)).getKeyCode();

        // When <= 46, launch help.
        if (keyCode >= 0 && keyCode <= 46) {
            // Lookups for named help arrays.
            final String[] convertHelp = { "Cost", "Help", "Help", "Help", "Help", "Help", "Help", "Help", "Help", "Help", "Help", "Help", "Help", "Clear", "Tape", "DMS", "Help", "Preferences", "Memory", "Memory", "LWH", "LWH", "LWH", "CircleArc", "CircleArc", "Weight", "Weight", "Weight", "Weight", "Weight", "Conversions", "Conversions", "Conversions", "BdFeet", "Help", "Conversions", "Conversions", "Conversions", "Conversions", "Cost", "Help", "Help", "Help", "Help", "Help", "Help", "Help" };
            final String[] standardHelp = { "Help", "Help", "Help", "Help", "Help", "Help", "Help", "Help", "Help", "Help", "Help", "Help", "Help", "Help", "Help", "Help", "Help", "Memory", "Memory", "Memory", "LWH", "LWH", "LWH", "CircleArc", "CircleArc", "Weight", "Weight", "Weight", "Weight", "Weight", "Conversions", "Conversions", "Conversions", "BdFeet", "Help", "Conversions", "Conversions", "Conversions", "Conversions", "Cost", "Help", "Help", "Help", "Help", "Help", "Help", "Clear" };

            // In trig mode, key codes 31 to 33 map to other help sections.
            final boolean trigMode = PreferenceManager.getDefaultSharedPreferences(laurene.getBaseContext())
                    .getBoolean("TrigMode", false);
            if (trigMode) {
                // Codes 31 to 33 become 42 to 44. For example, 32 becomes index 43, which is
                // "Help" in both tables.
                if (keyCode >= 31 && keyCode <= 33) keyCode += 11;
            }

            // Launch the help view, passing the section key.
            // An intent is a holder for data, bind it by putting a key/value.
            final Intent intent = new Intent(laurene.activity, HelpView.class);
            String section;
            if (CalcCore.isConvert()) {
                // Looking up help also clears the convert shift, so the shift does not carry over
                // to the next key press.
                section = convertHelp[keyCode];
                // Reset convert shift.
                CalcCore.clearConvert();
            } else {
                section = standardHelp[keyCode];
            } // End if.
            intent.putExtra("com.zenvavo.laurene4020.Arg", section);

            // Fire off activity, return code is 4.
            laurene.startActivityForResult(intent, 4);
            // Returning true consumes the long press, so a normal click is not fired as well.
            return true;
        } else {
            // Codes outside 0 to 46 have no help section; returning false lets the long press fall
            // through.
            return false;
        } // End if.
    } // end onLongClick method.

} // end KeyLongClickListener
