package com.zenvavo.laurene4020.activities;

import android.content.Context;
import android.content.DialogInterface;

import com.zenvavo.laurene.calccore.CalcCore;

// Button listener: Resets calculator to default state.
final class FlipsideResetListener implements DialogInterface.OnClickListener {

    private final Context context;
    final FlipsideView flipsideView;

    // Constructor.
    FlipsideResetListener(final FlipsideView flipsideView, final Context context) {
        super();
        this.flipsideView = flipsideView;
        this.context = context;
    } // end constructor

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Reset the core first, so that syncPreferences then copies the reset settings into stored
        // preferences rather than the old ones.
        CalcCore.TotalReset();
        Preferences.syncPreferences(context);
    } // end onClick method

} // end FlipsideResetListener
