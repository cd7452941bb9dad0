package com.zenvavo.laurene4020.activities;

import android.app.ProgressDialog;

// Waits, then dismisses the dialog and closes the activity.
final class ExitDelayThread extends Thread {

    private final ProgressDialog dialog;
    final Laurene laurene;

    // Constructor.
    ExitDelayThread(final Laurene laurene, final ProgressDialog dialog) {
        super();
        this.laurene = laurene;
        this.dialog = dialog;
    } // end constructor

    @Override
    public final void run() {
        // Sleep for 5 seconds, then close.
        try {
            Thread.sleep(5000);
        } catch (final InterruptedException e) {
            // An interrupt only ends the wait early; the dialog is still dismissed and the
            // activity still finished.
            e.printStackTrace();
        }
        dialog.dismiss();
        laurene.finish();
    }

} // end ExitDelayThread
