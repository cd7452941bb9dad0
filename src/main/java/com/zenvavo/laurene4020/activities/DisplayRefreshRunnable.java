package com.zenvavo.laurene4020.activities;

import com.zenvavo.laurene.calccore.CalcCore;

// Refreshes the display; posted with a delay after a status message.
final class DisplayRefreshRunnable implements Runnable {

    final KeyClickListener clickListener;

    // Constructor.
    DisplayRefreshRunnable(final KeyClickListener clickListener) {
        super();
        this.clickListener = clickListener;
    } // end constructor

    @Override
    public final void run() {
        // The core display is updated before invalidate, so the redraw shows the new content
        // instead of the status message.
        CalcCore.updateDisplay();
        clickListener.laurene.screen.invalidate();
    }

} // end DisplayRefreshRunnable
