/*
 * Walks the legacy-access sign-in screen through its fragments: an email with a legacy purchase
 * leads to a claim page, a new email to a sign-up by purchase, and errors return to the sign-in
 * page with an alert. The first test also chains results from sign-in to the subscription screen
 * to MainActivity and checks nothing is reopened.
 */
package com.zenvavo.laurene.ui.activity;

import static android.app.Activity.RESULT_OK;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.laurene.R;
import com.zenvavo.laurene.ui.fragment.LegacyAccessSignUpWithApplicationPurchaseFragment;
import com.zenvavo.laurene.ui.fragment.LegacyAccessSignUpWithClaimFragment;
import com.zenvavo.signin.LegacyAccessSignInFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Legacy access sign-in and sign-up (ApplicationLegacyAccessSignInActivity and its fragments). */
@RunWith(RobolectricTestRunner.class)
public class ApplicationLegacyAccessSignInActivityTest extends Screens {

    /**
     * The fragment now in the container, which tells which step is showing.
     */
    private static Object shown(ApplicationLegacyAccessSignInActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void userOfTheOlderVersionCreatesLegacyAccessFromTheSubscriptionScreen() {
        online(true);
        MainActivity m = main();
        Intent subscription = shadowOf(m).getNextStartedActivityForResult().intent;
        // MainActivity is paused while the subscription screen is in front, so resuming it below
        // follows the real lifecycle.
        controller(m).pause();
        SubscriptionActivity s = start(SubscriptionActivity.class, subscription);
        // The purchase is recorded after the subscription screen has started, before the paid-user
        // button is pressed.
        InAppPurchaseHelper.setLegacyInAppPurchaseForTesting(context, "laurene.paid");
        s.findViewById(R.id.paid_user_button).performClick();
        answer(BUTTON_POSITIVE);
        Intent signInIntent = shadowOf(s).getNextStartedActivityForResult().intent;
        ApplicationLegacyAccessSignInActivity signIn = start(ApplicationLegacyAccessSignInActivity.class, signInIntent);
        assertTrue(shown(signIn) instanceof LegacyAccessSignInFragment);
        signIn(signIn, "paid@example.com");
        assertTrue(shown(signIn) instanceof LegacyAccessSignUpWithClaimFragment);
        // The claim page shows the email it will attach the access to.
        assertEquals("paid@example.com", ((TextView) signIn.findViewById(R.id.legacy_access_email)).getText().toString());
        confirm(signIn);
        assertTrue(signIn.isFinishing());
        assertEquals(RESULT_OK, shadowOf(signIn).getResultCode());
        assertTrue(InAppPurchaseHelper.hasApplicationLegacyAccess(context));

        shadowOf(s).receiveResult(signInIntent, RESULT_OK, null);
        assertTrue(s.isFinishing());
        // Results go back by hand: sign-in to subscription, which then finishes, and its own
        // result code to MainActivity.
        shadowOf(m).receiveResult(subscription, shadowOf(s).getResultCode(), null);
        controller(m).resume();
        assertNull(alert());
        // Once resumed with access, MainActivity shows no alert and starts no subscription screen
        // again.
        assertNull(shadowOf(m).getNextStartedActivityForResult());
    }

    @Test
    public void otherUserSignsUpByPurchaseAndFragmentErrorsShowAfterPoppingBack() {
        online(true);
        ApplicationLegacyAccessSignInActivity a = start(ApplicationLegacyAccessSignInActivity.class, null);
        signIn(a, "not an email");
        // A malformed address gets an alert and the sign-in page stays.
        assertEquals("\"not an email\" is not a valid email address.", alert());
        assertTrue(shown(a) instanceof LegacyAccessSignInFragment);

        signIn(a, "new@example.com");
        assertTrue(shown(a) instanceof LegacyAccessSignUpWithApplicationPurchaseFragment);
        confirm(a);
        // The purchase fails with its failure message, grants no access and leaves the activity
        // open.
        assertEquals("payment not completed: billing stand-in", alert());
        assertFalse(InAppPurchaseHelper.hasApplicationLegacyAccess(context));
        assertFalse(a.isFinishing());

        Bundle error = new Bundle();
        error.putSerializable("ERROR", new Exception("sign-in service failed"));
        // An error posted as the fragment result INVISIBLE_FRAGMENT_ERROR, with the exception
        // under ERROR, makes the activity pop back to sign-in and show the exception's message;
        // idling lets the fragment manager deliver it.
        a.getSupportFragmentManager().setFragmentResult("INVISIBLE_FRAGMENT_ERROR", error);
        idle();
        assertTrue(shown(a) instanceof LegacyAccessSignInFragment);
        assertEquals("sign-in service failed", alert());
    }
}
