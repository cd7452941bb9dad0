/*
 * Holds one native context handle, created in the constructor, and forwards each call to the
 * static CalcCore function for that handle; restore also asks the core to redraw its display.
 */
package com.zenvavo.laurene4020.calccore;

import com.zenvavo.laurene.calccore.CalcCore;

import java.nio.ByteBuffer;

public final class CalcContext
{
	public CalcContext()
	{
		contextHandle = CalcCore.createContext();
	}
	/**
	 * Set once by the constructor and passed unchanged to every core call, including those after
	 * destroy.
	 */
	private int contextHandle;
	
	public final void destroy()
	{
		CalcCore.destroyContext(contextHandle);
	}
	
	public final void writePreferences(String path, ByteBuffer prefs)
	{
		CalcCore.writePreferencesContext(contextHandle, path, prefs);
	}
	
	public final void updateWithData(byte[][] contextData)
	{
		CalcCore.updateContextWithData(contextHandle, contextData);
	}
	
	public final void save()
	{
		CalcCore.saveContext(contextHandle);
	}
	
	public final byte[][] exportData()
	{
		return CalcCore.exportContext(contextHandle);
	}
	
	public final void restore()
	{
		CalcCore.restoreContext(contextHandle);
		CalcCore.updateDisplay();
	}
	
	
}
