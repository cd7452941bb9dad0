package com.zenvavo.laurene4020.activities;

import android.content.Context;
import android.content.DialogInterface;

import com.zenvavo.laurene.calccore.CalcCore;

// Button listener: Resets calculator to default state.
final class LaureneResetListener implements DialogInterface.OnClickListener {

    private final Context context;
    final Laurene laurene;

    // Constructor.
    LaureneResetListener(final Laurene laurene, final Context context) {
        super();
        this.laurene = laurene;
        this.context = context;
    } // end constructor

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Reset first so the sync copies the reset settings into stored preferences, then redraw
        // to show the cleared screen.
        CalcCore.TotalReset();
        Preferences.syncPreferences(context);
        laurene.screen.invalidate();
    } // end onClick method.

} // end LaureneResetListener
