/*
 * A TextView that draws a key's second-function label in the bold italic font and the accent
 * colour. It sizes itself from the root LaureneLayout's ratio_x, so labels scale with the keypad.
 * It holds the key it labels, and getReference exposes that key for placement.
 */
package com.zenvavo.laurene.ui.view;

import android.content.Context;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.zenvavo.laurene.LaureneApplication;
import com.zenvavo.laurene.util.Helper;
import com.zenvavo.laurene4020.GLOBAL;

/**
 * A key's second-function label, which LaureneLayout centres just above its reference key.
 * setReference must be called before layout.
 */
public class LabelButton extends TextView {
    private View reference;

    public LabelButton(Context context) {
        super(context);
        setTypeface(((LaureneApplication) context.getApplicationContext()).getBIFont());
        setTextColor(GLOBAL.accentColor);
    }

    public View getReference() {
        return reference;
    }

    public void setReference(View reference) {
        this.reference = reference;
    }

    /**
     * Sized like the older version's label: 8 design units of text and 11 of height, scaled by
     * the root layout's horizontal ratio.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Climbs to the root view, which must be a LaureneLayout, so the label has to be attached
        // under it before it is measured.
        LaureneLayout layout = (LaureneLayout) Helper.findRootView(this);
        float density = getResources().getDisplayMetrics().density;
        // Dividing by density turns the ratio-scaled pixel size into dp, because setTextSize is
        // given COMPLEX_UNIT_DIP. Example: ratio_x 3 and density 2 give 8*3/2 = 12 dp, which is 24
        // px.
        float fontSize = 8.0f * layout.ratio_x / density;
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        // A separate TextPaint with the same typeface and pixel size measures the text, because
        // the measured size is set directly instead of through TextView's own measuring.
        TextPaint paint = new TextPaint();
        paint.setTypeface(getTypeface());
        paint.setAntiAlias(true);
        paint.setTextSize(fontSize * density);
        String text = getText().toString();
        // Width is the floored text width plus floor(2 * density) px, for example 4 px at density
        // 2; the height ignores the text, and with ratio_x 3 it is floor(33) = 33 px.
        int width = (int) Math.floor(density * 2.0f) + (int) paint.measureText(text, 0, text.length());
        setMeasuredDimension(width, (int) Math.floor(11.0f * layout.ratio_x));
    }
}
