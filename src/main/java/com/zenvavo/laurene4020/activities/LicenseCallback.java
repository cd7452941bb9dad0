package com.zenvavo.laurene4020.activities;

// Callback class to take action when the license is checked.
final class LicenseCallback implements com.android.vending.licensing.LicenseCheckerCallback {

    final Laurene laurene;

    // Private constructor.
    private LicenseCallback(final Laurene laureneIn) {
        this.laurene = laureneIn;
    } // end private constructor

    // Constructor, used to pass in the "this" keyword from the activity.
    LicenseCallback(final Laurene laureneIn, final byte stubParam) {
        // The byte parameter is ignored; this only forwards to the private constructor.
        this(laureneIn);
    } // end constructor

    // If the license is valid, set a flag on the activity.
    @Override
    public final void a() {
        // Nothing is set once the activity is already finishing.
        if (!laurene.isFinishing()) {
            laurene.prefsChanged = true;
        } // End if.
    }

    // Display a warning and then exit the calculator after the grace period.
    @Override
    public final void b() {
        // Unlike c(), this is not gated on showHelp. Each exit thread reads the grace period,
        // which shortens it for next time.
        if (!laurene.isFinishing()) {
            laurene.showDialog(0);
            final LicenseRetryExitThread exitThread = new LicenseRetryExitThread(this);
            exitThread.start();
        } // End if.
    }

    // If the flag is set, display a warning and then exit after the grace period.
    @Override
    public final void c() {
        // The dialog and timed exit happen only when showHelp is set and the activity is not
        // finishing.
        if (!laurene.isFinishing() && laurene.showHelp) {
            laurene.showDialog(0);
            final LicenseDeniedExitThread exitThread = new LicenseDeniedExitThread(this);
            exitThread.start();
        } // End if.
    }

} // end LicenseCallback
