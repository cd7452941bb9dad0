package com.zenvavo.laurene4020.activities;

import android.content.DialogInterface;

// Listener: No-op.
final class FlipsideDialogListener implements DialogInterface.OnClickListener {

    final FlipsideView flipsideView;

    // Constructor.
    FlipsideDialogListener(final FlipsideView flipsideView) {
        super();
        this.flipsideView = flipsideView;
    } // end constructor

    /**
     * Nothing to do here; the dialog closes by itself when this button is pressed.
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Do nothing.
    } // end onClick method.

} // end FlipsideDialogListener
