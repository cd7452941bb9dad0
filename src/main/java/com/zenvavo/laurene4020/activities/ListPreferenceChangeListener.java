/*
 * Stores the index chosen in a list preference through PreferenceStore.savePreference and, only if
 * the core accepts it, shows the matching entry as the preference's summary.
 */
package com.zenvavo.laurene4020.activities;

import android.preference.ListPreference;
import android.preference.Preference;

final class ListPreferenceChangeListener implements Preference.OnPreferenceChangeListener
{
	final Preferences preferences;
	
	ListPreferenceChangeListener(Preferences preferences)
	{
		super();
		this.preferences = preferences;
	}

	@Override public final boolean onPreferenceChange(Preference preference, Object newValue)
	{
		// The entry value is parsed and reused as an index into getEntries, so entry values must
		// be "0", "1" and so on.
		int index = Integer.valueOf((String) newValue);
		String key = preference.getKey();
		// A value the core refuses is neither stored nor shown.
		if (PreferenceStore.savePreference(this.preferences.getBaseContext(), key, index) == null)
			return false;
		preference.setSummary(((ListPreference) preference).getEntries()[index]);
		return true;
	}
}
