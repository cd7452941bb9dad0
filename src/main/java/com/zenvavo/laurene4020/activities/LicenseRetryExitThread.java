package com.zenvavo.laurene4020.activities;

// Waits for the grace period, then closes the activity.
final class LicenseRetryExitThread extends Thread {

    final LicenseCallback callback;

    // Constructor.
    LicenseRetryExitThread(final LicenseCallback callback) {
        super();
        this.callback = callback;
    } // end constructor

    // Threaded run and wait.
    @Override
    public final void run() {
        try {
            // Reading the grace period also shortens the stored one, so each exit waits 5000 ms
            // less, down to 5000.
            Thread.sleep(Preferences.getGracePeriod(callback.laurene.getBaseContext()));
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }
        // Interrupted or not, the activity is finished once the wait ends.
        callback.laurene.finish();
    } // end run method.

} // end LicenseRetryExitThread
