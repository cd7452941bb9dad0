/*
 * Holds one named preference read from CalcCore into a buffer, and savePreference writes a new
 * integer value for a key back to the core. Each read gives a status: 3 and 4 mean an integer sits
 * in the buffer, -1 means the key is missing, and 5 and 6 select modes 2 and 3, with mode 1
 * otherwise. A write the core accepts is copied to the application's bottom() and saved through
 * Preferences.saveState.
 */
package com.zenvavo.laurene4020.activities;

import android.content.Context;

import com.zenvavo.laurene4020.GLOBAL;
import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene4020.calccore.DisplayFormatter;

import java.nio.ByteBuffer;

public final class PreferenceStore
{
	public int mode = 0;
	public String key;
	/**
	 * Every instance gets its own buffer from CalcCore, filled by readPreferences and passed to
	 * writePreferences.
	 */
	ByteBuffer buffer = CalcCore.allocatePreference();
	public DisplayFormatter data;
	public int value;
	public int status;
	
	public PreferenceStore()
	{
	}
	
	public PreferenceStore(String key)
	{
		super();
		this.key = key;
		// get preference information
		this.status = CalcCore.readPreferences(this.key, this.buffer, true);
		// manage value
		if(this.hasIntValue())
		{
			this.value = CalcCore.readPreferenceInt(this.buffer);
		} else
		{
			// A non-integer preference gets an empty formatter in place of a value.
			this.data = new DisplayFormatter((byte) 0);
		}
		this.resolveMode(this.status);
	}
	
	// Status codes 3 and 4 carry an integer value in the buffer.
	public final boolean hasIntValue()
	{
		return this.status == 3 || this.status == 4;
	}
	
	public final boolean isMissing()
	{
		return this.status == -1;
	}
	
	// Maps a read status code to the storage mode.
	private int resolveMode(int status)
	{
		switch(status)
		{
			case 5:
				this.mode = 2;
				break;
			case 6:
				this.mode = 3;
				break;
			default:
				this.mode = 1;
				break;
		}
		return this.mode;
	}
	
	public static PreferenceStore savePreference(Context context, String key, int value)
	{
		PreferenceStore out = new PreferenceStore();
		out.key = key;
		out.data = new DisplayFormatter((byte) 0);
		out.status = CalcCore.readPreferences(out.key, out.buffer, false);
		GLOBAL global = (GLOBAL) context.getApplicationContext();
		
		// A missing trig mode setting reinitializes the core.
		if(out.isMissing())
		{
			if(key.equals("TrigMode"))
			{
				// A value of 1 initializes the core with 2 and any other value with 5; the bottom
				// state is saved afterwards.
				if(value == 1)
				{
					CalcCore.Init(2);
				} else
				{
					CalcCore.Init(5);
				}
				global.bottom().save();
				Preferences.saveState(global.getBaseContext());
			}
		}
		
		// For example, status 4 stores the new value in the buffer, while status 5 only sets mode
		// to 2.
		if(out.hasIntValue())
		{
			CalcCore.setPreference(out.buffer, value);
		} else
		{
			out.resolveMode(out.status);
		}
		
		if(CalcCore.writePreferences(out.key, out.buffer))
		{
			global.bottom().writePreferences(key, out.buffer);
			Preferences.saveState(global.getBaseContext());
		} else
		{
			// A null result tells callers, such as ListPreferenceChangeListener, that the core
			// refused the value.
			out = null;
		}
		return out;
	}
}
