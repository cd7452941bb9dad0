/*
 * Runs the shared behaviour of the calculator's main screen. Key buttons send key codes to
 * CalcCore and repaint the ScreenView, and the drawer-menu handlers open the help, settings, tape,
 * store and welcome screens. Startup is a chain: onCreate resets the calculator, then either
 * passes a license check or goes straight to onLicenseCheckPassed, which observes the
 * application's receipt-validation flag. Each change of that flag may fetch the remote welcome
 * config and re-run checkSubscriptionStatus. That check acts only when _isResumed,
 * _isWelcomeScreenComplete and _isReceiptValidationComplete are all true, so several paths call
 * it. Child screens report back through onActivityResult, keyed by request code.
 */
package com.zenvavo.laurene.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.data.Settings;
import com.zenvavo.laurene.Const;
import com.zenvavo.laurene.LaureneApplication;
import com.zenvavo.laurene.R;
import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene.data.UnitModel;
import com.zenvavo.laurene.external.FirebaseHelper;
import com.zenvavo.laurene.ui.activity.general.BaseActivity;
import com.zenvavo.laurene.ui.view.UIButton;
import com.zenvavo.laurene.ui.view.ScreenView;
import com.zenvavo.laurene.util.CalculatorHelper;
import com.zenvavo.laurene.util.Helper;
import com.zenvavo.laurene.util.LanguageStrings;
import com.zenvavo.laurene.util.RatingRequest;
import com.zenvavo.util.Util;
import com.zenvavo.util.volley.RequestQueue;
import com.zenvavo.util.volley.ResponseListener;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public abstract class BaseMainActivity extends BaseActivity {
  /**
   * Request codes for the welcome and subscription screens, kept distinct from the bare codes 1 to
   * 4 that onActivityResult also handles.
   */
  protected static final class RequestCode {
    public static final int WELCOME_SCREEN = 9001;
    public static final int SUBSCRIPTION_SCREEN = 9002;
  }

  /**
   * Every call made by fetchWelcomeConfig passes exactly one non-null argument: either a parsed
   * config or the error that stopped it.
   */
  private interface WelcomeConfigCallback {
    void onResult(WelcomeConfig config, Exception error);
  }

  /**
   * Parsed welcome settings. The frequency value controls showWelcomeScreenIfNeeded, and pages
   * holds the page URLs that survived the type filtering in fetchWelcomeConfig.
   */
  private class WelcomeConfig {
    public final int frequency;
    public final ArrayList pages;

    public WelcomeConfig(int frequency, ArrayList pages) {
      this.frequency = frequency;
      this.pages = pages;
    }
  }

  protected ScreenView _screenView;
  protected DrawerLayout _drawer;
  /**
   * The click and long-click handlers look up a view's id here and call getKeyCode on the result
   * directly, so each key view wired to those listeners needs an entry.
   */
  protected final Map<Integer, UIButton> _buttonMap = new HashMap<>();
  /**
   * The no-argument constructor binds the handler to the looper of the thread that constructs the
   * activity; it is used only to delay refreshDisplay.
   */
  @SuppressWarnings("deprecation")
  protected final Handler _handler = new Handler();
  /**
   * One shared Runnable instance, so removeCallbacks can cancel a pending refresh before a new one
   * is posted.
   */
  private final Runnable _refreshDisplay = () -> refreshDisplay();

  /**
   * Cleared in onPause and set in onResume; checkSubscriptionStatus does nothing while this is
   * false.
   */
  protected boolean _isResumed = true;
  private WelcomeConfig welcomeConfig;
  /**
   * Set when SubscriptionActivity is launched and cleared when its result arrives, so status
   * checks made in between do not open a second subscription screen.
   */
  private boolean isSubscriptionScreenOpen = false;

  private LicenseChecker licenseChecker = null;

  /**
   * Both flags must be true before checkSubscriptionStatus shows any prompt.
   */
  protected boolean _isWelcomeScreenComplete = false;
  protected boolean _isReceiptValidationComplete = false;
  /**
   * Limits the legacy access dialog to one showing per activity instance.
   */
  private boolean isLegacyAccessPromptShown = false;


  /**
   * Field initialisers run before onCreate. The factory methods return lambdas that only forward
   * to instance methods, so the listeners exist before any view is inflated.
   */
  protected final View.OnTouchListener _touchListener = createTouchListener();
  protected final View.OnClickListener _clickListener = createClickListener();
  protected final View.OnLongClickListener _longClickListener = createLongClickListener();


  private View.OnClickListener createClickListener() {
    return (view) -> onKeyButtonClick(view);
  }


  private View.OnLongClickListener createLongClickListener() {
    return (view) -> onKeyButtonLongClick(view);
  }


  private View.OnTouchListener createTouchListener() {
    return (view, event) -> onKeyButtonTouch(view, event);
  }


  /**
   * Target of the delayed refresh: it has the core recompute its display and then redraws the
   * view.
   */
  private void refreshDisplay() {
    CalcCore.updateDisplay();
    _screenView.invalidate();
  }


  /**
   * Clears copy mode, sends the key to the core with the true flag, and then branches on the mode
   * the core reports after the key press.
   */
  private void onKeyButtonClick(View view) {
    _screenView.setIsCopying(false);

    final int itemResourceId = view.getId();
    final int keyCode = _buttonMap.get(itemResourceId).getKeyCode();
    logKeyPress(keyCode);
    CalcCore.KeyPress(keyCode, true);

    // When is1sMessage is true, any pending refresh is removed before a new one is posted 1000 ms
    // later. Repeated presses therefore keep one scheduled refresh, timed from the latest press.
    if (CalcCore.is1sMessage()) {
      _handler.removeCallbacks(_refreshDisplay);
      _handler.postDelayed(_refreshDisplay, 1000);
    }
    if (CalcCore.isPreferences()) {
      openSettings();
    } else if (CalcCore.isTape()) {
      // Builds an HTML table with a header row of step and value headings, then adds one row per
      // tape entry.
      StringBuilder sb = new StringBuilder("<html>");
      sb.append("<head><title>");
      sb.append(getString(R.string.app_name));
      sb.append(" Tape</title><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">");
      sb.append("<style>");
      sb.append("table, td, th {border-collapse:separate;border-spacing: 0px} ");
      sb.append("tr:nth-child(even) {background: #CCC}");
      sb.append("tr:nth-child(odd) {background: #FFF} ");
      sb.append("th{background-color:#000000;color:#ffffff;font-weight:bold} ");
      sb.append("table{width:100%} ");
      sb.append("body { font-family: Arial,Helvetica,sans-serif; } ");
      sb.append("td{vertical-align:bottom;width:50%;height:40px;border-left:1px solid #000000;border-bottom:1px solid #000000}");
      sb.append("td:nth-child(even){border-right:1px solid #000000;}</style></head><body>");
      sb.append("<table>");
      sb.append(String.format("<tr><th style='text-align:left'>%s</th><th style='text-align:right'>%s</th></tr>",
        getString(R.string.saved_tape_step_heading),
        getString(R.string.saved_tape_value_heading)));
      // The loop stops at numEntriesTape or at the first entry that readTape fails to load,
      // whichever comes first. A new UnitModel is built after each readTape call, and its
      // numberWithUnitString(0) fills the value cell.
      for (int i = 0; i < CalcCore.numEntriesTape(); i++) {
        if (!CalcCore.readTape(i)) break;
        UnitModel unitModel = new UnitModel(true);
        String desc = LanguageStrings.LANGUAGE_STRINGS.getMessage(CalcCore.tapeUAnnunc(i));
        sb.append("<tr><td>");
        sb.append(desc);
        sb.append("</td><td align=right>");
        sb.append(unitModel.numberWithUnitString(0));
        sb.append("</td></tr>");
      }
      sb.append("</table>");
      sb.append("</body></html>");
      // Request code 1 makes onActivityResult reset the tape state, update the display and offer
      // the rating prompt when the tape screen returns.
      Intent intent = new Intent(this, TapeActivity.class);
      String html = sb.toString();
      intent.putExtra("HTML", html);
      intent.putExtra("TITLE", getString(R.string.saved_tape_filename_base_string));
      startActivityForResult(intent, 1);
    } else {
      // Other keys only trigger a redraw. Either clear key also gives the rating prompt a chance
      // to appear.
      _screenView.invalidate();

      if ((keyCode == getResources().getInteger(R.integer.calculator_key_clear)) ||
        (keyCode == getResources().getInteger(R.integer.calculator_key_legacy_clear))) {
        RatingRequest.showRatingRequestIfEligible(this);
      }
    }
  }


  /**
   * Key codes below 0 or above calculator_max_key_id return false, so the long press counts as
   * unhandled. Any other key opens its help file in HelpActivity under request code 4, whose
   * return may show the rating prompt.
   */
  private boolean onKeyButtonLongClick(View view) {
    final int itemResourceId = view.getId();
    final int keyCode = _buttonMap.get(itemResourceId).getKeyCode();

    if ((keyCode < 0) || (keyCode > getResources().getInteger(R.integer.calculator_max_key_id))) {
      return false; // unhandled
    }

    String helpFile = CalculatorHelper.getHelpFileName(this, keyCode);
    Intent intent = new Intent(this, HelpActivity.class);
    intent.putExtra("FILE_NAME", helpFile);
    startActivityForResult(intent, 4);

    return true;
  }


  /**
   * Returns false so the touch is not consumed and the click and long-click listeners still fire;
   * only ACTION_DOWN triggers a vibration.
   */
  private boolean onKeyButtonTouch(View view, MotionEvent motionEvent) {
    switch (motionEvent.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        Helper.vibrateIfNeeded(getBaseContext());
        break;

      default:
        break;
    }

    return false;
  }


  /**
   * Handles the automatic fetch started by onReceiptValidationChanged. A failed fetch, or a config
   * that does not call for the screen, marks the welcome step done at once. If the screen opens,
   * completion waits for its result under RequestCode.WELCOME_SCREEN.
   */
  private void onWelcomeConfigLoaded(WelcomeConfig config, Exception error) {
    if (error != null) {
      error.printStackTrace();
      onWelcomeScreenDone();
    } else {
      welcomeConfig = config;

      if (!showWelcomeScreenIfNeeded()) {
        onWelcomeScreenDone();
      }
    }
  }


  /**
   * Runs on each value of the application's receipt-validation flag. The welcome config is fetched
   * only while none is cached, and only once validation is complete or right away when the build
   * has no subscriptions. Subscription status is re-checked on every value, and the menu is
   * updated once validation is complete.
   */
  private void onReceiptValidationChanged(Boolean isComplete) {
    Timber.d("isReceiptValidationComplete == %s", isComplete);

    _isReceiptValidationComplete = isComplete;

    if (_isReceiptValidationComplete || !Helper.hasSubscriptions(this)) {
      if (welcomeConfig == null) {
        fetchWelcomeConfig((config, error) -> onWelcomeConfigLoaded(config, error));
      }
    }

    checkSubscriptionStatus();

    if (_isReceiptValidationComplete) {
      updateMenuItemsForLegacyOrSubscriber();
    }
  }


  /**
   * Handles the fetch the user starts from the drawer. Unlike the automatic path, errors are shown
   * to the user, and when the device is offline the raw error is replaced by the offline message.
   * On success the config is cached and the screen shown without any frequency check.
   */
  private void onWelcomeConfigLoadedFromUser(Context context, WelcomeConfig config, Exception error) {
    if (error != null) {
      if (!Util.isNetworkAvailable(context)) {
        String message = getString(R.string.alert_message_network_offline_base);
        error = new Exception(message);
      }

      Helper.showErrorAlert(this, error);
    }
    else {
      welcomeConfig = config;
      showWelcomeScreen();
    }
  }

  /**
   * Adapters with the DialogInterface.OnClickListener signature; the dialog and button arguments
   * are ignored.
   */
  private void onLegacyAccessDialogAccepted(DialogInterface dialog, int which) {
    openLegacyAccessSignIn();
  }


  private void onExpirationDialogAccepted(DialogInterface dialog, int which) {
    openSubscriptionScreen();
  }


  /**
   * HelpActivity receives the path under URL, and IS_VIDEO is true whenever the path contains
   * app/video.
   */
  private void openHelpPage(String path) {
    Intent intent = new Intent(getBaseContext(), HelpActivity.class);
    intent.putExtra("URL", path);
    intent.putExtra("IS_VIDEO", path.contains("app/video"));
    startActivity(intent);
    closeDrawerMenu();
  }


  /**
   * Key codes with no matching CalculatorKey are neither logged nor sent as analytics events.
   */
  private void logKeyPress(int keyCode) {
    Const.CalculatorKey calculatorKey = CalculatorHelper.calculatorKeyForKeyCode(this, keyCode);

    if (calculatorKey != null) {
      Timber.d("Pressed %d (%s)", keyCode, calculatorKey.toString());
      FirebaseHelper.logButtonPressEvent(this, calculatorKey);
    }

  }


  /**
   * The checker is kept so onDestroy can release it; its outcome arrives through LicenseCallback.
   */
  private void checkLicense() {
    licenseChecker = Helper.checkLicense(this, new LicenseCallback());
  }


  /**
   * Each outcome is posted with runOnUiThread, so the dialog and the startup work run on the main
   * thread. An allow continues the startup chain. A denial or an application error shows the
   * failure dialog, unless the activity is already finishing.
   */
  private class LicenseCallback implements LicenseCheckerCallback {
    public void allow(int reason) {
      runOnUiThread(() -> runLicenseCheckPassed());
    }

    public void dontAllow(int reason) {
      if (isFinishing()) {
        return;
      }

      runOnUiThread(() -> showLicenseFailureDialog());
    }

    @Override
    public void applicationError(int errorCode) {
      dontAllow(errorCode);
    }

    private void showLicenseFailureDialog() {
      Helper.createLicenseFailureDialog(BaseMainActivity.this).show();
    }

    private void runLicenseCheckPassed() {
      BaseMainActivity.this.onLicenseCheckPassed();
    }
  }


  /**
   * Second stage of startup. onCreate calls it directly when the build has subscriptions or is
   * automation testing; otherwise it runs after the license check allows. Automation builds return
   * here, so no receipt observer is registered and the welcome and subscription flow never starts.
   * Builds without subscriptions are marked as legacy installs; if that fails, the failure goes to
   * Crashlytics and startup continues.
   */
  private void onLicenseCheckPassed() {
    Timber.d("onLicenseCheckPassed()");

    if (Helper.isBuildAutomationTesting()) {
      return;
    }

    boolean hasSubscriptions = Helper.hasSubscriptions(this);

    if (!hasSubscriptions) {
      try {
        Settings settings = Settings.getInstance();
        settings.setIsLegacyInstall(this, true);
      }
      catch (Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
        e.printStackTrace();
      }
    }

    LaureneApplication application = (LaureneApplication)getApplicationContext();
    // Each value the application publishes for receipt validation is passed to
    // onReceiptValidationChanged.
    application.getIsReceiptValidationComplete().observe(this, (aBoolean) -> {
      onReceiptValidationChanged(aBoolean);
    });
  }


  /**
   * Marks the welcome step finished whether the screen was shown, skipped or failed to load, then
   * re-checks status, since that check waits on this flag.
   */
  private void onWelcomeScreenDone() {
    _isWelcomeScreenComplete = true;

    checkSubscriptionStatus();
  }


  /**
   * Sends two key presses to the core before leaving, the second being the clear key. It then
   * opens settings under request code 2, whose return clears and saves the main context and
   * refreshes the calculator.
   */
  private void openSettings() {
    CalcCore.KeyPress(14, false);
    CalcCore.KeyPress(getResources().getInteger(R.integer.calculator_key_clear), false);
    final Intent i = new Intent(getBaseContext(), SettingsActivity.class);
    startActivityForResult(i, 2);
    closeDrawerMenu();
  }


  /**
   * Requests the welcome settings JSON with a GET through the shared queue. The same listener is
   * passed as both the success and the error listener, and its onResponse checks the error first.
   * Type 0 pages are always kept. When the build has subscriptions, type 1 is kept for legacy
   * users, type 2 for non-legacy users, and type 3 for users who are neither legacy nor have
   * subscribed. For example, a non-legacy user who has subscribed gets types 0 and 2. Any parsing
   * error is recorded and passed on.
   */
  private void fetchWelcomeConfig(WelcomeConfigCallback callback) {
    String fullUrl = String.format(getString(R.string.welcome_base_url), getString(R.string.welcome_settings_page));
    ResponseListener<JSONObject> listener = new ResponseListener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response, VolleyError error) {
        if (error != null) {
          callback.onResult(null, error);
          return;
        }

        try {
          boolean hasSubscriptions = Helper.hasSubscriptions(getApplicationContext());
          boolean isLegacyUser = InAppPurchaseHelper.isLegacyUser(getApplicationContext());
          boolean hasSubscribed = InAppPurchaseHelper.hasSubscribed(getApplicationContext());
          int frequency = response.getInt(getString(R.string.welcome_screen_frequency_key));
          JSONArray jsonArray = response.getJSONArray(getString(R.string.welcome_screen_pages_key));
          ArrayList list = new ArrayList();

          for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonPage = jsonArray.getJSONObject(i);
            String url = jsonPage.getString(getString(R.string.welcome_screen_page_url_key));
            int type = jsonPage.getInt(getString(R.string.welcome_screen_page_type_key));
            boolean shouldAdd = (type == 0);

            if (hasSubscriptions) {
              if ((type == 1) && isLegacyUser) { // Legacy user?
                shouldAdd = true;
              }
              else if ((type == 2) && !isLegacyUser) { // Subscriber?
                shouldAdd = true;
              }
              else if ((type == 3) && !hasSubscribed && !isLegacyUser) { // Never been a subscriber or legacy user?
                shouldAdd = true;
              }
            }

            if (shouldAdd) {
              list.add(url);
            }
          }

          WelcomeConfig config = new WelcomeConfig(frequency, list);

          callback.onResult(config, null);
        }
        catch (Exception e) {
          FirebaseCrashlytics.getInstance().recordException(e);
          callback.onResult(null, e);
        }
      }
    };
    JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, fullUrl, null, listener, listener);

    RequestQueue.getInstance(this).add(request);
  }


  /**
   * Reinitialises the core for the configured model, wipes its state, writes the default
   * preferences, saves the resulting context, and then tells the user the reset happened.
   */
  private void resetToFactoryDefaults() {
    CalcCore.Init(getResources().getInteger(R.integer.calculator_model));
    CalcCore.TotalReset();
    SettingsActivity.setDefaultPrefs(this, false);
    SettingsActivity.saveContext(this);

    String title = getString(R.string.factory_reset_during_update_dialog_title);
    String body = getString(R.string.factory_reset_during_update_dialog_text, getString(R.string.app_name));

    Helper.showAlert(this, title, body);
  }


  /**
   * Rebuilds the core state at creation. After a full reset, the context returned by pushContext
   * is cleared, and onDestroy later calls popCCContext. restoreContext runs both before and after
   * setDefaultPrefs, and the convert, recall and store registers are cleared last.
   */
  private void resetCalculatorState() {
    CalcCore.Init(getResources().getInteger(R.integer.calculator_model));
    CalcCore.TotalReset();
    LaureneApplication application = (LaureneApplication) getApplicationContext();
    application.pushContext().clear();
    SettingsActivity.restoreContext(getBaseContext());
    SettingsActivity.setDefaultPrefs(getBaseContext(), false);
    SettingsActivity.restoreContext(getBaseContext());
    CalcCore.clearConvert();
    CalcCore.clearRecall();
    CalcCore.clearStore();
  }


  /**
   * The dialog cannot be cancelled, so it closes only through Accept, which opens legacy sign-in,
   * or Cancel, which does nothing further.
   */
  private void showLegacyAccessDialog() {
    new AlertDialog.Builder(this)
      .setTitle(getString(R.string.alert_add_legacy_access_title))
      .setMessage(getString(R.string.alert_add_legacy_access_message))
      .setPositiveButton(R.string.legacy_user_terms_accept_button, (dialog, which) -> onLegacyAccessDialogAccepted(dialog, which))
      .setNegativeButton(getString(R.string.cancel), null)
      .setCancelable(false)
      .show();
  }


  private void openLegacyAccessSignIn() {
    final Intent i = new Intent(this, ApplicationLegacyAccessSignInActivity.class);

    startActivity(i);
  }


  /**
   * The flag is set before launching, so status checks made while the screen is up, such as on the
   * next onResume, return early.
   */
  private void openSubscriptionScreen() {
    isSubscriptionScreenOpen = true;

    final Intent i = new Intent(this, SubscriptionActivity.class);

    startActivityForResult(i, RequestCode.SUBSCRIPTION_SCREEN);
  }


  /**
   * Formats the date in the default locale's date style and inserts it into the grace-period
   * warning string.
   */
  private String buildGracePeriodMessage(Date expirationDate) {
    String date = DateFormat.getDateInstance().format(expirationDate);

    return getString(R.string.warning_subscription_in_grace_period_format, date);
  }


  /**
   * Decides which subscription prompt, if any, to show. It acts only when the activity is resumed,
   * the welcome step and receipt validation are done, the build has subscriptions and is not
   * automation testing, and no subscription screen is open. With no access and no grace period, it
   * shows an expiry warning or opens the subscription screen. In a grace period it may warn.
   * Otherwise a legacy user who lacks legacy access is prompted.
   */
  private void checkSubscriptionStatus() {
    if (_isResumed &&
      _isWelcomeScreenComplete &&
      _isReceiptValidationComplete &&
      Helper.hasSubscriptions(this) &&
      !Helper.isBuildAutomationTesting()) {
      if (isSubscriptionScreenOpen) {
        return;
      }

      com.zenvavo.laurene.data.Settings settings = com.zenvavo.laurene.data.Settings.getInstance();
      boolean hasAppAccess = InAppPurchaseHelper.hasApplicationAccess(this);
      boolean isInGracePeriod = Helper.isInGracePeriod(this);

      if (!hasAppAccess && !isInGracePeriod) {
        try {
          // The expiry warning appears only when the current expiration date is later than the one
          // stored at the last warning, and storing nextDate first means one expiration warns
          // once. The alert's accept button opens the subscription screen, so the return skips
          // opening it here. For example, if the stored date equals the current one, before is
          // false and the screen opens directly, as it also does when reading the dates throws.
          Date lastDate = settings.getExpirationDateForLastShownExpirationWarning(this);
          Date nextDate = InAppPurchaseHelper.getExpirationDate(this);

          // If this is "new information", show the alert.
          if (lastDate.before(nextDate)) {
            settings.setExpirationDateForLastShownExpirationWarning(this, nextDate);
            String expiredMessage = getString(R.string.warning_subscription_expired);
            String message = getString(R.string.alert_message_network_offline, expiredMessage);
            Helper.showAlert(this, getString(R.string.general_alert_title_warning), message, false, (dialog, which) -> onExpirationDialogAccepted(dialog, which));
            return;
          }
        }
        catch (Exception e) {
          FirebaseCrashlytics.getInstance().recordException(e);
          e.printStackTrace();
        }

        openSubscriptionScreen();
      }
      else if (isInGracePeriod) {
        // Show a one-time nag message about it.
        try {
          // The grace warning needs both a newer expiration date and no network. An online check
          // leaves the stored date unchanged, so the warning can still appear during a later
          // offline check.
          Date lastDate = settings.getExpirationDateForLastShownGracePeriodWarning(this);
          Date nextDate = InAppPurchaseHelper.getExpirationDate(this);

          // If this is "new information" and there is no network connection, show the alert.
          if (lastDate.before(nextDate) && !Util.isNetworkAvailable(this)) {
            settings.setExpirationDateForLastShownGracePeriodWarning(this, nextDate);
            String message = buildGracePeriodMessage(nextDate);
            Helper.showAlert(this, getString(R.string.general_alert_title_warning), message, true, null);
          }
        }
        catch (Exception e) {
          FirebaseCrashlytics.getInstance().recordException(e);
          e.printStackTrace();
        }
      }
      else {
        // If it's a legacy user and the user has not given application access,
        // show the legacy access alert.
        if (InAppPurchaseHelper.isLegacyUser(this)) {
          if (!InAppPurchaseHelper.hasApplicationLegacyAccess(this)) {
            // This flag is only ever set to true here, so the prompt returns only with a new
            // activity instance.
            if (!isLegacyAccessPromptShown) {
              isLegacyAccessPromptShown = true;
              showLegacyAccessDialog();
            }
          }
        }
      }
    }
  }


  /**
   * Runs the factory reset once per version on upgraded installs; first installs and versions
   * already reset are skipped. Haptic feedback, trig mode and legacy mode then take their resource
   * defaults. The version flag is stored last, so an interruption before that point repeats the
   * reset next time.
   */
  protected void resetPreferencesIfNeeded() {
    com.zenvavo.laurene.data.Settings settings = com.zenvavo.laurene.data.Settings.getInstance();

    if (Helper.isFirstInstall(this) || settings.hasResetPreferencesForThisVersion(this)) {
      return;
    }

    resetToFactoryDefaults();

    settings.setHapticFeedback(this, getResources().getBoolean(R.bool.pref_haptic_feedback_default));
    settings.setTrigMode(this, getResources().getBoolean(R.bool.pref_trig_mode_default));
    settings.setLegacyMode(this, getResources().getBoolean(R.bool.pref_legacy_mode_default));

    settings.setHasResetPreferencesForThisVersion(this, true);
  }



  /**
   * Both drawer helpers use Gravity.LEFT, so the drawer has to sit on the left edge.
   */
  public void closeDrawerMenu() { _drawer.closeDrawer(Gravity.LEFT); }
  public void openDrawerMenu() { _drawer.openDrawer(Gravity.LEFT); }


  /**
   * A missing config or page list sends an empty list, so NotificationActivity still opens. Its
   * result under RequestCode.WELCOME_SCREEN marks the welcome step done.
   */
  protected void showWelcomeScreen() {
    ArrayList arrayList;

    if ((welcomeConfig == null) || (welcomeConfig.pages == null)) {
      arrayList = new ArrayList();
    }
    else {
      arrayList = welcomeConfig.pages;
    }

    Intent intent = new Intent(this, NotificationActivity.class);
    intent.putStringArrayListExtra("WELCOME_PAGES", arrayList);

    startActivityForResult(intent, RequestCode.WELCOME_SCREEN);
  }


  /**
   * Frequency 2 shows the screen on every call, 1 only while this version's shown flag is unset,
   * and any other value never. The flag is set before opening, so with frequency 1 a second call
   * for the same version returns false. The caller must have set welcomeConfig.
   */
  protected boolean showWelcomeScreenIfNeeded() {
    com.zenvavo.laurene.data.Settings settings = com.zenvavo.laurene.data.Settings.getInstance();
    boolean hasShownForVersion = settings.hasShownWelcomeForThisVersion(this);
    boolean wasShown = (welcomeConfig.frequency == 2) || (welcomeConfig.frequency == 1 && !hasShownForVersion);

    if (!wasShown) {
      return false;
    }

    settings.setHasShownWelcomeForThisVersion(this, true);
    showWelcomeScreen();

    return true;
  }


  /**
   * Dispatches on the request code given at launch, and every return, matched or not, ends with a
   * redraw.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
      case 1:
        // Return from Tape activity
        CalcCore.resetTapeorPref();
        CalcCore.updateDisplay();
        RatingRequest.showRatingRequestIfEligible(this);
        break;

      case 2:
        // Return from SettingsActivity
        CalcCore.resetTapeorPref();
        ((LaureneApplication)getApplicationContext()).getMainCCContext().clear();
        ((LaureneApplication)getApplicationContext()).getMainCCContext().save();
        updateCalculator();
        updateMenuItemsForLegacyOrSubscriber();
        break;

      // Code 3 gets the same handling as the settings return.
      case 3:
        CalcCore.resetTapeorPref();
        ((LaureneApplication)getApplicationContext()).getMainCCContext().clear();
        ((LaureneApplication)getApplicationContext()).getMainCCContext().save();
        updateCalculator();
        updateMenuItemsForLegacyOrSubscriber();
        break;

      case 4:
        // Return from HelpActivity
        RatingRequest.showRatingRequestIfEligible(this);
        break;

      // The result code is ignored, so closing the welcome screen in any way completes the welcome
      // step.
      case RequestCode.WELCOME_SCREEN:
        onWelcomeScreenDone();
        break;

      // Dropping the cached config makes the next receipt-validation change, or the drawer entry,
      // fetch it again, so the page filtering uses the current purchase state.
      case RequestCode.SUBSCRIPTION_SCREEN:
        isSubscriptionScreenOpen = false;
        updateMenuItemsForLegacyOrSubscriber();
        welcomeConfig = null;
        break;
    }

    _screenView.invalidate();
  }


  public void pressedAbout(View view) {
    final Intent intent = new Intent(getBaseContext(), AboutActivity.class);
    startActivity(intent);

    closeDrawerMenu();
  }


  public void pressedCalculatedCom(View view) {
    openHelpPage("https://www.vendor.example");
    closeDrawerMenu();
  }


  public void pressedContactUs(View view) {
    openHelpPage("https://www.vendor.example/contactus.asp");
    closeDrawerMenu();
  }


  public void pressedOtherCIApps(View view) {
    openHelpPage("https://www.vendor.example/apps");
    closeDrawerMenu();
  }


  public void pressedDemoVideos(View view) {
    String path = getString(R.string.youtube_playlist_link);

    openHelpPage(path);
    closeDrawerMenu();
  }


  /**
   * Opens help with no file name under request code 4, so its return may show the rating prompt.
   */
  public void pressedHelp(View view) {
    FirebaseHelper.logButtonPressEvent(this, FirebaseHelper.FirebaseEvent.Name.PRESSED_HELP);

    final Intent i = new Intent(getBaseContext(), HelpActivity.class);
    startActivityForResult(i, 4); // new HelpActivity

    closeDrawerMenu();
  }


  public void pressedPreferences(View view) {
    openSettings();
    closeDrawerMenu();
  }


  /**
   * Empty hook that subclasses may override; onActivityResult calls it after settings or code 3
   * return.
   */
  protected void updateCalculator() {}


  /**
   * Resets the calculator and starts the rating timer before the startup chain. Builds without
   * subscriptions that are not automation testing must pass the license check first; all others go
   * straight to onLicenseCheckPassed.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    resetCalculatorState();
    RatingRequest.startRatingRequestTimerIfNeeded(getBaseContext());

    boolean hasSubscriptions = Helper.hasSubscriptions(this);

    if (!hasSubscriptions && !Helper.isBuildAutomationTesting()) {
      checkLicense();
    }
    else {
      onLicenseCheckPassed();
    }
  }


  @Override
  protected void onDestroy() {
    // Saves the settings context and pops the application's calculator context, then releases the
    // license checker if one was created.
    LaureneApplication application = (LaureneApplication)getApplicationContext();


    SettingsActivity.saveContext(getBaseContext());
    application.popCCContext();

    if (licenseChecker != null) {
      licenseChecker.onDestroy();
    }

    super.onDestroy();
  }


  @Override
  protected void onPause() {
    // Clearing _isResumed first stops checkSubscriptionStatus from acting while paused; the
    // context is saved on every pause.
    _isResumed = false;

    SettingsActivity.saveContext(getBaseContext());
    super.onPause();
  }


  @Override
  protected void onResume() {
    // onActivityResult runs before onResume, so when SubscriptionActivity returns, its open flag
    // is already cleared by the time this check runs.
    super.onResume();

    _isResumed = true;

    checkSubscriptionStatus();
  }


  public void pressedMySubscriptions(View view) {
    // Opens the store's subscription page, whose address comes from a string resource, through
    // ACTION_VIEW.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.play_store_subscriptions_url)));

    startActivity(intent);
    closeDrawerMenu();
  }


  /**
   * Sends the backspace key with the false flag, not the true flag that button clicks use, then
   * redraws.
   */
  protected void pressedBackspace() {
    CalcCore.KeyPress(getResources().getInteger(R.integer.calculator_key_backspace), false);
    _screenView.invalidate();
  }


  @SuppressLint("MissingPermission")
  public void pressedWelcome(View view) {
    // Uses the cached config when present. Otherwise it fetches the config, and
    // onWelcomeConfigLoadedFromUser reports any error, using the view's context for the offline
    // check.
    if (welcomeConfig != null) {
      showWelcomeScreen();
    }
    else {
      Context context = view.getContext();
      fetchWelcomeConfig((config, error) -> onWelcomeConfigLoadedFromUser(context, config, error));
    }

    closeDrawerMenu();
  }


  public void pressedSavedFiles(View view) {
    final Intent i = new Intent(getBaseContext(), TapeListActivity.class);
    startActivity(i);

    closeDrawerMenu();
  }


  /**
   * Tries the market scheme first. If no app handles it, ActivityNotFoundException falls back to
   * the web store page for the same package.
   */
  public void pressedLikeUs(View view) {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW,
        Uri.parse("market://details?id=" + getPackageName())));
    }
    catch (ActivityNotFoundException ex) {
      startActivity(new Intent(Intent.ACTION_VIEW,
        Uri.parse("http://play.google.com/store/apps/details?id="
          + getPackageName())));
    }
  }

  /**
   * The My Subscriptions entry is hidden for legacy users and shown for everyone else; the layout
   * must contain the mysubscription view.
   */
  protected void updateMenuItemsForLegacyOrSubscriber() {
    boolean isLegacy = InAppPurchaseHelper.isLegacyUser(this);

    findViewById(R.id.mysubscription).setVisibility(isLegacy ? View.GONE : View.VISIBLE);
  }
}
