/*
 * Typed access to app settings kept in the default SharedPreferences, reached through one lazily
 * created instance. Each stored getter reads its key on every call and falls back to a default: a
 * resource value, 0 or false. Each setter writes one key and saves it with apply(), which returns
 * before the write reaches disk. Some keys are literal strings and others come from string
 * resources. A few getters read only resources, or return a constant, without touching stored
 * values.
 */
package com.zenvavo.laurene.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.zenvavo.laurene.Const;
import com.zenvavo.laurene.R;

import java.util.Date;

public class Settings {

    private static Settings instance;
    /**
     * Looked up on each call rather than cached, so any Context of the app reaches the same
     * default preferences file.
     */
    private SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static Settings getInstance() {
        // Created on the first call. Later calls return the same object, which holds no state of
        // its own.
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    public Const.ApiForcedError getApiForcedError(@NonNull Context context) {
        // Comes only from a resource string, never from stored preferences. Enum.valueOf throws
        // IllegalArgumentException if that string names no constant.
        return Const.ApiForcedError.valueOf(context.getString(R.string.pref_api_forced_error_default));
    }

    public Date getExpirationDateForLastShownExpirationWarning(@NonNull Context context) {
        // A missing key yields 0, so callers get a Date at millisecond 0 until the matching setter
        // has run once.
        return new Date(getPreferences(context).getLong(context.getString(R.string.pref_expiration_date_for_last_shown_expiration_warning), 0));
    }

    public Date getExpirationDateForLastShownGracePeriodWarning(@NonNull Context context) {
        return new Date(getPreferences(context).getLong(context.getString(R.string.pref_expiration_date_for_last_shown_grace_period_warning), 0));
    }

    public long getLegacyAccessSignUpTimeOut(@NonNull Context context) {
        // Read from an integer resource and widened to long.
        return context.getResources().getInteger(R.integer.pref_legacy_access_sign_up_time_out_default);
    }

    public int getRatingPromptCount(@NonNull Context context) {
        return getPreferences(context).getInt(context.getString(R.string.pref_rating_request_prompt_count), 0);
    }

    public Date getRatingPromptDate(@NonNull Context context) {
        return new Date(getPreferences(context).getLong(context.getString(R.string.pref_rating_request_prompt_date), 0));
    }

    public Const.SubscriptionMigrationPhase getSubscriptionMigrationPhase(@NonNull Context context) {
        // Always Default, whatever is stored.
        return Const.SubscriptionMigrationPhase.Default;
    }

    public boolean hasHapticFeedback(@NonNull Context context) {
        // Stored under a literal key. The default comes from a boolean resource when the key is
        // absent.
        return getPreferences(context).getBoolean("HapticFeedback", context.getResources().getBoolean(R.bool.pref_haptic_feedback_default));
    }

    public boolean hasResetPreferencesForThisVersion(@NonNull Context context) {
        // The key is built from a format resource and a fixed version string. Each version string
        // therefore gets its own flag, and a new one starts again at false.
        return getPreferences(context).getBoolean(context.getString(R.string.pref_has_shown_reset_dialog_for_version_format, "10.15.19"), false);
    }

    public boolean hasShownWelcomeForThisVersion(@NonNull Context context) {
        return getPreferences(context).getBoolean(context.getString(R.string.pref_has_shown_welcome_for_version_format, "10.15.19"), false);
    }

    public boolean isLegacyMode(@NonNull Context context) {
        return getPreferences(context).getBoolean("LegacyMode", context.getResources().getBoolean(R.bool.pref_legacy_mode_default));
    }

    public boolean isTrigMode(@NonNull Context context) {
        return getPreferences(context).getBoolean("TrigMode", context.getResources().getBoolean(R.bool.pref_trig_mode_default));
    }

    public void setExpirationDateForLastShownExpirationWarning(@NonNull Context context, @NonNull Date newValue) {
        getPreferences(context).edit().putLong(context.getString(R.string.pref_expiration_date_for_last_shown_expiration_warning), newValue.getTime()).apply();
    }

    public void setExpirationDateForLastShownGracePeriodWarning(@NonNull Context context, @NonNull Date newValue) {
        getPreferences(context).edit().putLong(context.getString(R.string.pref_expiration_date_for_last_shown_grace_period_warning), newValue.getTime()).apply();
    }

    public void setHapticFeedback(@NonNull Context context, boolean newValue) {
        getPreferences(context).edit().putBoolean("HapticFeedback", newValue).apply();
    }

    public void setHasResetPreferencesForThisVersion(@NonNull Context context, boolean newValue) {
        getPreferences(context).edit().putBoolean(context.getString(R.string.pref_has_shown_reset_dialog_for_version_format, "10.15.19"), newValue).apply();
    }

    public void setHasShownWelcomeForThisVersion(@NonNull Context context, boolean newValue) {
        getPreferences(context).edit().putBoolean(context.getString(R.string.pref_has_shown_welcome_for_version_format, "10.15.19"), newValue).apply();
    }

    public void setLegacyAccessSignUpTimeOut(@NonNull Context context, long newValue) {
        getPreferences(context).edit().putLong(context.getString(R.string.pref_legacy_access_sign_up_time_out), newValue).apply();
    }

    public void setLegacyMode(@NonNull Context context, boolean newValue) {
        getPreferences(context).edit().putBoolean("LegacyMode", newValue).apply();
    }

    public void setRatingPromptCount(@NonNull Context context, int newValue) {
        getPreferences(context).edit().putInt(context.getString(R.string.pref_rating_request_prompt_count), newValue).apply();
    }

    public void setRatingPromptDate(@NonNull Context context, @NonNull Date newValue) {
        getPreferences(context).edit().putLong(context.getString(R.string.pref_rating_request_prompt_date), newValue.getTime()).apply();
    }

    public void setTrigMode(@NonNull Context context, boolean newValue) {
        getPreferences(context).edit().putBoolean("TrigMode", newValue).apply();
    }

}
