/*
 * A text label drawn in the app's alternate bold italic font and accent color, sized from the root
 * LaureneLayout's width scale. LaureneLayout.onLayout reads target to center this label just above
 * that view.
 */
package com.zenvavo.laurene4020.objects;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.zenvavo.laurene4020.GLOBAL;
import com.zenvavo.laurene4020.io.Utils;

public class LabelButton extends TextView
{
    /** Reference to application root */
    LaureneLayout layout = null;
    
    /** Provides access to button to target */
    View target = null;
    
	public LabelButton(Context context)
	{
		this(context, null);
	}

	public LabelButton(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public LabelButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);	
		final GLOBAL g = (GLOBAL)context.getApplicationContext();
		setTypeface( g.getAltBoldItalicFont() );
		setTextColor(GLOBAL.accentColor);
	}
	
	public final View getTarget() { return target; }
	public final void setTarget(View v) { target = v; }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The root is looked up on the first measure only and reused afterwards.
		if (layout==null) layout = (LaureneLayout)Utils.findLaureneAncestor(this);
		float density = getResources().getDisplayMetrics().density;
		// Eight design units scaled by width, divided by density because setTextSize here takes
		// dp. For example, widthScale 2 and density 2 give 8 dp, and the paint gets 16 px.
		float fontSize = 8.0f * layout.widthScale / density;
		setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		TextPaint paint = new TextPaint();
		paint.setTypeface(getTypeface());
		paint.setAntiAlias(true);
		paint.setTextSize(fontSize * density);
		String text = getText().toString();
		int textWidth = (int)paint.measureText(text, 0, text.length());
		// The measured text plus a margin of about two dp, e.g. 3 px at density 1.5.
		int width = (int)Math.floor(density * 2.0f) + textWidth;
		// Height also follows widthScale, so the label keeps its shape when height scales
		// differently.
		int height = (int)Math.floor(11.0f * layout.widthScale);
		setMeasuredDimension(width, height);
	}

	
}
