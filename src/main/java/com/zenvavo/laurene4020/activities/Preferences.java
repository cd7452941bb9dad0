package com.zenvavo.laurene4020.activities;

import android.content.Context;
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

import com.zenvavo.laurene4020.GLOBAL;
import com.zenvavo.laurene4020.R;
import com.zenvavo.laurene4020.calccore.CalcContext;
import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene4020.io.StringByteCodec;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Settings screen, plus static helpers for the first-run flag, the grace period, saving and
 * restoring calculator state, and copying core settings into stored preferences.
 */
public class Preferences extends PreferenceActivity {

    // Check whether this is the first time the app has been started.
    static boolean isFirstRun(final Context context) {
        // A missing "firstrun" key counts as a first run, so a fresh install or cleared data
        // returns true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("firstrun", true);
    }

    // Update the preference flag to show we've been run already.
    static void markFirstRunDone(final Context context) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor e = sp.edit();
        e.putBoolean("firstrun", false);
        e.commit();
    }

    // Return the stored grace period reduced by 5 seconds (never below 5 seconds)
    //  and store the reduced value.
    static int getGracePeriod(final Context context) {
        // Starts from 30000 ms when nothing is stored, loses 5000 per call and never goes below
        // 5000.
        final int DEFAULT_PERIOD = 30000;
        final int REDUCED_PERIOD = 5000;

        int grace;
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Each call shortens the stored value. The first call returns 25000, then 20000, 15000 and
        // 10000, then 5000 on every later call.
        grace = sp.getInt("graceperiod", DEFAULT_PERIOD) - REDUCED_PERIOD;
        if (grace < REDUCED_PERIOD) {
            grace = REDUCED_PERIOD;
        }
        // The reduced value is written back so the next call starts from it.
        final SharedPreferences.Editor e = sp.edit();
        e.putInt("graceperiod", grace);
        e.commit();
        return grace;
    }

    // Restore calc state from shared preferences.
    public static void restoreState(final Context context) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The in-memory export fixes how many "contextN" slots are read and the exact byte length
        // each one must have.
        final byte[][] stateFromFile = ((GLOBAL)context.getApplicationContext()).bottom().exportData();
        byte[][] stateToImport = new byte[stateFromFile.length][];
        boolean matchSizes = true;

        // Check that data we're about to import is the same size as data already loaded.
        for (int i = 0; i < stateToImport.length; i++) {
            final String key = "context" + i;
            String ctx = sp.getString(key, "");
            try {
                stateToImport[i] = StringByteCodec.decode(ctx);
            } catch (IOException e) {
                matchSizes = false;
                break;
            }
            if (stateToImport[i].length != stateFromFile[i].length) {
                matchSizes = false;
                break;
            }
        }
        if (matchSizes) {
            ((GLOBAL)context.getApplicationContext()).bottom().updateWithData(stateToImport);
            final CalcContext calcContext = ((GLOBAL)context.getApplicationContext()).bottom();
            // The core is reset before restore() so the imported context is applied to a freshly
            // reset core.
            CalcCore.Init(0);
            CalcCore.TotalReset();
            calcContext.restore();
        } // End if
    } // End restoreState method.

    // Save calc state to shared preferences.
    public static void saveState(final Context context) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final CalcContext calcContext = ((GLOBAL)context.getApplicationContext()).bottom();
        // save() runs before exportData() so the exported bytes reflect the current state.
        calcContext.save();
        final byte[][] data = calcContext.exportData();
        final SharedPreferences.Editor e = sp.edit();
        // The keys "context0", "context1", ... must match the ones restoreState reads. All slots
        // go in one commit.
        for (int i = 0; i < data.length; i++) {
            String encoded = StringByteCodec.encode(data[i]);
            final String key = "context" + i;
            e.putString(key, encoded);
        }
        e.commit();
    } // End saveState method.

    // Overwrite the stored preference values with the calculator's current settings.
    static void syncPreferences(final Context context) {
        // Set default preference file, to populate with any new defaults.
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        Map<String, ?> prefItems = prefs.getAll();
        Iterator<?> prefItemsIter = prefItems.keySet().iterator();

        // Iterate through all key/values for existing preferences.
        while (prefItemsIter.hasNext()) {
            String keyName = (String)prefItemsIter.next();
            // Each stored key is looked up in the core. Type 4 is written as a boolean (value 1 is
            // true), other integer values are written as strings, and anything else is not
            // written.
            PreferenceStore calcPref = new PreferenceStore(keyName);

            if (calcPref.status == 4) {
                editor.putBoolean(keyName, calcPref.value == 1);
            } else if (calcPref.hasIntValue()) {
                editor.putString(keyName, String.valueOf(calcPref.value));
            } else {
                calcPref.isMissing();
            }
        } // End while.
        // All changes are written in one commit, after the loop has finished.
        editor.commit();
        // With readAgain true, defaults from the XML are applied again; keys already stored keep
        // their values.
        PreferenceManager.setDefaultValues(context, R.xml.preferences, true);
    } // End sync method.

    // Return values from intents.
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent intent) {
        switch (requestCode) {

            // Value back from number input dialog.
            case 5:
                if (resultCode == RESULT_OK) {
                    // The number input dialog returns the key of the preference it edited, which
                    // picks the summary to refresh.
                    final String preferenceKey = intent.getStringExtra("com.zenvavo.laurene4020.key");
                    final Preference preference = findPreference(preferenceKey);
                    final PreferenceStore calcPref = new PreferenceStore(preferenceKey);
                    preference.setSummary(calcPref.data.format(1));
                } // End if
                break;

             // Shouldn't get any other activities back.
            default:
        } // End switch.
        super.onActivityResult(requestCode, resultCode, intent);
    } // End onActivityResult method.

    // Called when the activity is first created.
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Synchronize preferences with XML file.
        syncPreferences(getBaseContext());

        // Load the preferences from an XML resource.
        addPreferencesFromResource(R.xml.preferences);

        // Push a new application context.
        ((GLOBAL)this.getApplicationContext()).push();
        CalcCore.KeyPress(41, true);

        // Iterate through top level categories.
        final PreferenceGroup topCategories = this.getPreferenceScreen();
        // Only two levels are scanned. A preference that is not inside a top-level category gets
        // no summary or listener.
        for (int i = 0; i < topCategories.getPreferenceCount(); i++) {
            final Preference p = topCategories.getPreference(i);
            if (p instanceof PreferenceCategory) {
                // Maintain explicit cast, getPreference returns the parent class.
                final PreferenceCategory prefCat = (PreferenceCategory) p;

                // Iterate through each item in this category.
                for (int j = 0; j < prefCat.getPreferenceCount(); j++) {
                    final Preference pref = prefCat.getPreference(j);

                    // Update the summary and set a new listener.
                    if (pref instanceof ListPreference) {
                        // Maintain explicit cast, getPreference returns the parent class.
                        final ListPreference listPref = (ListPreference) pref;
                        // A list preference shows its selected entry as its summary.
                        listPref.setSummary(listPref.getEntry());
                        listPref.setOnPreferenceChangeListener(new ListPreferenceChangeListener(this));
                    } else
                    if (pref instanceof CheckBoxPreference) {
                        pref.setOnPreferenceChangeListener(new BooleanPreferenceChangeListener(this));
                    } else {
                        // Update the summary and show a custom input dialog.
                        final PreferenceStore calcPref = new PreferenceStore(pref.getKey());
                        // An entry the core does not hold is left out.
                        if (calcPref.isMissing()) {
                            prefCat.removePreference(pref);
                            j--;
                            continue;
                        }
                        // Any other preference is treated as numeric: its summary comes from the
                        // core, and a click opens the number input.
                        pref.setSummary(calcPref.data.format(1));
                        pref.setOnPreferenceClickListener(new NumberSettingsLaunchListener(this));
                    } // End if
                } // End for.
                // A category left empty is left out too.
                if (prefCat.getPreferenceCount() == 0) {
                    topCategories.removePreference(prefCat);
                    i--;
                }
            } // End if
        } // End for.
    } // End onCreate method.

    // If killed, clean up the app context.
    @Override
    protected void onDestroy() {
        // Pop the application context.
        ((GLOBAL)this.getApplicationContext()).pop();
        super.onDestroy();
    }

    // If paused, clean up the app context.
    @Override
    protected void onPause() {
        // Pop the application context.
        ((GLOBAL)this.getApplicationContext()).pop();

        // Restore calculator context.
        ((GLOBAL)this.getApplicationContext()).bottom().restore();
        super.onPause();
    } // end onPause method.

    // When resumed, push a new application context.
    @Override
    protected void onResume() {
        ((GLOBAL)this.getApplicationContext()).push();
        // Each resume pushes again, balancing the pop in onPause.
        CalcCore.KeyPress(41, true);

        super.onResume();
    } // End onResume method.

}
