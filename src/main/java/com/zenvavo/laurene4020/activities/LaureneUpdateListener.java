package com.zenvavo.laurene4020.activities;

import android.content.DialogInterface;

import com.zenvavo.laurene.calccore.CalcCore;

// Listener: Refreshes the display.
final class LaureneUpdateListener implements DialogInterface.OnClickListener {

    final Laurene laurene;

    // Constructor.
    LaureneUpdateListener(final Laurene laurene) {
        super();
        this.laurene = laurene;
    } // end constructor

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Refresh the display.
        CalcCore.updateDisplay();
        // The core display is updated before the redraw, so the screen shows the refreshed
        // content.
        laurene.screen.invalidate();
    }

} // end LaureneUpdateListener
