/*
 * Signs the user in to legacy access or, when sign-up is required, routes to a sign-up fragment.
 * That fragment either claims access from a legacy purchase or install, or asks for an application
 * purchase. Fragments report back through fragment results: a completed sign-in finishes the
 * activity, a sign-up request starts the claim logic, and errors clear the back stack and reach
 * setError. The claim logic tries the legacy in-app purchase first, then a legacy install, whose
 * Firebase installation id is fetched asynchronously before the claim fragment is shown.
 */
package com.zenvavo.laurene.ui.activity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccess;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccessClaim;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccessClaimWithInAppPurchase;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccessClaimWithLegacyInstall;
import com.zenvavo.inapppurchasemanager.data.Purchase;
import com.zenvavo.laurene.R;
import com.zenvavo.laurene.ui.activity.general.BaseActivity;
import com.zenvavo.laurene.ui.fragment.LegacyAccessSignUpWithApplicationPurchaseFragment;
import com.zenvavo.laurene.ui.fragment.LegacyAccessSignUpWithClaimFragment;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.installations.FirebaseInstallations;

public class ApplicationLegacyAccessSignInActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_legacy_access);

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // These are the same request keys as the deletion screen, minus the deletion result. Each
        // key must match what the fragments post.
        fragmentManager.setFragmentResultListener("APPLICATION_LEGACY_ACCESS_SIGN_IN_COMPLETE", this, (requestKey, result) -> ApplicationLegacyAccessSignInActivity.this.onSignInComplete(requestKey, result));
        fragmentManager.setFragmentResultListener("APPLICATION_LEGACY_ACCESS_SIGN_UP_REQUIRED", this, (requestKey, result) -> ApplicationLegacyAccessSignInActivity.this.onSignUpRequired(requestKey, result));
        fragmentManager.setFragmentResultListener("INVISIBLE_FRAGMENT_ERROR", this, (requestKey, result) -> ApplicationLegacyAccessSignInActivity.this.onInvisibleFragmentError(requestKey, result));
    }

    /**
     * A missing access object still finishes the activity, but without RESULT_OK.
     */
    private void onSignInComplete(@SuppressWarnings("unused") String requestKey, @NonNull Bundle result) {
        ApplicationLegacyAccess legacyAccess = (ApplicationLegacyAccess)result.getSerializable("LEGACY_ACCESS");
        this.finishSignIn(legacyAccess);
    }

    private void onSignUpRequired(@SuppressWarnings("unused") String requestKey, @NonNull Bundle result) {
        String email = result.getString("EMAIL");
        String token = result.getString("TOKEN");

        this.startSignUp(email, token);
    }

    /**
     * Unwinds all pushed fragments before reporting, so the error appears over the first fragment.
     */
    private void onInvisibleFragmentError(@SuppressWarnings("unused") String requestKey, @NonNull Bundle result) {
        this.clearBackStack();

        Exception exception = (Exception)result.getSerializable("ERROR");
        setError(exception);
    }

    /**
     * Runs in the success callback of the installation id request, after claimLegacyAccess has
     * already returned.
     */
    private void startClaimWithInstallId(String email, String token, String installId) {
        ApplicationLegacyAccessClaim applicationLegacyAccessClaim = new ApplicationLegacyAccessClaimWithLegacyInstall(installId);
        this.showSignUpWithClaim(email, token, applicationLegacyAccessClaim);
    }

    /**
     * RESULT_OK is set only for a non-null access; otherwise the caller receives the default
     * canceled result.
     */
    private void finishSignIn(ApplicationLegacyAccess legacyAccess) {
        if (legacyAccess != null) {
            this.setResult(RESULT_OK);
        }
        
        this.finish();
    }

    private void startSignUp(String email, String token) {
        // Legacy users try to claim existing access. Any claim failure is reported through
        // setError rather than falling back to the purchase sign-up.
        if (InAppPurchaseHelper.isLegacyUser(this)) {
            this.claimLegacyAccess(email, token, exception -> showError(ApplicationLegacyAccessSignInActivity.this, exception));
        } else {
            this.showSignUpWithPurchase(email, token);
        }
    }

    private void showSignUpWithClaim(String email, String token, ApplicationLegacyAccessClaim applicationLegacyAccessClaim) {
        showFragment(LegacyAccessSignUpWithClaimFragment.newFragment(email, token, applicationLegacyAccessClaim));
    }

    private void showSignUpWithPurchase(String email, String token) {
        showFragment(LegacyAccessSignUpWithApplicationPurchaseFragment.newFragment(email, token));
    }

    private void clearBackStack() {
        this.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private void showFragment(Fragment fragment) {
        showFragmentWithTag(fragment, null);
    }

    private void showFragmentWithTag(Fragment fragment, String tag) {
        commitFragment(fragment, tag, true);
    }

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

    /**
     * Chooses one claim source in priority order: a stored legacy purchase, then a legacy install,
     * else failure. For example, a user with both a legacy purchase and a legacy install claims
     * with the product name and purchase token, and the install id is never fetched.
     */
    private void claimLegacyAccess(String email, String token, OnFailureListener failure) {
        Purchase legacyPurchase = InAppPurchaseHelper.getLegacyInAppPurchase(this);
        if (legacyPurchase != null) {
            String productId = legacyPurchase.getProduct().getName();
            String purchaseToken = legacyPurchase.getPurchaseToken();

            ApplicationLegacyAccessClaim applicationLegacyAccessClaim = new ApplicationLegacyAccessClaimWithInAppPurchase(productId, purchaseToken);
            this.showSignUpWithClaim(email, token, applicationLegacyAccessClaim);
        } else if (InAppPurchaseHelper.isLegacyInstall(this)) {
            // This step is asynchronous: the claim fragment appears only once the id arrives, and
            // a failed lookup goes to the same failure listener as the no-claim case.
            FirebaseInstallations.getInstance().getId()
                    .addOnSuccessListener(installId -> ApplicationLegacyAccessSignInActivity.this.startClaimWithInstallId(email, token, installId))
                    .addOnFailureListener(failure);
        } else {
            // Raised synchronously with a localized message, so this path ends at the same
            // listener as the asynchronous one.
            failure.onFailure(new Exception(this.getString(R.string.alert_message_invalid_legacy_access_claim)));
        }
    }

    // region Helper Methods
    private Fragment currentFragment() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        return fragmentManager.findFragmentById(R.id.fragment_container);
    }
    // endregion

    // region Static Helper Methods
    private static void showError(ApplicationLegacyAccessSignInActivity activity, Exception exception) {
        // Takes the activity explicitly so the failure lambda in startSignUp can route errors to
        // setError.
        activity.setError(exception);
    }
    // endregion
}
