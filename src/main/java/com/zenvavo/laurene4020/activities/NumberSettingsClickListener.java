package com.zenvavo.laurene4020.activities;

import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;

import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene4020.objects.UIButton;

// Listener: Reads values into the calculator core when buttons are pressed.
final class NumberSettingsClickListener implements View.OnClickListener {

    final NumberSettings settings;

    // Constructor.
    NumberSettingsClickListener(final NumberSettings settings) {
        super();
        this.settings = settings;
    } // end constructor

    @Override
    public final void onClick(final View v) {
        // Optional haptic feedback on click.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings.getBaseContext());
        final boolean vibrate = prefs.getBoolean("HapticFeedback", false);
        if (vibrate) {
            ((Vibrator) settings.getSystemService(
                    android.content.Context.VIBRATOR_SERVICE)).vibrate(60);
        }

        // Get the button's code.
        int keyCode = ((UIButton)v).getColorIndex();

        // Determine key to input to calculator.
        // Some codes need key 16 pressed first.
        boolean needsPrefixKey = false;
        // The color index holds the key code. -7 and -9 send key 16 and then 7 or 9. -30 to -34
        // set stack unit 0 to 4, e.g. -32 sets unit 2.
        switch (keyCode) {
            case -7: keyCode = 7; needsPrefixKey = true; break;
            case -9: keyCode = 9; needsPrefixKey = true; break;
            // Units.
            case -34: keyCode = -1; CalcCore.setStackUnit(4); break;
            case -33: keyCode = -1; CalcCore.setStackUnit(3); break;
            case -32: keyCode = -1; CalcCore.setStackUnit(2); break;
            case -31: keyCode = -1; CalcCore.setStackUnit(1); break;
            case -30: keyCode = -1; CalcCore.setStackUnit(0); break;
            default:
        } // End switch.

        // Key 16 must reach the core before the digit it modifies.
        if (needsPrefixKey) CalcCore.KeyPress(16, false);
        // Unit codes become -1, and any other negative code stays negative, so neither sends a key
        // press; they only update the display.
        if (keyCode >= 0) {
            // Numeric input.
            CalcCore.KeyPress(keyCode, false);
        } else {
            // Units change.
            CalcCore.updateDisplay();
        }

        // Update screen.
        settings.screen.invalidate();
    } // end onClick method.

} // end NumberSettingsClickListener
