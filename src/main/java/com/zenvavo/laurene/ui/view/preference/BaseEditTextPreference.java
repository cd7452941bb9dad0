/*
 * A preference whose edit dialog can apply an input type from XML and that can mask its summary
 * for password fields. Each constructor delegates down to the four-argument one. That constructor
 * reads the custom input type and registers applyInputSettings to run whenever the dialog binds
 * its EditText. If the XML asks for it, it also installs the shared summary provider.
 * isPasswordPreference decides masking in both places: it drives the summary text and whether the
 * dialog field starts empty.
 */
package com.zenvavo.laurene.ui.view.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.core.content.res.TypedArrayUtils;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.zenvavo.laurene.R;

public class BaseEditTextPreference extends EditTextPreference
{
    /**
     * Summary provider shared by every instance, since it keeps no state and reads everything from
     * the preference passed in.
     */
    public static final class SimpleSummaryProvider
            implements Preference.SummaryProvider<BaseEditTextPreference>
    {
        private static SimpleSummaryProvider instance = null;

        @Override
        public CharSequence provideSummary(BaseEditTextPreference preference)
        {
            // The empty check comes first, so a password preference with no value shows "not set"
            // rather than the mask.
            if (TextUtils.isEmpty(preference.getText()))
            {
                return preference.getContext().getString(R.string.not_set);
            }
            else if (preference.isPasswordPreference())
            {
                // A stored password is never echoed in the summary; only the fixed masking string
                // is shown.
                return preference.getContext().getString(R.string.general_obfuscated_text);
            }
            else
            {
                return preference.getText();
            }
        }

        private SimpleSummaryProvider() {}

        /**
         * Lazily creates the single instance on first call and returns that same object
         * afterwards.
         */
        public static SimpleSummaryProvider getInstance()
        {
            if (instance == null)
            {
                instance = new SimpleSummaryProvider();
            }
            return instance;
        }
    }

    /**
     * Input type from the styleable's first attribute; TYPE_NULL means none was given, and the
     * EditText then keeps its default.
     */
    private final int inputType;

    public BaseEditTextPreference(Context context)
    {
        this(context, null);
    }

    @SuppressLint("RestrictedApi")
    public BaseEditTextPreference(Context context, AttributeSet attributeSet)
    {
        // Resolves the default style from the app attribute, falling back to the framework one;
        // the suppression is needed because TypedArrayUtils is restricted to the library.
        this(
                context,
                attributeSet,
                TypedArrayUtils.getAttr(context, R.attr.editTextPreferenceStyle, android.R.attr.editTextPreferenceStyle)
        );
    }

    public BaseEditTextPreference(Context context, AttributeSet attributeSet, int defStyleAttr)
    {
        this(context, attributeSet, defStyleAttr, 0);
    }

    public BaseEditTextPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes)
    {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        TypedArray a =
                context.obtainStyledAttributes(
                        attributeSet,
                        R.styleable.BaseEditTextPreference,
                        defStyleAttr,
                        defStyleRes
                );
        // Read before the listener is registered, because applyInputSettings and
        // isPasswordPreference rely on this final value.
        inputType = a.getInt(0, InputType.TYPE_NULL);
        setOnBindEditTextListener(this::applyInputSettings);
        // Each TypedArray is recycled before the variable is reused for the second lookup.
        a.recycle();

        // Set summary provider if requested.
        a =
                context.obtainStyledAttributes(
                        attributeSet,
                        R.styleable.EditTextPreference,
                        defStyleAttr,
                        defStyleRes
                );
        // The first attribute of the EditTextPreference styleable is read as a boolean flag,
        // defaulting to false, so the provider is opt-in.
        if (a.getBoolean(0, false)) {
            setSummaryProvider(SimpleSummaryProvider.getInstance());
        }
        a.recycle();
    }

    private void applyInputSettings(EditText editText)
    {
        if (inputType != InputType.TYPE_NULL)
        {
            // Only an explicit type is applied, so a TYPE_NULL default leaves the dialog's input
            // type unchanged.
            editText.setInputType(inputType);
        }
        if (isPasswordPreference())
        {
            // Make sure our text box is empty for password fields.
            editText.setText(null);
        }
    }

    public boolean isPasswordPreference()
    {
        // The class and variation bits are separated so that each can be compared exactly. For
        // example, TYPE_CLASS_TEXT|TYPE_TEXT_VARIATION_PASSWORD (0x81) gives class 0x1 and
        // variation 0x80, which is a password.
        int textTypeFlags = inputType & InputType.TYPE_MASK_CLASS;
        int textVariationFlags = inputType & InputType.TYPE_MASK_VARIATION;
        boolean isPassword = false;
        if (textTypeFlags == InputType.TYPE_CLASS_TEXT)
        {
            isPassword =
                    (textVariationFlags == InputType.TYPE_TEXT_VARIATION_PASSWORD)
                            || (textVariationFlags == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                            || (textVariationFlags == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
        }
        else if (textTypeFlags == InputType.TYPE_CLASS_NUMBER)
        {
            // Numbers count as a password only with the number-password variation (0x12 overall);
            // phone, datetime and TYPE_NULL classes always give false.
            isPassword = textVariationFlags == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        }
        return isPassword;
    }
}
