package com.zenvavo.laurene4020.activities;

import android.content.DialogInterface;

// Listener: No-op.
final class LaureneNoOpListener implements DialogInterface.OnClickListener {

    final Laurene laurene;

    // Constructor.
    LaureneNoOpListener(final Laurene laurene) {
        super();
        this.laurene = laurene;
    } // end constructor

    /**
     * Nothing to do; the dialog closes by itself when this button is pressed.
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Do nothing.
    } // end onClick method.

} // end LaureneNoOpListener
