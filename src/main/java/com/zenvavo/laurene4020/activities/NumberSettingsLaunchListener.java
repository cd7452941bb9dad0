/*
 * A click on the preference opens the NumberSettings activity for a result with request code 5,
 * passing the preference's title and key as extras so that activity knows which setting to edit.
 */
package com.zenvavo.laurene4020.activities;

import android.content.Intent;
import android.preference.Preference;

final class NumberSettingsLaunchListener implements Preference.OnPreferenceClickListener
{
	final Preferences preferences;
	
	NumberSettingsLaunchListener(Preferences preferences)
	{
		super();
		this.preferences = preferences;
	}

	@Override public final boolean onPreferenceClick(Preference preference)
	{
		Intent i = new Intent(this.preferences.getBaseContext(), NumberSettings.class);
		i.putExtra("com.zenvavo.laurene4020.title", preference.getTitle());
		i.putExtra("com.zenvavo.laurene4020.key", preference.getKey());
		this.preferences.startActivityForResult(i, 5);
		// Returning true marks the click as handled.
		return true;
	}
}
