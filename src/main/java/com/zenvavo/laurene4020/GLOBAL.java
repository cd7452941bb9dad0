/*
 * Application-wide state: static flags and constant tables, typefaces loaded from assets, and a
 * stack of calculation contexts. The stack is last-in-first-out: push saves the current top before
 * adding a fresh context, pop destroys the top and exposes the one beneath, and bottom returns the
 * oldest context still held. Font getters return null until loadFonts has run.
 */
package com.zenvavo.laurene4020;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import com.zenvavo.laurene4020.calccore.CalcContext;

import java.util.Vector;

public class GLOBAL extends Application
{
    public static boolean enabled = false;


    /**
     * Thirteen entries with null in slot zero, so a lookup by index can yield null there.
     */
    public static final String[] identifiers = new String[] {
            null, "000000000000000", "359112030141410", "352668045225818",
            "359444022455593", "357988026188081", "A10000136FB303",
            "A0000023E98D4E", "A0000015D137FF", "A0000022555E91",
            "A00000245C0C97", "A0000015D3ABED", "310005169675334"
    };
    // Placeholder salt bytes
    public static final byte[] dataBytes = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Color.rgb sets alpha to 255, giving an opaque packed int.
     */
    public static final int accentColor = Color.rgb(179, 54, 23);

    private Typeface regularFont;
    private Typeface altBoldItalicFont;
    private Typeface boldItalicFont;
    private Typeface boldFont;

    /**
     * Raw Vector of CalcContext whose last element is the active context; the casts happen in top
     * and bottom.
     */
    private Vector stack = new Vector();

    /**
     * lastElement throws NoSuchElementException on an empty Vector, so push and pop check the size
     * before calling this.
     */
    private CalcContext top()
    {
        return ((CalcContext) stack.lastElement());
    }

    public final Typeface getRegularFont() { return regularFont; }

    /**
     * Bold-italic and alternate bold-italic are both loaded from the same asset file.
     */
    public final void loadFonts(Context context)
    {
        regularFont = Typeface.createFromAsset(context.getAssets(), "fonts/Arial.ttf");
        boldItalicFont = Typeface.createFromAsset(context.getAssets(), "fonts/ArialBoldItalic.ttf");
        boldFont = Typeface.createFromAsset(context.getAssets(), "fonts/ArialBold.ttf");
        altBoldItalicFont = Typeface.createFromAsset(context.getAssets(), "fonts/ArialBoldItalic.ttf");
    }

    public final Typeface getAltBoldItalicFont() { return altBoldItalicFont; }

    public final Typeface getBoldItalicFont() { return boldItalicFont; }

    public final Typeface getBoldFont() { return boldFont; }


    /**
     * On the first push there is no previous top, so save is skipped.
     */
    public final CalcContext push() {
        if (stack.size() > 0) {
            top().save();
        }
        stack.add(new CalcContext());
        return top();
    }

    // Returns the new top context, or null when the stack is empty
    public final CalcContext pop() {
        if (stack.size() > 0) {
            // destroy runs before removal, while the context is still reachable through top.
            top().destroy();
            stack.remove(stack.size() - 1);
        }
        return ((stack.size() > 0) ? top() : null);
    }

    /**
     * firstElement throws NoSuchElementException when the stack is empty, unlike pop, which
     * returns null.
     */
    public final CalcContext bottom() {
        return ((CalcContext) stack.firstElement());
    }
}
