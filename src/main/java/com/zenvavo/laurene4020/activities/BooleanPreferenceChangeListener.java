/*
 * Turns a two-state preference change into an integer, 1 for true and 0 for false, and stores it
 * under the preference's key through PreferenceStore.savePreference.
 */
package com.zenvavo.laurene4020.activities;

import android.preference.Preference;

final class BooleanPreferenceChangeListener implements Preference.OnPreferenceChangeListener
{
	final Preferences preferences;
	
	BooleanPreferenceChangeListener(Preferences preferences)
	{
		super();
		this.preferences = preferences;
	}

	@Override public final boolean onPreferenceChange(Preference preference, Object newValue)
	{
		int val;
		if((Boolean) newValue)
		{
			val = 1;
		} else
		{
			val = 0;
		}
		String key = preference.getKey();
		PreferenceStore.savePreference(this.preferences.getBaseContext(), key, val);
		// Returning true always accepts the change, whatever the store returned.
		return true;
	}
}
