/*
 * Creates a legacy access from a claim. newFragment packs the email, the token and a serializable
 * ApplicationLegacyAccessClaim into the arguments, and the view shows only the email. The click
 * handler reads all three back and calls LegacyAccessService.createLegacyAccess on the main
 * thread. On success the returned access and the token go to the parent FragmentManager under the
 * same result key the purchase sign-up screen uses, so one listener can serve both paths.
 */
package com.zenvavo.laurene.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccess;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccessClaim;
import com.zenvavo.laurene.R;
import com.zenvavo.laurene.ui.fragment.general.BaseFragment;
import com.zenvavo.signin.LegacyAccessService;

/**
 * Sign-up of a legacy user: shows the email and, on confirm, creates its legacy access backed by
 * the claim (the older version's purchase or a legacy install). Success is reported as
 * "APPLICATION_LEGACY_ACCESS_SIGN_IN_COMPLETE" with "LEGACY_ACCESS" and "TOKEN"; failures are shown
 * through setError and the screen stays.
 */
public class LegacyAccessSignUpWithClaimFragment extends BaseFragment
{
    private static final String ARG_EMAIL = "EMAIL";
    private static final String ARG_TOKEN = "TOKEN";
    private static final String ARG_CLAIM = "CLAIM";

    public static LegacyAccessSignUpWithClaimFragment newFragment(
            @NonNull String email,
            @NonNull String token,
            @NonNull ApplicationLegacyAccessClaim claim
    )
    {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_EMAIL, email);
        arguments.putString(ARG_TOKEN, token);
        // putSerializable requires the claim to be Serializable; onConfirmClicked casts it back.
        arguments.putSerializable(ARG_CLAIM, claim);

        LegacyAccessSignUpWithClaimFragment fragment = new LegacyAccessSignUpWithClaimFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_legacy_access_sign_up_with_claim, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        TextView emailText = view.findViewById(R.id.legacy_access_email);
        emailText.setText(requireArguments().getString(ARG_EMAIL));

        Button confirmButton = view.findViewById(R.id.legacy_access_confirm_button);
        confirmButton.setOnClickListener(this::onConfirmClicked);
    }

    private void onConfirmClicked(View button)
    {
        Bundle arguments = requireArguments();
        String email = arguments.getString(ARG_EMAIL);
        String token = arguments.getString(ARG_TOKEN);
        // getSerializable yields null for a missing key, so a fragment built without newFragment
        // would pass a null claim to the service.
        ApplicationLegacyAccessClaim claim = (ApplicationLegacyAccessClaim) arguments.getSerializable(ARG_CLAIM);

        try
        {
            // Any exception, from the service or elsewhere in this block, goes to setError and no
            // result is posted; the user can press confirm again.
            ApplicationLegacyAccess legacyAccess =
                    LegacyAccessService.getInstance(requireContext()).createLegacyAccess(email, token, claim);

            Bundle result = new Bundle();
            result.putSerializable("LEGACY_ACCESS", legacyAccess);
            result.putString("TOKEN", token);
            getParentFragmentManager().setFragmentResult("APPLICATION_LEGACY_ACCESS_SIGN_IN_COMPLETE", result);
        }
        catch (Exception e)
        {
            setError(e);
        }
    }
}
