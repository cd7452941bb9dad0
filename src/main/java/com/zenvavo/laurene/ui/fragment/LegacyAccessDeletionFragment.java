/*
 * A confirmation screen built from two arguments, an email and a token, which newFragment sets.
 * The view shows only the email. The click handler reads both values back from the arguments and
 * calls LegacyAccessService to delete the access. It then posts a fragment result to the parent
 * FragmentManager. The service call runs on the main thread inside the click, and any exception it
 * throws stops the result from being sent.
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

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.ui.fragment.general.BaseFragment;
import com.zenvavo.signin.LegacyAccessService;

/**
 * Shows the email of a signed-in legacy access and, on confirm, deletes that access. Success is
 * reported as "APPLICATION_LEGACY_ACCESS_DELETION_COMPLETE" with "DELETED" true; failures are
 * shown through setError and the screen stays.
 */
public class LegacyAccessDeletionFragment extends BaseFragment
{
    private static final String ARG_EMAIL = "EMAIL";
    private static final String ARG_TOKEN = "TOKEN";

    /**
     * The values travel in the arguments Bundle, so they are kept when the system recreates the
     * fragment.
     */
    public static LegacyAccessDeletionFragment newFragment(@NonNull String email, @NonNull String token)
    {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_EMAIL, email);
        arguments.putString(ARG_TOKEN, token);

        LegacyAccessDeletionFragment fragment = new LegacyAccessDeletionFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_legacy_access_deletion, container, false);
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
        // Read at click time rather than cached in fields, so values restored after recreation are
        // the ones used.
        String email = requireArguments().getString(ARG_EMAIL);
        String token = requireArguments().getString(ARG_TOKEN);

        try
        {
            // If this throws, no result is posted and the error goes to setError, leaving the
            // screen open for another try.
            LegacyAccessService.getInstance(requireContext()).deleteLegacyAccess(email, token);

            Bundle result = new Bundle();
            result.putBoolean("DELETED", true);
            // Only success posts a result and DELETED is always true, so a listener learns of a
            // failure only through the error shown here.
            getParentFragmentManager().setFragmentResult("APPLICATION_LEGACY_ACCESS_DELETION_COMPLETE", result);
        }
        catch (Exception e)
        {
            setError(e);
        }
    }
}
