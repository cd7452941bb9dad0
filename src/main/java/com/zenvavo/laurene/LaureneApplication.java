/*
 * Extends GLOBAL so that a single Application object serves both GLOBAL's fonts and a stack of
 * CalcCore.Context objects. onCreate loads the fonts and asks InAppPurchaseManager for receipt
 * validation. Callers push and pop contexts, and the bottom entry is the main context. The stack
 * is a plain ArrayList and holds no lock.
 */
package com.zenvavo.laurene;

import android.graphics.Typeface;

import androidx.lifecycle.LiveData;

import com.zenvavo.inapppurchasemanager.InAppPurchaseManager;
import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene4020.GLOBAL;

import java.util.ArrayList;
import java.util.List;

/**
 * The one Application of both versions: the older GLOBAL with the fonts and the stack of engine
 * contexts under the names the current version uses.
 */
public class LaureneApplication extends GLOBAL {
    /**
     * Stack of engine contexts, with the bottom at index 0 and the top at the end; it is empty
     * until the first pushContext.
     */
    private final List<CalcCore.Context> contexts = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        loadFonts(this);
        // Validation is requested once at start-up; its progress is read later through
        // getIsReceiptValidationComplete.
        InAppPurchaseManager.getInstance(this).requestReceiptValidation();
    }

    public Typeface getFont() {
        return getRegularFont();
    }

    public Typeface getBFont() {
        return getBoldFont();
    }

    public Typeface getBIFont() {
        return getBoldItalicFont();
    }

    /** The font of symbol keys: upright, unlike the keys' bold italic. */
    public Typeface getSFont() {
        return getRegularFont();
    }

    /**
     * Saves the current top before adding a fresh context, then returns the new one.
     */
    public CalcCore.Context pushContext() {
        // The old top is saved before it stops being the top; on an empty stack there is nothing
        // to save.
        if (!contexts.isEmpty()) {
            contexts.get(contexts.size() - 1).save();
        }
        contexts.add(new CalcCore.Context());
        return contexts.get(contexts.size() - 1);
    }

    /**
     * Destroys the top context; returns the new top, or null when the stack is empty.
     */
    public CalcCore.Context popCCContext() {
        if (!contexts.isEmpty()) {
            // remove hands back the popped context, which is destroyed at once; popping an empty
            // stack changes nothing and yields null.
            contexts.remove(contexts.size() - 1).destroy();
        }
        return contexts.isEmpty() ? null : contexts.get(contexts.size() - 1);
    }

    /** The calculator's own context, at the bottom of the stack. */
    public CalcCore.Context getMainCCContext() {
        // Throws IndexOutOfBoundsException if called before the first pushContext.
        return contexts.get(0);
    }

    public LiveData<Boolean> getIsReceiptValidationComplete() {
        return InAppPurchaseManager.getInstance(this).getIsReceiptValidationComplete();
    }
}
