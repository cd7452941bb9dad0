/*
 * Stand-in for the licensing library's checker (the library and its licence server are not to be
 * had). It is a licence server that always refuses: every check records NOT_LICENSED with the
 * policy and, whatever the policy holds, calls the callback's refusal, c(), on the main thread.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Policy policy;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.policy = policy;
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        policy.processServerResponse(Policy.NOT_LICENSED);
        handler.post(callback::c);
    }

    public synchronized void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
