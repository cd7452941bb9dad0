/*
 * Covers when the calculator asks for a rating and where the drawer's store links go. The tests
 * set the stored prompt date and occasion count in the Settings singleton. They trigger occasions
 * with key presses and with returns from tape and help, then count shown alert dialogs that carry
 * the rating request title. Answers go to the most recently shown dialog. Each answer idles the
 * main looper so its effect on Settings is stored before it is read.
 */
package com.zenvavo.laurene.util;

import static com.zenvavo.laurene.Drive.drawer;
import static com.zenvavo.laurene.Drive.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.data.Settings;
import com.zenvavo.laurene.ui.activity.MainActivity;
import com.zenvavo.laurene.ui.activity.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

/** The rating request on the calculator screen, and the drawer's store and subscription links. */
@RunWith(RobolectricTestRunner.class)
public class RatingRequestTest extends Screens {
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;
    private final Settings settings = Settings.getInstance();

    /**
     * Sets the last prompt seven days back and the count one short of RatingRequest.MIN_OCCASIONS,
     * so a single further occasion makes the request due.
     */
    private void eligibleAtNextOccasion() {
        settings.setRatingPromptDate(context, new Date(System.currentTimeMillis() - 7 * DAY));
        settings.setRatingPromptCount(context, RatingRequest.MIN_OCCASIONS - 1);
    }

    private static long ratingRequests() {
        String title = RuntimeEnvironment.getApplication().getString(R.string.rating_request_title);
        // Counts every AlertDialog shown so far in the test that has the rating title, so a
        // repeated request shows as a count above one.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && title.equals(shadowOf((AlertDialog) d).getTitle().toString())).count();
    }

    /** Answers the latest dialog with the button. */
    private static void answer(int button) {
        // Takes the last dialog in the shown list. A dialog there that is not an AlertDialog fails
        // with a ClassCastException.
        Dialog last = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 1);
        ((AlertDialog) last).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aClearAsksWhenEligibleRateOpensTheStoreAndTheDrawerLinksToTheStore() {
        MainActivity main = paidMain();
        // The first start has already stored a prompt date.
        assertTrue(settings.getRatingPromptDate(context).getTime() > 0);
        eligibleAtNextOccasion();
        press(main, 46);
        // One key press is the last occasion needed, so exactly one request is shown.
        assertEquals(1, ratingRequests());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Rate opens the store listing. Afterwards, even a prompt date seven days back brings no
        // second request.
        assertEquals("market://details?id=com.zenvavo.laurene", shadowOf(main).getNextStartedActivity().getDataString());
        settings.setRatingPromptDate(context, new Date(System.currentTimeMillis() - 7 * DAY));
        press(main, 46);
        assertEquals(1, ratingRequests());

        // The drawer's subscriptions entry opens the store subscriptions page taken from
        // resources, and Like us opens the same listing as Rate.
        drawer(main, R.string.drawer_my_subscriptions);
        assertEquals(context.getString(R.string.play_store_subscriptions_url), shadowOf(main).getNextStartedActivity().getDataString());
        drawer(main, R.string.drawer_like_us);
        assertEquals("market://details?id=com.zenvavo.laurene", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void occasionsOverDaysCountClearsTapeAndHelpReturnsAndLaterStartsAgain() {
        MainActivity main = paidMain();
        // Six days since the last prompt with a count of 20 brings no request: the count alone is
        // not enough.
        settings.setRatingPromptDate(context, new Date(System.currentTimeMillis() - 6 * DAY));
        settings.setRatingPromptCount(context, 20);
        press(main, 46);
        assertEquals(0, ratingRequests());

        eligibleAtNextOccasion();
        // Starting from MIN_OCCASIONS - 3, two returns add one occasion each: from the tape
        // request, and from the help opened by a long press on key_11. That reaches MIN_OCCASIONS
        // - 1 without a request, and the next key press then asks.
        settings.setRatingPromptCount(context, RatingRequest.MIN_OCCASIONS - 3);
        press(main, 16, 14);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        main.findViewById(R.id.key_11).performLongClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(RatingRequest.MIN_OCCASIONS - 1, settings.getRatingPromptCount(context));
        assertEquals(0, ratingRequests());
        press(main, 46);
        assertEquals(1, ratingRequests());

        // The neutral answer resets the count to 0 and the prompt date to within a day of now.
        // After a new eligible occasion, the negative answer stores RatingRequest.ANSWERED.
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, settings.getRatingPromptCount(context));
        assertTrue(System.currentTimeMillis() - settings.getRatingPromptDate(context).getTime() < DAY);
        eligibleAtNextOccasion();
        press(main, 46);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(RatingRequest.ANSWERED, settings.getRatingPromptCount(context));
    }

    @Test
    @Config(qualifiers = "+land")
    public void likeUsInLandscapeOpensTheWebListingWhenNoStoreAppAnswers() {
        // In landscape, when no activity resolves the store intent, the drawer falls back to the
        // web listing.
        MainActivity main = paidMain();
        String web = "http://play.google.com/store/apps/details?id=com.zenvavo.laurene";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web listing URL resolves, to a fake browser entry. checkActivities(true) makes
        // startActivity throw for intents nothing resolves, so the store intent fails.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        drawer(main, R.string.drawer_like_us);
        assertEquals(web, shadowOf(main).getNextStartedActivity().getDataString());
    }
}
