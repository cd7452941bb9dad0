/*
 * Maps a calculator key code to the name of the help topic shown for that key. The name comes from
 * one of two parallel tables, picked by CalcCore's convert flag. That flag is shared calculator
 * state, and a lookup consumes it.
 */
package com.zenvavo.laurene.util;

import android.content.Context;

import androidx.annotation.NonNull;

import com.zenvavo.laurene.Const;
import com.zenvavo.laurene.calccore.CalcCore;

public class CalculatorHelper
{
    public static Const.CalculatorKey calculatorKeyForKeyCode(Context context, int keyCode)
    {
        return null;
    }

    /**
     * keyCode indexes the table directly, so a code outside the table throws
     * ArrayIndexOutOfBoundsException. Some codes map to an empty string, and the last entry is
     * null.
     */
    public static String getHelpFileName(@NonNull Context context, int keyCode)
    {
        String[] convertHelpTabText = {"Cost", "Help", "Help", "Help", "Help", "Help", "Help", "Help", "Help", "Help", "Help", "Help",
                "Help", "Clear", "Tape", "DMS", "Help", "Preferences", "Memory", "Memory", "LWH", "LWH", "LWH",
                "CircleArc", "CircleArc", "Weight", "Weight", "Weight", "Weight", "Weight", "Conversions",
                "Conversions", "Conversions", "BdFeet", "Help", "Conversions", "Conversions", "Conversions",
                "Conversions", "Cost", "Help", "Help", "Help", "Help", "Help", "Help", "Help", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "Clear", "Help", null};
        String[] helpTabText = {"Help", "Help", "Help", "Help", "Help", "Help", "Help", "Help", "Help", "Help", "Help", "Help",
                "Help", "Help", "Help", "Help", "Help", "Memory", "Memory", "Memory", "LWH", "LWH", "LWH", "CircleArc",
                "CircleArc", "Weight", "Weight", "Weight", "Weight", "Weight", "Conversions", "Conversions",
                "Conversions", "BdFeet", "Help", "Conversions", "Conversions", "Conversions", "Conversions", "Cost",
                "Help", "Help", "Help", "Help", "Help", "Help", "Clear", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "Clear", "Help", null};

        // The convert flag selects the convert table. It is cleared here, so it affects only this
        // one lookup.
        if (CalcCore.isConvert())
        {
            CalcCore.clearConvert();

            // Example: keyCode 17 returns "Preferences" here, but "Memory" from the normal table.
            // keyCode 0 gives "Cost" here and "Help" otherwise.
            return convertHelpTabText[keyCode];
        }

        return helpTabText[keyCode];
    }
}
