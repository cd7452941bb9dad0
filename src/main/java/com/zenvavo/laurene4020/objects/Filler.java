package com.zenvavo.laurene4020.objects;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.zenvavo.laurene4020.AttrIds;
import com.zenvavo.laurene4020.io.Utils;

/**
 * A spacer View that scales to fill an empty screen area.
 * Useful for creating consistent sized gaps in layout arrangements.
 */
public class Filler extends View
{
    /** Horizontal size, in design units. */
    private int widthUnits = -1;
    
    /** Vertical size, in design units.  */
    private int heightUnits = -1;
    
	public Filler(Context context)
	{
		this(context, null);
	}

	public Filler(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public Filler(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// Attribute 1 is width and 0 is height, in design units. A value of -1 or 0 keeps the size
		// the parent offered.
		TypedArray a = getContext().obtainStyledAttributes(attrs, AttrIds.attrIds);
		widthUnits = a.getInt(1, -1);
		heightUnits = a.getInt(0, -1);
		a.recycle();
	}

	/**
	 * Needs a LaureneLayout ancestor. Its onMeasure sets the scales before measuring children, so
	 * they are current here.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Get current layout dimensions
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		// Get layout measures & scale factor from Laurene root container.
		LaureneLayout layout = (LaureneLayout)Utils.findLaureneAncestor(this);

		// Calculate width and height
		if (widthUnits > 0) width = (int)(widthUnits * layout.widthScale);
		if (heightUnits > 0) height = (int)(heightUnits * layout.heightScale);

		setMeasuredDimension(width, height);
	}
}
