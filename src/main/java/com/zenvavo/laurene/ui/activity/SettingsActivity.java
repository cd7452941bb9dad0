/*
 * Hosts the calculator's preference screen and keeps it in step with the calculator core. CCPref
 * is the bridge: it reads one preference from the core into a buffer, and it writes a new value
 * back to the core and to the application's main context before persisting that context.
 * saveContext and restoreContext store the main context's exported byte blocks in the default
 * SharedPreferences as Base64 strings. refreshPreferences builds the screen from XML and wires
 * each item by key or type; numeric items open NumberSettingsActivity, and their summary is
 * refreshed when it returns. onCreate and onResume each push and clear a context, and onPause and
 * onDestroy each pop one.
 */
package com.zenvavo.laurene.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.data.Settings;
import com.zenvavo.laurene.LaureneApplication;
import com.zenvavo.laurene.R;
import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene.data.UnitModel;
import com.zenvavo.laurene.util.Helper;

import java.nio.ByteBuffer;
import java.util.Set;

public class SettingsActivity extends PreferenceActivity {
    /**
     * Asks before a factory reset; only the positive button calls performReset, and Cancel just
     * dismisses the dialog.
     */
    private void showResetDialog() {
        final AlertDialog.Builder adlb = new AlertDialog.Builder(this);
        adlb.setIcon(R.drawable.resetdialog);
        adlb.setTitle(getBaseContext().getString(R.string.factory_reset_dialog_title));
        adlb.setMessage(getBaseContext().getString(R.string.factory_reset_dialog_message));
        adlb.setNegativeButton(getBaseContext().getString(R.string.cancel), null);

        adlb.setPositiveButton(getBaseContext().getString(R.string.reset), (dialogInterface, i) -> performReset(dialogInterface, i));
        adlb.show();
    }

    /**
     * Order matters: the core is reset first, then setDefaultPrefs copies its fresh values into
     * SharedPreferences, then saveContext persists the reset state, so the screen and the stored
     * context agree before the activity closes.
     */
    private void performReset(DialogInterface dialogInterface, int i) {
        CalcCore.TotalReset();
        setDefaultPrefs(getBaseContext(), false);
        saveContext(getBaseContext());
        finish();
    }

    /**
     * save() runs before exportContext so the exported bytes match the current state. Each block
     * goes under its own key (context0, context1, ...), encoded as Base64.DEFAULT. commit()
     * writes synchronously, so the data is stored before the caller goes on.
     */
    public static void saveContext(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        CalcCore.Context list = ((LaureneApplication) context.getApplicationContext()).getMainCCContext();
        list.save();
        byte[][] data = list.exportContext();
        SharedPreferences.Editor edit = sp.edit();
        for (int i = 0; i < data.length; i++) {
            String encoded = Base64.encodeToString(data[i], Base64.DEFAULT);
            edit.putString("context" + i, encoded);
        }
        edit.commit();
    }

    /**
     * The expected block count and sizes come from the live context's own export. Every block is
     * decoded and checked before anything is applied, so a block that fails to decode or whose
     * length differs returns early and leaves the context untouched.
     */
    public static void restoreContext(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        CalcCore.Context list = ((LaureneApplication) context.getApplicationContext()).getMainCCContext();
        byte[][] current = list.exportContext();
        byte[][] data = new byte[current.length][];
        for (int i = 0; i < data.length; i++) {
            try {
                data[i] = Base64.decode(sp.getString("context" + i, ""), Base64.DEFAULT);
                if (data[i].length != current[i].length) {
                    return;
                }
            } catch (Exception e) {
                return;
            }
        }
        // Reached only when all blocks passed; the data is loaded, then the context is reset and
        // restored using the model number from resources.
        int model = context.getResources().getInteger(R.integer.calculator_model);
        list.updatewithdata(data);
        list.resetAndRestore(model);
    }

    /**
     * One calculator preference as the core reports it. type is the result of readPreferences: -1
     * is unknown, 3 and 4 are numeric, 4 is also a toggle, and the type decides view. value is
     * filled only for numeric types, and um only for the others.
     */
    public static class CCPref {
        public String action;
        public int type;
        public int value;
        public int view = 0;
        /**
         * Buffer allocated by the core and passed to readPreferences, setPreference and
         * writePreferences; each CCPref gets its own.
         */
        final ByteBuffer buffer = CalcCore.allocatePreference();
        public UnitModel um;

        public CCPref() {
        }

        /**
         * Maps a type to the NumberSettingsActivity layout: 5 gives 2, 6 gives 3, and anything
         * else, including -1, gives 1. The result is stored in view as well as returned.
         */
        private int mapTypeToView(int i) {
            if (i != 5) {
                if (i != 6) {
                    view = 1;
                } else {
                    view = 3;
                }
            } else {
                view = 2;
            }
            return view;
        }

        public boolean isNumber() {
            return type == 3 || type == 4;
        }

        public boolean isToggle() {
            return type == 4;
        }

        public boolean isUnknown() {
            return type == -1;
        }

        /**
         * Reads the preference for act into the buffer. It then takes value from the buffer for
         * numeric types or creates a UnitModel for the rest, which the screen and
         * NumberSettingsActivity use to show the current setting.
         */
        public CCPref(String act) {
            action = act;
            type = CalcCore.readPreferences(action, buffer, true);
            if (isNumber()) {
                value = CalcCore.readPreferenceInt(buffer);
            } else {
                um = new UnitModel();
            }
            mapTypeToView(type);
        }

        /**
         * Returns null when the core's writePreferences refuses the buffer, and then neither the
         * main context nor storage is updated. On success the same buffer goes to the main context
         * and the context is saved, so the value persists. For a numeric type newvalue is set into
         * the buffer, and for other types the buffer is written as read.
         */
        public static CCPref Write(Context context, String action, int newvalue) {
            CCPref pref = new CCPref();
            pref.action = action;
            pref.um = new UnitModel();
            pref.type = CalcCore.readPreferences(pref.action, pref.buffer, false);
            // Changing the trig mode reinitializes the calculator core
            LaureneApplication application = (LaureneApplication) context.getApplicationContext();
            // A TrigMode the core does not report is handled by reinitialising it: 1 selects
            // Init(2) and any other value selects the plain model. The context is saved
            // immediately, so the reinit persists even if the write below fails.
            if (pref.isUnknown() && action.equals("TrigMode")) {
                CalcCore.Init(newvalue == 1 ? 2 : context.getResources().getInteger(R.integer.calculator_model));
                application.getMainCCContext().save();
                saveContext(application.getBaseContext());
            }
            if (!pref.isNumber()) {
                pref.mapTypeToView(pref.type);
            } else {
                CalcCore.setPreference(pref.buffer, newvalue);
            }
            if (!CalcCore.writePreferences(pref.action, pref.buffer)) {
                return null;
            }
            application.getMainCCContext().writePreferences(action, pref.buffer);
            saveContext(application.getBaseContext());
            return pref;
        }
    }

    private void closeSettings(View v) {
        finish();
    }

    private void onCreateLegacyAccessConfirmed(DialogInterface dialog, int which) {
        startLegacyAccessSignIn();
    }

    private void onDeleteLegacyAccessConfirmed(DialogInterface dialog, int which) {
        startLegacyAccessDeletion();
    }

    /**
     * This handler and the two below only open a dialog, and they return false, reporting the
     * click as not handled.
     */
    private boolean onResetClicked(Preference preference) {
        showResetDialog();
        return false;
    }

    private boolean onDeleteLegacyAccessClicked(Preference preference) {
        showDeleteLegacyAccessDialog();
        return false;
    }

    private boolean onCreateLegacyAccessClicked(Preference preference) {
        showCreateLegacyAccessDialog();
        return false;
    }

    /**
     * Treats the stored string as an index into the entry list: a new value "2" is written as 2,
     * and the summary becomes entries[2]. Returning false on refusal keeps the old stored value.
     */
    private boolean onListPreferenceChanged(String key, Preference preference, Object newValue) {
        int number = Integer.parseInt((String) newValue);
        // A value the core refuses is neither stored nor shown.
        if (SettingsActivity.CCPref.Write(getBaseContext(), key, number) == null) {
            return false;
        }
        CharSequence[] entries = ((ListPreference)preference).getEntries();
        preference.setSummary(entries[number]);
        return true;
    }

    /**
     * A checked box writes 1 and an unchecked one 0. It returns true whatever Write returns, so
     * the box always takes the new state.
     */
    private boolean onCheckBoxPreferenceChanged(String key, Preference preference, Object newValue) {
        int number = ((Boolean) newValue).booleanValue() ? 1 : 0;
        SettingsActivity.CCPref.Write(getBaseContext(), key, number);
        return true;
    }

    /**
     * Request code 5 is the one onActivityResult checks, and NumberSettingsActivity returns this
     * same intent, so the KEY extra comes back with the result.
     */
    private boolean openNumberSettings(Preference preference) {
        Intent newIntent = new Intent(getBaseContext(), NumberSettingsActivity.class);
        newIntent.putExtra("TITLE", preference.getTitle());
        newIntent.putExtra("KEY", preference.getKey());
        startActivityForResult(newIntent, 5);
        return true;
    }

    /**
     * Any failure while building or starting the deletion flow is printed and shown in an error
     * alert instead of propagating.
     */
    private void startLegacyAccessDeletion() {
        try {
            Intent intent = ApplicationLegacyAccessDeletionActivity.newIntent(this,
                    Settings.getInstance().getApplicationLegacyAccess(this));
            startActivityForResult(intent, RequestCode.LEGACY_ACCOUNT_DELETION);
        } catch (Exception e) {
            e.printStackTrace();
            Helper.showErrorAlert(this, e);
        }
    }

    private void showCreateLegacyAccessDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.alert_add_legacy_access_title))
                .setMessage(getString(R.string.alert_add_legacy_access_message))
                .setPositiveButton(R.string.legacy_user_terms_accept_button, (dialog, which) -> onCreateLegacyAccessConfirmed(dialog, which))
                .setNegativeButton(getString(R.string.cancel), null)
                .setCancelable(false)
                .show();
    }

    private void showDeleteLegacyAccessDialog() {
        // A user with neither a legacy purchase nor a legacy install sees a different deletion
        // message.
        boolean reopenAfterPurchase = !InAppPurchaseHelper.hasLegacyInAppPurchase(this) && !InAppPurchaseHelper.isLegacyInstall(this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.alert_delete_legacy_access_title)
                .setMessage(reopenAfterPurchase ? R.string.alert_delete_legacy_access_from_purchase_message
                        : R.string.alert_delete_legacy_access_message)
                .setPositiveButton(R.string.alert_delete_legacy_access_confirm_button, (dialog, which) -> onDeleteLegacyAccessConfirmed(dialog, which))
                .setNeutralButton(R.string.alert_delete_legacy_access_cancel_button, null)
                .setCancelable(false)
                .show();
    }

    private void startLegacyAccessSignIn() {
        Intent intent = new Intent(this, ApplicationLegacyAccessSignInActivity.class);
        startActivityForResult(intent, RequestCode.LEGACY_ACCOUNT_CREATED);
    }

    /**
     * Clears the screen before inflating the XML again, so the call after a legacy-access deletion
     * does not duplicate entries.
     */
    private void refreshPreferences() {
        if (getPreferenceScreen() != null) {
            getPreferenceScreen().removeAll();
        }
        addPreferencesFromResource(R.xml.preferences);
        PreferenceGroup screen = getPreferenceScreen();
        PreferenceCategory accountSettings = (PreferenceCategory) screen.findPreference(getString(R.string.preference_key_account_settings));
        Preference deleteLegacyAccessPreference = screen.findPreference(getString(R.string.preference_key_delete_legacy_access));
        Preference createLegacyAccessPreference = screen.findPreference(getString(R.string.preference_key_create_legacy_access));
        // Only one of the create and delete items stays, depending on whether legacy access
        // exists, and the category is dropped if that leaves it empty.
        if (InAppPurchaseHelper.hasApplicationLegacyAccess(this)) {
            accountSettings.removePreference(createLegacyAccessPreference);
        } else {
            accountSettings.removePreference(deleteLegacyAccessPreference);
        }
        if (accountSettings.getPreferenceCount() == 0) {
            screen.removePreference(accountSettings);
        }
        // Only items inside top-level categories are wired, so items placed directly on the screen
        // get no listener. Any item that is not Reset, a legacy-access item, a list or a checkbox
        // is treated as a number preference.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference lgPref = screen.getPreference(i);
            if (lgPref instanceof PreferenceCategory) {
                PreferenceCategory category = (PreferenceCategory) lgPref;
                for (int j = 0; j < category.getPreferenceCount(); j++) {
                    Preference pref = category.getPreference(j);
                    String key = pref.getKey();
                    // key.equals runs on every item in a category, so each of them needs a key.
                    if (key.equals("Reset")) {
                        pref.setOnPreferenceClickListener(preference -> onResetClicked(preference));
                    } else {
                        if (key.equals(getString(R.string.preference_key_delete_legacy_access))) {
                            pref.setOnPreferenceClickListener(preference -> onDeleteLegacyAccessClicked(preference));
                            // If reading the stored account fails, the summary stays empty rather
                            // than the screen failing.
                            String email = "";
                            try {
                                email = Settings.getInstance().getApplicationLegacyAccess(this).getEmail();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            pref.setSummary(email);
                        } else if (key.equals(getString(R.string.preference_key_create_legacy_access))) {
                            pref.setOnPreferenceClickListener(preference -> onCreateLegacyAccessClicked(preference));
                        } else if (pref instanceof ListPreference) {
                            ListPreference lPref = (ListPreference) pref;
                            lPref.setSummary(lPref.getEntry());
                            lPref.setOnPreferenceChangeListener((preference, newValue) -> onListPreferenceChanged(key, preference, newValue));
                        } else if (pref instanceof CheckBoxPreference) {
                            pref.setOnPreferenceChangeListener((preference, newValue) -> onCheckBoxPreferenceChanged(key, preference, newValue));
                        } else {
                            // The summary is the core's current value with its unit, the same text
                            // onActivityResult writes after an edit.
                            pref.setSummary(new CCPref(pref.getKey()).um.numberWithUnitString(1));
                            pref.setOnPreferenceClickListener(preference -> openNumberSettings(preference));
                        }
                    }
                }
            }
        }
    }

    protected final static class RequestCode {
        public static final int LEGACY_ACCOUNT_CREATED = 9006;
        public static final int LEGACY_ACCOUNT_DELETION = 9004;
    }

    /**
     * First fills in defaults from the XML, then overwrites every stored key with the core's
     * value. Toggles become booleans from value == 1, other numeric types the value's decimal
     * string, and unknown keys false only when all is true. The final setDefaultValues call, with
     * readAgain true, applies XML defaults only to keys that are still missing, since that method
     * never overwrites existing values.
     */
    static void setDefaultPrefs(Context context, boolean all) {
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        Set<String> keys = sp.getAll().keySet();
        for (String key : keys) {
            CCPref pref = new CCPref(key);
            if (pref.isToggle()) {
                edit.putBoolean(key, pref.value == 1);
            } else if (pref.isNumber()) {
                edit.putString(key, String.valueOf(pref.value));
            } else if (pref.isUnknown() && all) {
                edit.putBoolean(key, false);
            }
        }
        edit.commit();
        PreferenceManager.setDefaultValues(context, R.xml.preferences, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result but RESULT_OK goes straight to super.
        if (resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // data carries the KEY that openNumberSettings put in, so the matching item's summary is
        // rebuilt from the core's new value.
        if (requestCode == 5) {
            String key = data.getStringExtra("KEY");
            Preference preference = findPreference(key);
            CCPref pref = new CCPref(key);
            preference.setSummary(pref.um.numberWithUnitString(1));
        } else if (requestCode == RequestCode.LEGACY_ACCOUNT_DELETION) {
            // A completed deletion rebuilds the screen, so the create item appears again.
            refreshPreferences();
        } else if (requestCode == RequestCode.LEGACY_ACCOUNT_CREATED){
            // A newly created legacy account closes the settings screen.
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Syncs the stored preferences with the core before the XML is inflated, so list summaries
        // and checkboxes show the core's values.
        setDefaultPrefs(getBaseContext(), false);
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View header = inflater.inflate(R.layout.view_preferences_toolbar, null);
        setListFooter(header);
        ((ImageButton) findViewById(R.id.PrefsDone)).setOnClickListener(v -> closeSettings(v));

        LaureneApplication application = (LaureneApplication) getApplicationContext();
        // The same push and clear happens again in every onResume, while onPause and onDestroy
        // each pop a context.
        application.pushContext().clear();

        refreshPreferences();
    }

    @Override
    protected void onDestroy() {
        ((LaureneApplication) getApplicationContext()).popCCContext();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        ((LaureneApplication) getApplicationContext()).popCCContext();
        LaureneApplication application = (LaureneApplication) getApplicationContext();
        // After the pop, the main context's restore() runs before the pause completes.
        CalcCore.Context context = application.getMainCCContext();
        context.restore();
        super.onPause();
    }

    @Override
    protected void onResume() {
        LaureneApplication application = (LaureneApplication) getApplicationContext();
        application.pushContext().clear();
        super.onResume();
    }
}
