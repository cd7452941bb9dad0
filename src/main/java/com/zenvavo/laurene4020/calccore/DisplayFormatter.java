package com.zenvavo.laurene4020.calccore;

import com.zenvavo.laurene.calccore.CalcCore;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Snapshot of the calculator display as one line of text. Fields are read only by the
 * constructors, so later display changes need a new instance.
 */
public final class DisplayFormatter
{	
	/** Raw content of the Main Display field. */
	private String mainDisplay;
	
	/** Raw content of the Inches Display field. */
	private String inchDisplay;
	
	/** Raw content of the Fraction Numerator field. */
	private String numerator;

	/** Raw content of the Fraction Denominator field. */
	private String denominator;
	
	/** Raw content of the Unit Annunciators. */
	private String[] annunciators = new String[15];
	
	/** number of non-blank numeric fields in the display.  (None, one, more than one.) */
	private int partCount;
	
	/** Text of the unit annunciators */
	private String unitsText;

	/** Reference to the external Laurene core. */
	private CalcCore core = new CalcCore();

	
	/** Constructs a new {@link DisplayFormatter} object using styled text. */
	public DisplayFormatter()
	{
	    refresh(true);
	}
	
	/**
	 * Constructs a new {@link DisplayFormatter} object using plain text.
	 * @param unusedFlag (unused) Makes this constructor overload unique.
	 */
	public DisplayFormatter(byte unusedFlag)
	{
        refresh(false);
	}
	
    /**
     * Updates the formatter from the current display.
     * @param enableStyledText If false, the cube annunciator is rendered as a trailing "\u00B3". 
     */
    private void refresh(boolean enableStyledText)
    {
        boolean hasMet = false,      // if true, the Metric annunciator is active.
                hasTon = false,      // if true, the Ton annunciator is active.
                hasSlash = false,    // if true, a slash (/) has been rendered.
                renderCube = false;  // if true, a cube (3) must be rendered.
        String s;       // text of an annunciator.
        // The stack display is updated first, so the four fields read below come from the same
        // refreshed state.
        CalcCore.updateStackDisplay();
        
        // Pick up the actual display values from the calculator.
        mainDisplay = core.translate(CalcCore.GetMainDisplay());
        inchDisplay = core.translate(CalcCore.GetInchDisplay());
        numerator = core.translate(CalcCore.GetNumerator());
        denominator = core.translate(CalcCore.GetDenominator());
        
        // Determine how many non-null number fields are in the current display.
        partCount = 0;
        // A denominator is counted only when a numerator is present, so partCount can reach 4.
        if (mainDisplay.length() > 0)
            partCount++;
        if (inchDisplay.length() > 0)
            partCount++;
        if (numerator.length() > 0)
        {
            partCount++;
            if (denominator.length() > 0)
            {
                partCount++;
                denominator = denominator.substring(1); /* Trim leading '/' */
            }
        }
        
        // Process the unit annunciators.
        unitsText = null;
        // Units text is built only when exactly one number field shows. Otherwise unitsText stays
        // null, and format never reads it in that case.
        if (partCount == 1)
        {
            unitsText = "";
            // Annunciator 7 is a slash. It is added with no leading space and suppresses the space
            // before the next unit, e.g. "A", slash, "B" gives " A/B".
            for (int i = 3; i < 18; i++)
            {
                s = core.translate(CalcCore.GetAnnunciator(i));
                // Matched case-insensitively anywhere in the text. When both are found, " met " is
                // prefixed whatever the unit text already holds.
                if (s.trim().toLowerCase().indexOf("met") >= 0) hasMet = true;
                if (s.trim().toLowerCase().indexOf("ton") >= 0) hasTon = true;
                if (core.translate(CalcCore.GetAnnunciator(i)).length() > 0)
                {
                    if (i == 7)
                    {
                        unitsText += "/";
                        hasSlash = true;
                    }
                    else if (i == 8 && !enableStyledText)
                        // with plain text, the cube annunciator becomes a trailing cube sign.
                        renderCube = true;
                    else
                    {
                        unitsText += (hasSlash ? "" : " ") + s;
                        hasSlash = false;
                    }
                }
            }
            // The cube sign always goes after the last unit, wherever the cube annunciator sat in
            // the sequence.
            if (renderCube) unitsText += "\u00B3";
            if (hasMet && hasTon) unitsText = " met " + unitsText;
            // Lowercased after the prefix and cube sign, so the whole unit text ends up lower
            // case.
            unitsText = unitsText.toLowerCase();
        }
        
        // Slot 0 holds annunciator 3, so the 15 slots cover annunciators 3 to 17.
        for (int i = 3; i < 18; i++)
        {
            s = core.translate(CalcCore.GetAnnunciator(i));
            annunciators[i - 3] = s;
        }
    }
	
	/**
	 * Returns the current display contents as a formatted string.
	 * Exponents are rendered either with a caret or with HTML &lt;sup&gt; elements.
	 * @param flags 1 to render exponents with '^', otherwise with &lt;sup&gt; elements.
	 * @return The formatted string.
	 */
	public final String format(int flags)
	{
        DecimalFormat df;                // a formatter for main display.
        String text = "";                // The final rendered text to return.
        
        // Exponent form is used only when the main value reformats unchanged to five decimals:
        // "1.50000" matches, "1.5" does not. Double.parseDouble throws NumberFormatException on
        // non-numeric text.
        df = new DecimalFormat("0.00000", DecimalFormatSymbols.getInstance(Locale.US));
        if (partCount == 1)
        {
            if (mainDisplay.length() > 0)
                // Single main display value, render with units
                text = mainDisplay + unitsText;
            else
                // Single inch value, render with units
                text = inchDisplay + unitsText;
        }
        else
        {
            // First field
            if (mainDisplay.length() > 0)
            {
                // A main value with a numerator but no inch field is read as mantissa and
                // exponent, with the numerator holding the exponent.
                if (inchDisplay.length() == 0 && numerator.length() > 0)
                {
                    if (df.format(Double.parseDouble(mainDisplay)).equals(mainDisplay))
                    {
                        if (flags == 1)
                            text = mainDisplay + "^" + numerator;
                        else
                            text = mainDisplay + "<sup>" + numerator + "</sup>";
                    }
                    else
                    {
                        // mainDisplay is not in 0.00000 form
                        text = mainDisplay + numerator;
                    }
                }
                else
                {
                    // Feet-inch-fraction form, e.g. main 5, inch 3, fraction 1/2 gives "5ft 3in
                    // 1/2", with the unit words passed through translate.
                    text = mainDisplay + core.translate("ft");
                    if (inchDisplay.length() > 0)
                        text += " " + inchDisplay + core.translate("in");
                    if (numerator.length() > 0)
                        text += " " + numerator + "/" + denominator;
                }
            }
            else if (inchDisplay.length() > 0)
            {
                text = inchDisplay + core.translate("in");
                if (numerator.length() > 0)
                    text += " " + numerator + "/" + denominator;
            }
            else if (numerator.length() > 0)
                text += " " + numerator + "/" + denominator;
        }
        
        return text;	
	}
}
