/*
 * A calculator key label. Its text, key code, fixed size, font choice and text-size units come
 * from styled attributes read in the constructor. At measure time it scales the fixed size and
 * text size through the root LaureneLayout's ratio_x/ratio_y, and its size ignores its content.
 * Callers read and change the key codes through accessors.
 */
package com.zenvavo.laurene.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.zenvavo.laurene.LaureneApplication;
import com.zenvavo.laurene.R;
import com.zenvavo.laurene.util.Helper;

public class UIButton extends TextView {

    /**
     * Base text size in design units; 12 when no attributes are supplied.
     */
    private int textSizeUnits = 12;
    private String text = "";
    private int keyCode;
    private int alternateKeyCode;
    private int fixedWidth;
    private int fixedHeight;

    public UIButton(Context context) {
        this(context, null);
    }

    public UIButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UIButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setButton(context, attrs);
    }

    public int getAlternateKeyCode() {
        return alternateKeyCode;
    }

    public void setAlternateKeyCode(int alternateKeyCode) { this.alternateKeyCode = alternateKeyCode; }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the spec sizes whatever their mode unless a positive fixed size overrides them; the
        // result does not depend on the text's size.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        LaureneLayout laureneLayout = (LaureneLayout) Helper.findRootView(this);
        // The size (attribute index 4, default 12) is divided by density because DIP scales it
        // back up.
        float textSize = textSizeUnits;
        textSize = textSize * laureneLayout.ratio_y / density;
        if (fixedWidth > 0) {
            width = (int) (fixedWidth * laureneLayout.ratio_x);
        }
        if (fixedHeight > 0) {
            height = (int) (fixedHeight * laureneLayout.ratio_y);
        }
        this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        if (text.contains(" ")) {
            // Labels containing a space, which can wrap to two lines, get a 0.9 line-spacing
            // multiplier and 1 px less extra spacing.
            setLineSpacing(-1, 0.9f);
        }
        setMeasuredDimension(width, height);
    }

    public void setButton(Context context, AttributeSet attrs) {
        String keyFont = null;
        if (attrs != null) {
            TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.View);
            text = attributes.getString(13);
            keyCode = attributes.getInt(6, -1);
            // Also read from index 6, so it equals keyCode until setAlternateKeyCode changes it.
            alternateKeyCode = attributes.getInt(6, -1);
            fixedWidth = attributes.getInt(15, -1);
            fixedHeight = attributes.getInt(5, -1);
            keyFont = attributes.getString(3);
            textSizeUnits = attributes.getInt(4, 12);
            attributes.recycle();
            // An absent label attribute yields null; replacing it with an empty string keeps the
            // contains check in onMeasure working.
            if (text == null) {
                text = "";
            }
        }
        this.setWillNotDraw(false);
        this.setText(text);
        this.setGravity(Gravity.CENTER);
        this.setTextColor(Color.WHITE);
        this.setFocusable(true);
        // "bold" picks getBFont, "symbol" picks getSFont, and any other value or no value picks
        // getBIFont.
        Typeface font = keyFont != null && keyFont.equals("bold") ? ((LaureneApplication) context.getApplicationContext()).getBFont() :
                keyFont != null && keyFont.equals("symbol") ? ((LaureneApplication)
                        context.getApplicationContext()).getSFont() :
                        ((LaureneApplication) context.getApplicationContext()).getBIFont();
        this.setTypeface(font);
    }

    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    public int getKeyCode() {
        return keyCode;
    }
}
