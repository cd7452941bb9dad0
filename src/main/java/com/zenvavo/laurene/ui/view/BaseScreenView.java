/*
 * Renders the calculator's expanded tape as an HTML page. expandedTape walks the CalcCore tape
 * entries in order and calls GetTableAttribute twice for each entry's action code, once for a CSS
 * background rule and once for a group heading. Because both come from the same mapping, the row
 * colour, the generated style class and the section breaks stay consistent. CalcCore's recall,
 * store and convert state is cleared and the settings context saved before the tape is read, and
 * the context is restored before the HTML is returned.
 */
package com.zenvavo.laurene.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene.data.UnitModel;
import com.zenvavo.laurene.ui.activity.SettingsActivity;
import com.zenvavo.laurene.util.LanguageStrings;

public abstract class BaseScreenView extends RelativeLayout
{
    /**
     * Only stored and read through setIsCopying and isCopying; nothing else in this class uses it.
     */
    private boolean copying;

    public BaseScreenView(Context context)
    {
        super(context);
    }

    public BaseScreenView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public BaseScreenView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public BaseScreenView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Maps an action code to its group through a chain of independent ifs, so a later matching
     * range would overwrite an earlier one, though the current ranges do not overlap. A switchVar
     * of 0 returns the CSS body and any other value returns the heading text. Codes below 99 or
     * above 400 match nothing and return an empty string. Example: code 150 falls in 146 to 151,
     * so switchVar 0 gives the drywall colour rule and switchVar 1 gives the drywall heading.
     */
    public String GetTableAttribute(int tapeActionCode, int switchVar)
    {
        String HtmlStyles = "";
        String HtmlHeadings = "";
        if ((tapeActionCode >= 99) && (tapeActionCode <= 113)) // Stairs
        {
            HtmlHeadings = getResources().getString(R.string.advanced_tape_heading_stairs);
            HtmlStyles = "{background:#aacccc}";
        }
        if (tapeActionCode == 229) // Rise
        {
            HtmlHeadings = getResources().getString(R.string.advanced_tape_heading_rise);
            HtmlStyles = "{background:#c993a2}";
        }
        if (((tapeActionCode >= 114) && (tapeActionCode <= 121)) || (tapeActionCode == 174) || (tapeActionCode == 176) || (tapeActionCode == 177)) // Jack Rafter
        {
            HtmlHeadings = getResources().getString(R.string.advanced_tape_heading_jack_rafter);
            HtmlStyles = "{background:#fffa93}";
        }
        if ((tapeActionCode >= 122) && (tapeActionCode <= 129)) // Hip Valley
        {
            HtmlHeadings = getResources().getString(R.string.advanced_tape_heading_hip_valley_rafter);
            HtmlStyles = "{background:#9bcd9b}";
        }
        if ((tapeActionCode >= 130) && (tapeActionCode <= 135)) // Diagonal
        {
            HtmlHeadings = getResources().getString(R.string.advanced_tape_heading_diagonal);
            HtmlStyles = "{background:#e2f2bf}";
        }
        if (((tapeActionCode >= 136) && (tapeActionCode <= 138)) || (tapeActionCode == 175)) // Comp Miter
        {
            HtmlHeadings = getResources().getString(R.string.advanced_tape_heading_compound_miter);
            HtmlStyles = "{background:#b3ffcc}";
        }

        if ((tapeActionCode >= 139) && (tapeActionCode <= 145)) // Roof
        {
            HtmlHeadings = getResources().getString(R.string.advanced_tape_heading_roof);
            HtmlStyles = "{background:#ffbbcc}";
        }
        if ((tapeActionCode >= 146) && (tapeActionCode <= 151)) // Dry wall
        {
            HtmlHeadings = getResources().getString(R.string.advanced_tape_heading_drywall);
            HtmlStyles = "{background:#ffeebb}";
        }
        if ((tapeActionCode >= 152) && (tapeActionCode <= 155)) // Rake Wall
        {
            HtmlHeadings = getResources().getString(R.string.advanced_tape_heading_rake_wall);
            HtmlStyles = "{background:#e3a869}";
        }
        if ((tapeActionCode >= 156) && (tapeActionCode <= 158)) // Footing
        {
            HtmlHeadings = getResources().getString(R.string.advanced_tape_heading_footing);
            HtmlStyles = "{background:#cdb5cd}";
        }
        if ((tapeActionCode >= 159) && (tapeActionCode <= 163)) // Blocks
        {
            HtmlHeadings = getResources().getString(R.string.advanced_tape_heading_blocks);
            HtmlStyles = "{background:#9C999F}";
        }
        if ((tapeActionCode >= 164) && (tapeActionCode <= 168)) // Pitch
        {
            HtmlHeadings = getResources().getString(R.string.advanced_tape_heading_pitch);
            HtmlStyles = "{background:#a4d3ee}";
        }
        if ((tapeActionCode >= 169) && (tapeActionCode <= 170)) // No heading
        {
            HtmlHeadings = "";
            HtmlStyles = "{background:#ffffff}";
        }
        if ((tapeActionCode >= 171) && (tapeActionCode <= 173)) // Circle
        {
            HtmlHeadings = getResources().getString(R.string.advanced_tape_heading_circle);
            HtmlStyles = "{background:#ddff99}";
        }
        if ((tapeActionCode >= 178) && (tapeActionCode <= 184)) // Polygon
        {
            HtmlHeadings = getResources().getString(R.string.advanced_tape_heading_polygon);
            HtmlStyles = "{background:#b3ffff}";
        }
        if ((tapeActionCode >= 185) && (tapeActionCode <= 189)) // Width
        {
            HtmlHeadings = getResources().getString(R.string.advanced_tape_heading_width);
            HtmlStyles = "{background:#a3a375}";
        }
        if ((tapeActionCode >= 190) && (tapeActionCode <= 195)) // Height
        {
            HtmlHeadings = getResources().getString(R.string.advanced_tape_heading_height);
            HtmlStyles = "{background:#6fb7b6}";
        }
        if ((tapeActionCode >= 196) && (tapeActionCode <= 199)) // Cone/Column
        {
            HtmlHeadings = getResources().getString(R.string.advanced_tape_heading_column_cone);
            HtmlStyles = "{background:#e4d8ff}";
        }
        if ((tapeActionCode >= 200) && (tapeActionCode <= 202)) // Studs
        {
            HtmlHeadings = getResources().getString(R.string.advanced_tape_heading_studs);
            HtmlStyles = "{background:#faa884}";
        }
        if ((tapeActionCode >= 203) && (tapeActionCode <= 211)) // Arc
        {
            HtmlHeadings = getResources().getString(R.string.advanced_tape_heading_arc);
            HtmlStyles = "{background:#9a9fbf}";
        }
        if (tapeActionCode == 212) // Radius
        {
            HtmlHeadings = getResources().getString(R.string.advanced_tape_heading_radius);
            HtmlStyles = "{background:#bbbbbb}";
        }
        if ((tapeActionCode >= 213) && (tapeActionCode <= 226)) // Riser limited
        {
            HtmlHeadings = getResources().getString(R.string.advanced_tape_heading_riser_limited);
            HtmlStyles = "{background:#ffd27d}";
        }
        if (tapeActionCode == 230) // Weight
        {
            HtmlHeadings = getResources().getString(R.string.advanced_tape_heading_weight);
            HtmlStyles = "{background:#ad8d8f}";
        }
        if ((tapeActionCode >= 231) && (tapeActionCode <= 400)) // Input
        {
            HtmlHeadings = getResources().getString(R.string.advanced_tape_heading_input);
            HtmlStyles = "{background:#ffffff}";
        }
        if (tapeActionCode == 228) // Run
        {
            HtmlHeadings = getResources().getString(R.string.advanced_tape_heading_run);
            HtmlStyles = "{background:#dddddd}";
        }
        if (tapeActionCode == 227) // No heading, white background
        {
            HtmlHeadings = "";
            HtmlStyles = "{background:#ffffff}";
        }

        if (switchVar == 0)
        {
            return HtmlStyles;
        }
        else
        {
            return HtmlHeadings;
        }
    }

    /**
     * Builds the whole page as one string. Rows are read from index 0 until the entry count is
     * reached or readExpandedTape reports false, whichever comes first.
     */
    public String expandedTape()
    {
        // saveContext here is paired with restoreContext just before the return.
        CalcCore.clearRecall();
        CalcCore.clearStore();
        CalcCore.clearConvert();
        SettingsActivity.saveContext(getContext());
        StringBuilder tapeStyles = new StringBuilder();
        StringBuilder tapeBody = new StringBuilder();
        StringBuilder tapeHtml;
        tapeStyles.append(".tapeSymbol{background-color:#000000;color:#ffffff;font-size:10px}");

        // Every code from 99 through 299 matches some range in GetTableAttribute, so each rule
        // gets a body, for example .style150{background:#ffeebb}.
        for (int i = 99; i < 300; i++)
        {
            tapeStyles.append(".style");
            tapeStyles.append(i);
            tapeStyles.append(GetTableAttribute(i, 0));
        }

        // The head ends by opening a table, which the first entry's heading step closes at once;
        // the final </table> after the loop closes the last one.
        tapeHtml = new StringBuilder(
                "<html><head><title>Advanced Tape</title><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\"><style>" + tapeStyles + "</style>"
                        + "<style>table, td, th {border-collapse:separate;border-spacing: 0px} th{background-color:#000000;color:#ffffff;font-weight:bold}"
                        + " table{width:100%} body { font-family: Arial,Helvetica,sans-serif; }"
                        + " td{vertical-align:bottom;width:50%;height:40px;border-left:1px solid #000000;border-bottom:1px solid #000000}"
                        + "td:nth-child(even){border-right:1px solid #000000;}</style></head><body><table>");

        // Get Row Data
        for (int i = 0; i < CalcCore.numEntriesExpandedTape(); i++)
        {
            // A false result ends the whole loop, so no entry after the first unreadable one is
            // shown.
            if (CalcCore.readExpandedTape(i))
            {
                CalcCore.applyAreaVolumePreferenceAT(i);

                // Created only after the entry is read and the area/volume preference applied; it
                // formats the value cell below.
                UnitModel model = new UnitModel(true);

                String tapeEntry = LanguageStrings.LANGUAGE_STRINGS.getMessage(CalcCore.GetUpper(CalcCore.tapeAction(i)));

                // Counts the characters before the first digit by deleting that leading non-digit
                // run and comparing lengths. For a message ABC12 this gives 3; for a message that
                // is empty or starts with a digit it gives 0, and the text is kept as is.
                int initialDigit = tapeEntry.length() - tapeEntry.replaceAll("^[^\\d]*", "").length();

                // The prefix is looked up again with # appended, and each # is replaced by the
                // trailing digits, so ABC12 becomes the ABC# message with 12 inserted. A message
                // without digits counts its whole length, so it is looked up as itself plus #,
                // with each # replaced by an empty string.
                if (initialDigit > 0)
                {
                    String labelNumber = tapeEntry.substring(initialDigit);
                    tapeEntry = LanguageStrings.LANGUAGE_STRINGS.getMessage(tapeEntry.substring(0, initialDigit) + "#").replaceAll("#", labelNumber);
                }
                String symbol = "";

                // Symbol 1 adds the asset warning icon and symbol 2 adds a STORED badge styled by
                // .tapeSymbol; other values add nothing.
                if (CalcCore.tapeSymbols(i) == 1)
                {
                    symbol = " <img width=16 src=\"file:///android_asset/warning.png\">";
                }
                else if (CalcCore.tapeSymbols(i) == 2)
                {
                    symbol = String.format(" <span class=\"tapeSymbol\">%s</span>", LanguageStrings.LANGUAGE_STRINGS.getMessage("STORED"));
                }

                // A new headed table starts at the first entry and whenever the heading text
                // differs from the previous entry's. Adjacent entries from different code groups
                // that share the same heading text therefore share one table.
                String newTapeHeading = GetTableAttribute(CalcCore.tapeAction(i), 1);
                if ((i <= 0) || (!(newTapeHeading.equals(GetTableAttribute(CalcCore.tapeAction(i - 1), 1)))))
                {
                    tapeBody.append("</table><table><th align=left colspan=2>");
                    tapeBody.append(newTapeHeading);
                    tapeBody.append("</th>");
                }

                // The class name is the raw action code, matching the .styleN rules generated
                // above.
                tapeBody.append("<tr class=style");
                tapeBody.append(CalcCore.tapeAction(i));
                tapeBody.append("><td>");
                tapeBody.append(tapeEntry);
                tapeBody.append("</td><td align=right>");
                tapeBody.append(model.numberWithUnitString(0));
                tapeBody.append(symbol);
                tapeBody.append("</td></tr>");
            }
            else
            {
                break;
            }
        }

        tapeHtml.append(tapeBody).append("</table>");

        SettingsActivity.restoreContext(getContext());
        return tapeHtml.toString();
    }

    public boolean isCopying() { return copying; }
    public void setIsCopying(boolean copying) { this.copying = copying; }
}
