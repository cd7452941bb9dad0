/*
 * Keeps two values in Settings: a prompt count and a start date. startRatingRequestTimerIfNeeded
 * sets the date only while it reads as zero. Each call to showRatingRequestIfEligible raises the
 * count, and the dialog appears once both the count and the whole days since the date reach their
 * minimums. The count also serves as the answered flag through ANSWERED.
 */
package com.zenvavo.laurene.util;

import android.app.AlertDialog;
import android.content.Context;

import androidx.annotation.NonNull;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.data.Settings;
import com.zenvavo.laurene.ui.activity.BaseMainActivity;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Asks for a rating once the app has been used on enough occasions over enough days. The answer
 * is remembered: "Rate" and "No thanks" end the requests, "Later" starts the count again.
 */
public final class RatingRequest {
    /**
     * The dialog can first appear on the tenth counted call, and no sooner than seven whole days
     * after the stored date.
     */
    static final int MIN_OCCASIONS = 10;
    static final long MIN_DAYS = 7;
    /** Prompt count stored once the user has answered for good. */
    static final int ANSWERED = -1;

    private RatingRequest() {
    }

    /** Starts the waiting period on the first launch. */
    public static void startRatingRequestTimerIfNeeded(@NonNull Context context) {
        Settings settings = Settings.getInstance();
        // Only a stored time of 0 is replaced, so later launches keep the first date.
        if (settings.getRatingPromptDate(context).getTime() == 0) {
            settings.setRatingPromptDate(context, new Date());
        }
    }

    /** Counts one occasion and asks for a rating when the count and the days allow it. */
    public static void showRatingRequestIfEligible(@NonNull BaseMainActivity activity) {
        Settings settings = Settings.getInstance();
        int count = settings.getRatingPromptCount(activity);
        if (count == ANSWERED) {
            return;
        }
        // The new count is stored before the checks, so every call counts even when no dialog
        // follows. Example: a stored 9 becomes 10, and with 8 days since the date the dialog is
        // shown.
        settings.setRatingPromptCount(activity, ++count);
        long started = settings.getRatingPromptDate(activity).getTime();
        // toDays truncates, so 6 days and 23 hours counts as 6, which is too few.
        long days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - started);
        if (count < MIN_OCCASIONS || days < MIN_DAYS) {
            return;
        }
        // Dismissing the dialog without a button changes nothing, so the count keeps rising and
        // the dialog returns on the next call.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rating_request_title)
                .setMessage(activity.getString(R.string.rating_request_message, activity.getString(R.string.app_name)))
                .setPositiveButton(R.string.rating_request_rate, (dialog, which) -> {
                    settings.setRatingPromptCount(activity, ANSWERED);
                    activity.pressedLikeUs(null);
                })
                .setNeutralButton(R.string.rating_request_later, (dialog, which) -> {
                    // Later restarts both the count and the seven-day wait from now.
                    settings.setRatingPromptCount(activity, 0);
                    settings.setRatingPromptDate(activity, new Date());
                })
                .setNegativeButton(R.string.rating_request_never, (dialog, which) -> settings.setRatingPromptCount(activity, ANSWERED))
                .show();
    }
}
