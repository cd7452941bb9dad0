/*
 * Runs the flow that deletes an existing legacy access record, hosting fragments in one container
 * and reacting to the results they post. The access to delete arrives as a Serializable intent
 * extra built by newIntent. Sign-in or sign-up results supply an email and token, which
 * verifyAccess checks against that access before showing LegacyAccessDeletionFragment. The
 * deletion result decides whether the activity finishes with RESULT_OK, and fragment errors clear
 * the back stack and go to setError.
 */
package com.zenvavo.laurene.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccess;
import com.zenvavo.laurene.R;
import com.zenvavo.laurene.ui.activity.general.BaseActivity;
import com.zenvavo.laurene.ui.fragment.LegacyAccessDeletionFragment;
import com.zenvavo.laurene.util.Helper;

public class ApplicationLegacyAccessDeletionActivity extends BaseActivity {
    /**
     * Set once in onCreate from the launch intent; verifyAccess compares incoming emails against
     * it.
     */
    private ApplicationLegacyAccess legacyAccess;

    /**
     * The extra key "LEGACY_ACCESS" must match the one read in onCreate.
     */
    public static Intent newIntent(@NonNull Context context, @NonNull ApplicationLegacyAccess legacyAccess) {
        Intent intent = new Intent(context, ApplicationLegacyAccessDeletionActivity.class);
        intent.putExtra("LEGACY_ACCESS", legacyAccess);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_legacy_access);

        Bundle extras = getIntent().getExtras();
        // Launching without any extras throws IllegalArgumentException, so start this activity
        // through newIntent or an intent carrying the same extra.
        if (extras != null) {
            this.legacyAccess = (ApplicationLegacyAccess) extras.getSerializable("LEGACY_ACCESS");
        } else {
            throw new IllegalArgumentException();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The listeners are bound to this activity's lifecycle, so results posted while it is
        // stopped are held until it starts again. Each request key must match the key the
        // fragments post under.
        fragmentManager.setFragmentResultListener("APPLICATION_LEGACY_ACCESS_SIGN_IN_COMPLETE", this, (requestKey, result) -> ApplicationLegacyAccessDeletionActivity.this.onSignInComplete(requestKey, result));
        fragmentManager.setFragmentResultListener("APPLICATION_LEGACY_ACCESS_SIGN_UP_REQUIRED", this, (requestKey, result) -> ApplicationLegacyAccessDeletionActivity.this.onSignUpRequired(requestKey, result));
        fragmentManager.setFragmentResultListener("APPLICATION_LEGACY_ACCESS_DELETION_COMPLETE", this, (requestKey, result) -> ApplicationLegacyAccessDeletionActivity.this.onDeletionComplete(requestKey, result));
        fragmentManager.setFragmentResultListener("INVISIBLE_FRAGMENT_ERROR", this, (requestKey, result) -> ApplicationLegacyAccessDeletionActivity.this.onInvisibleFragmentError(requestKey, result));
    }

    /**
     * A result missing either the token or the access ends the flow without RESULT_OK. Only the
     * email of the returned access is compared with the access being deleted.
     */
    private void onSignInComplete(@SuppressWarnings("unused") String requestKey, @NonNull Bundle result) {
        String token = result.getString("TOKEN");
        ApplicationLegacyAccess legacyAccess = (ApplicationLegacyAccess)result.getSerializable("LEGACY_ACCESS");

        if ((token != null) && (legacyAccess != null)) {
            verifyAccess(legacyAccess.getEmail(), token);
        } else {
            finishWithResult(false);
        }
    }

    /**
     * Unlike sign-in, the email comes straight from the result and goes to the same check.
     */
    private void onSignUpRequired(@SuppressWarnings("unused") String requestKey, @NonNull Bundle result) {
        String email = result.getString("EMAIL");
        String token = result.getString("TOKEN");

        verifyAccess(email, token);
    }

    private void onDeletionComplete(@SuppressWarnings("unused") String requestKey, @NonNull Bundle result) {
        finishWithResult(result.getBoolean("DELETED"));
    }

    /**
     * Popping the whole back stack returns the container to its first fragment before the error is
     * shown.
     */
    private void onInvisibleFragmentError(@SuppressWarnings("unused") String requestKey, @NonNull Bundle result) {
        this.clearBackStack();
        
        Exception exception = (Exception)result.getSerializable("ERROR");
        setError(exception);
    }

    /**
     * Without setResult the caller gets the default canceled result, so RESULT_OK signals only a
     * confirmed deletion.
     */
    private void finishWithResult(boolean deleted) {
        if (deleted) {
            setResult(RESULT_OK);
        }
        
        finish();
    }

    private void verifyAccess(String email, String token) {
        // Case is ignored, so "User@x" and "user@x" match. A mismatch shows an alert and leaves
        // the current fragment in place.
        if (email.equalsIgnoreCase(this.legacyAccess.getEmail())) {
            showDeletionFragment(email, token);
        } else {
            Helper.showAlert(this, getString(R.string.alert_title_legacy_access_does_not_exist), getString(R.string.alert_message_legacy_access_does_not_exist));
        }
    }

    private void showDeletionFragment(String email, String token) {
        showFragment(LegacyAccessDeletionFragment.newFragment(email, token));
    }

    private void clearBackStack() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack.
        this.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private void showFragment(Fragment fragment) {
        showFragmentWithTag(fragment, null);
    }

    private void showFragmentWithTag(Fragment fragment, String tag) {
        commitFragment(fragment, tag, true);
    }

    /**
     * The first fragment is added to the empty container without a back-stack entry, so pressing
     * back from it leaves the activity. Later fragments replace it and are pushed, so back returns
     * to the previous one.
     */
    private void commitFragment(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();

        if (this.currentFragment() == null) {
            transaction.add(R.id.fragment_container, fragment, tag);
        } else {
            transaction.replace(R.id.fragment_container, fragment, tag);
            if (addToBackStack) {
                transaction.addToBackStack(tag);
            }
        }

        transaction.commit();
    }

    private Fragment currentFragment() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        return fragmentManager.findFragmentById(R.id.fragment_container);
    }
}
