/*
 * Stand-in for the maker's legacy-access sign-in service's sign-in screen, which is not to be
 * had. It signs in against the on-device stand-in service, LegacyAccessService.
 */
package com.zenvavo.signin;

import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccess;

/**
 * An email field (tag "email") and a "Sign in" button (tag "sign_in"), built in code. Signing in
 * reports to the parent FragmentManager:
 * <ul>
 * <li>"APPLICATION_LEGACY_ACCESS_SIGN_IN_COMPLETE" with "LEGACY_ACCESS" (ApplicationLegacyAccess)
 * and "TOKEN" when the email has legacy access;</li>
 * <li>"APPLICATION_LEGACY_ACCESS_SIGN_UP_REQUIRED" with "EMAIL" and "TOKEN" when it has none;</li>
 * <li>"INVISIBLE_FRAGMENT_ERROR" with "ERROR" (an Exception) when signing in fails, e.g. for an
 * invalid email.</li>
 * </ul>
 */
public class LegacyAccessSignInFragment extends Fragment {

    private static final String STATE_EMAIL = "EMAIL";

    private EditText emailField;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(requireContext());
        title.setText("Legacy access");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        layout.addView(title);

        TextView message = new TextView(requireContext());
        message.setText("Sign in with the email address of your legacy access. If it has none yet, you can create it next.");
        message.setPadding(0, padding / 2, 0, padding / 2);
        layout.addView(message);

        emailField = new EditText(requireContext());
        emailField.setTag("email");
        emailField.setHint("Email address");
        emailField.setSingleLine(true);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        emailField.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                signIn();
                return true;
            }
            return false;
        });
        if (savedInstanceState != null) {
            emailField.setText(savedInstanceState.getString(STATE_EMAIL, ""));
        }
        layout.addView(emailField, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button signInButton = new Button(requireContext());
        signInButton.setTag("sign_in");
        signInButton.setText("Sign in");
        signInButton.setOnClickListener(view -> signIn());
        layout.addView(signInButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return layout;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (emailField != null) {
            outState.putString(STATE_EMAIL, emailField.getText().toString());
        }
    }

    @Override
    public void onDestroyView() {
        emailField = null;
        super.onDestroyView();
    }

    private void signIn() {
        String email = emailField.getText().toString().trim();
        LegacyAccessService service = LegacyAccessService.getInstance(requireContext());
        Bundle result = new Bundle();
        try {
            String token = service.signIn(email);
            ApplicationLegacyAccess access = service.getLegacyAccess(email, token);
            result.putString("TOKEN", token);
            if (access != null) {
                result.putSerializable("LEGACY_ACCESS", access);
                getParentFragmentManager().setFragmentResult("APPLICATION_LEGACY_ACCESS_SIGN_IN_COMPLETE", result);
            } else {
                result.putString("EMAIL", email);
                getParentFragmentManager().setFragmentResult("APPLICATION_LEGACY_ACCESS_SIGN_UP_REQUIRED", result);
            }
        } catch (Exception e) {
            result.putSerializable("ERROR", e);
            getParentFragmentManager().setFragmentResult("INVISIBLE_FRAGMENT_ERROR", result);
        }
    }
}
