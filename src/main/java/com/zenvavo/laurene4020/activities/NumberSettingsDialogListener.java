/*
 * Any button in a NumberSettings dialog refreshes the calculator display through CalcCore, then
 * invalidates the settings screen so it redraws.
 */
package com.zenvavo.laurene4020.activities;

import android.content.DialogInterface;

import com.zenvavo.laurene.calccore.CalcCore;

final class NumberSettingsDialogListener implements DialogInterface.OnClickListener
{
	final NumberSettings settings;
	
	NumberSettingsDialogListener(NumberSettings settings)
	{
		super();
		this.settings = settings;
	}

	@Override public final void onClick(DialogInterface dialog, int which)
	{
		CalcCore.updateDisplay();
		this.settings.screen.invalidate();
	}
}
