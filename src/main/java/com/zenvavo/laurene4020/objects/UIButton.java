/*
 * A centered white text button whose text, color index, style and size come from layout
 * attributes. The constructor reads them once, and each onMeasure pass recomputes text size and
 * dimensions from the root LaureneLayout's scales. Style "bold" picks the bold font; any other or
 * missing style picks bold italic.
 */
package com.zenvavo.laurene4020.objects;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.zenvavo.laurene4020.AttrIds;
import com.zenvavo.laurene4020.GLOBAL;
import com.zenvavo.laurene4020.io.Utils;

public class UIButton extends TextView
{  
    /** Calculated text size, in dp. */
    private float textSize = 12;

    /** Text */
    private String text = "";
    
    /** Text size, in design units. */
    private int textSizeUnits = 12;
	/**
	 * -1 when the attribute is absent, 0 when no attributes were given.
	 */
	private int colorIndex;
	@SuppressWarnings("unused")
    private int styleIndex;
    private int widthUnits;
    private int heightUnits;

	public UIButton(Context context)
	{
		this(context, null);
	}

	public UIButton(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public UIButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		String style = null;
		// Without attributes, text stays empty, the text size stays 12 units, and width and height
		// units stay 0, so onMeasure keeps the measure spec's sizes.
		if (attrs!=null)
		{			
			// Attributes: 10 text, 8 color index (also read into styleIndex), 1 and 0 width and
			// height, 5 style, 6 text size.
			TypedArray attributes = getContext().obtainStyledAttributes(attrs, AttrIds.attrIds);
			text = attributes.getString(10);
			colorIndex=attributes.getInt(8, -1);
			styleIndex=attributes.getInt(8, -1);
			widthUnits = attributes.getInt(1, -1);
			heightUnits = attributes.getInt(0, -1);
			style = attributes.getString(5);
			textSizeUnits = attributes.getInt(6, 12);
			attributes.recycle();
			
			// getString gives null for a missing attribute, and setText below needs a string.
			if (text==null) text = "";
		}
			
		setWillNotDraw(false);
		setText(text);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setFocusable(true);
		if (style!=null && style.equals("bold"))
            this.setTypeface(((GLOBAL)context.getApplicationContext()).getBoldFont());
		else
            this.setTypeface( ((GLOBAL)context.getApplicationContext()).getBoldItalicFont());
	}
	
	//
	// Property Getters & Setters
	//
	
	public final int getColorIndex() { return colorIndex; }
	public final void setColorIndex(int val) { colorIndex = val; }
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Get current layout dimensions
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);	
		
		float density = this.getResources().getDisplayMetrics().density;
		
		// Get layout measures & scale factor from Laurene root container.
		LaureneLayout layout = (LaureneLayout)Utils.findLaureneAncestor(this);
		// Converted to dp: 12 units with heightScale 1.5 at density 3 gives 6 dp, drawn as 18 px.
		textSize = (float)textSizeUnits * layout.heightScale / density;

		// Calculate width and height
		if (widthUnits > 0) width = (int)(widthUnits * layout.widthScale);
		if (heightUnits > 0) height = (int)(heightUnits * layout.heightScale);
		// Set display font 
		setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		setMeasuredDimension(width, height);
	}
}
