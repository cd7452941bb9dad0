/*
 * Takes one snapshot of the native engine's display at construction and turns it into text and a
 * number for other code. refreshDisplay refreshes the engine's stack display, then reads and
 * translates the main, inch, numerator, denominator and screen strings. It counts how many of the
 * first four are present and, when only one number is showing, builds a unit label from the
 * annunciators. The public methods only read these fields. A count of one means a plain value with
 * its unit label, and any other count is treated as feet, inches and a fraction. refreshDisplay
 * runs only from the constructors, so a new UnitModel is needed after the engine changes.
 */
package com.zenvavo.laurene.data;

import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene.util.LanguageStrings;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class UnitModel {
    private String mainDisplay, inchDisplay, numerator, denominator, screen;

    private int elementCount;
    private String unitLabel;
    /**
     * Holds one slot per annunciator from index 3 up, numAnnunc - 3 = 15 in all, where slot i
     * holds index i + 3.
     */
    private final String[] annunciatorTexts = new String[CalcCore.numAnnunc - 3];

    private final CalcCore calcCore;

    public UnitModel() {
        calcCore = new CalcCore();
        refreshDisplay(false);
    }

    public UnitModel(boolean kUseCubedForArea) {
        calcCore = new CalcCore();
        refreshDisplay(kUseCubedForArea);
    }

    private void refreshDisplay(boolean kUseCubedForArea) {
        // Runs first so the engine's display strings are current before they are read below.
        CalcCore.updateStackDisplay();
        mainDisplay = LanguageStrings.LANGUAGE_STRINGS.getMessage(CalcCore.GetMainDisplay());
        inchDisplay = LanguageStrings.LANGUAGE_STRINGS.getMessage(CalcCore.GetInchDisplay());
        numerator = LanguageStrings.LANGUAGE_STRINGS.getMessage(CalcCore.GetNumerator());
        denominator = LanguageStrings.LANGUAGE_STRINGS.getMessage(CalcCore.GetDenominator());
        screen = LanguageStrings.LANGUAGE_STRINGS.getMessage(CalcCore.GetScreen(0));

        // Counts the non-empty parts, ranging from 0 to 4. The denominator counts only when a
        // numerator is present.
        elementCount = 0;
        if (mainDisplay.length() > 0) {
            elementCount++;
        }

        if (inchDisplay.length() > 0) {
            elementCount++;
        }

        if (numerator.length() > 0) {
            elementCount++;
            if (denominator.length() > 0) {
                elementCount++;
                // The engine's denominator text loses its first character here, and value() later
                // parses what remains.
                denominator = denominator.substring(1);
            }
        }

        unitLabel = null;
        if (elementCount == 1) {
            boolean addCube = false;
            boolean hitSlash = false;

            StringBuilder annunciatorString = new StringBuilder();
            // Index 7 (AN_PER) appends a bare '/' and makes the next text attach without a space.
            // Index 8 (AN_CU) is held back and becomes a trailing '³' unless kUseCubedForArea is
            // set. With 7, 8 and 9 lit and 9 reading "x", the result is "/x³".
            for (int index = 3; index < CalcCore.numAnnunc; index++) {
                String annunciatorText =
                    LanguageStrings.LANGUAGE_STRINGS.getMessage(CalcCore.GetAnnunciator(index));
                if (hasAnnunciator(index)) {
                    if (index == 7) { // /
                        annunciatorString.append("/");
                        hitSlash = true;
                        continue;
                    }
                    if (index == 8 && !kUseCubedForArea) { //cu
                        addCube = true;
                        continue;
                    }
                    annunciatorString.append(hitSlash ? "" : " ").append(annunciatorText);
                    hitSlash = false;
                }
            }
            if (addCube) {
                annunciatorString.append("³");
            }

            // The screen field itself gains a leading space here. numberWithUnitString adds screen
            // only when the count is not one, so that space never appears there. The whole label
            // is then lowercased.
            if (!screen.equals("")) {
                screen = " " + screen;
            }
            unitLabel = (screen + annunciatorString).toLowerCase();
        }

        for (int index = 3; index < CalcCore.numAnnunc; index++) {
            String annunciatorText = LanguageStrings.LANGUAGE_STRINGS.getMessage(CalcCore.GetAnnunciator(index));
            annunciatorTexts[index - 3] = annunciatorText;
        }
    }

    /**
     * An annunciator counts as lit when its translated text is non-empty. The engine is queried
     * again on each call.
     */
    private boolean hasAnnunciator(int index){
        return LanguageStrings.LANGUAGE_STRINGS.getMessage(CalcCore.GetAnnunciator(index)).length() > 0;
    }

    public int numberElements() {
        return elementCount;
    }

    public String numberString() {
        String result;

        if (mainDisplay.length() > 0) {
            result = mainDisplay;
        } else {
            result = inchDisplay;
        }

        return result;
    }

    public String numberWithUnitString(int useStringType) {
        String result;

        if (elementCount == 1) {
            if (mainDisplay.length() > 0) {
                result = mainDisplay + LanguageStrings.LANGUAGE_STRINGS.getMessage(unitLabel);
            } else {
                result = inchDisplay + LanguageStrings.LANGUAGE_STRINGS.getMessage(unitLabel);
            }
        } else {

            if (mainDisplay.length() > 0) {
                StringBuilder buf = new StringBuilder();
                for (int index = 3; index < CalcCore.numAnnunc; index++) {
                    if (hasAnnunciator(index)) {
                        buf.append(" ").append(LanguageStrings.LANGUAGE_STRINGS.getMessage(CalcCore.GetAnnunciator(index)));
                    }
                }
                if (inchDisplay.length() == 0 && numerator.length() > 0) {
                    // format like x.xxxxx ^ nu.

                    DecimalFormat df = new DecimalFormat("0.00000", DecimalFormatSymbols.getInstance(Locale.US));
                    // Checks whether mainDisplay reads exactly as the five-decimal US pattern
                    // prints it. "1.50000" round-trips, so the numerator becomes an exponent.
                    // "1.5" reprints as "1.50000", so the check fails and the numerator is
                    // appended directly. Double.valueOf throws NumberFormatException on text it
                    // cannot parse.
                    boolean fixedDecimals = df.format(Double.valueOf(mainDisplay).doubleValue()).equals(mainDisplay);

                    if (fixedDecimals) {
                        // useStringType 1 gives a caret and any other value gives an HTML
                        // superscript.
                        if (useStringType == 1) {
                            result = mainDisplay + "^" + numerator;
                        } else {
                            result = mainDisplay + "<sup>" + numerator + "</sup>";
                        }
                    } else {
                        result = mainDisplay + numerator;
                    }
                    result += buf.toString().toLowerCase(Locale.US);
                } else {
                    // With inches present, or no numerator, mainDisplay is read as feet and each
                    // part gets its translated unit.
                    result = mainDisplay + LanguageStrings.LANGUAGE_STRINGS.getMessage("ft");

                    if (inchDisplay.length() > 0) {
                        result += " " + inchDisplay + LanguageStrings.LANGUAGE_STRINGS.getMessage("in");
                    }

                    if (numerator.length() > 0) {
                        result += " " + numerator + "/" + denominator;
                    }
                }

            } else if (inchDisplay.length() > 0) {
                result = inchDisplay + LanguageStrings.LANGUAGE_STRINGS.getMessage("in");
                if (numerator.length() > 0) {
                    result += " " + numerator + "/" + denominator;
                }
            } else if (numerator.length() > 0) {
                result = "" + " " + numerator + "/" + denominator;
            } else {
                result = "";
            }

        }

        // A single number's unit label already holds the screen text.
        if (elementCount != 1 && screen.length() > 0) {
            result += " " + screen.toLowerCase(Locale.US);
        }

        return result;
    }

    public String unitString() {
        String result;
        if (elementCount == 1) {
            result = unitLabel;
        } else {
            // Any count other than one, zero included, reports Feet/Inch.
            result = "Feet/Inch";
        }

        return result;
    }

    public double value() {
        double value;

        // A single part is parsed as it is. Otherwise the result is in inches: main 5, inch 3 and
        // fraction 1 over 2 give 5 * 12 + 3 + 0.5 = 63.5. Text that cannot be parsed throws
        // NumberFormatException.
        if (elementCount == 1) {
            value = Double.valueOf(mainDisplay.length() > 0 ? mainDisplay : inchDisplay);
        } else {
            value = 0;
            if (mainDisplay.length() > 0) {
                value += (Double.valueOf(mainDisplay) * 12.0);
            }
            if (inchDisplay.length() > 0) {
                value += Double.valueOf(inchDisplay);
            }
            if (numerator.length() > 0) {
                value += Double.valueOf(numerator) / Double.valueOf(denominator);
            }
        }

        return value;
    }
}
