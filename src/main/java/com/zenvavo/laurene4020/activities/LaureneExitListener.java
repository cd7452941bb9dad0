package com.zenvavo.laurene4020.activities;

import android.content.DialogInterface;

// Listener: Closes the calculator.
final class LaureneExitListener implements DialogInterface.OnClickListener {

    final Laurene laurene;

    // Constructor.
    LaureneExitListener(final Laurene laurene) {
        super();
        this.laurene = laurene;
    } // end constructor

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Runs when the confirming dialog button is pressed; finish() ends the main activity.
        laurene.finish();
    } // end onClick method.

} // end LaureneExitListener
