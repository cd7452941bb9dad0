package com.zenvavo.laurene4020.objects;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;

import com.zenvavo.laurene4020.AttrIds;
import com.zenvavo.laurene4020.io.Utils;

public class LaureneTableLayout extends TableLayout
{
	/** Reference to the LaureneLayout root, looked up on each measure. */
	LaureneLayout layout = null;
	   
	/** Height to which the content was designed. */
	private int designHeight;
	/** Width to which the content was designed. */
	private int designWidth;
	
	/** padding on left side, in design units. */
	private int paddingStart;
	/** padding on right side, in design units. */
	private int paddingEnd;
	
	/**
	 * Attributes 2 and 3 are start and end padding in design units, defaulting to 0.
	 */
	public LaureneTableLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = getContext().obtainStyledAttributes(attrs, AttrIds.attrIds);
		designWidth = a.getInt(1, -1);
		designHeight = a.getInt(0, -1);
		paddingStart = a.getInt(2, 0);
		paddingEnd = a.getInt(3, 0);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Get current layout dimensions
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		// Get layout measures & scale factor from Laurene root container.
		layout = (LaureneLayout)Utils.findLaureneAncestor(this);

		// Calculate width and height
		int newWidth = width, newHeight = height;
		if (designWidth > 0) newWidth = (int)(designWidth * layout.widthScale); 
		if (designHeight > 0) newHeight = (int)(designHeight * layout.heightScale);
		
		// Scale padding by the horizontal scale
		int padStart = (int)(paddingStart * layout.widthScale);
		int padEnd = (int)(paddingEnd * layout.widthScale);
		setPadding(padStart, getPaddingTop(), padEnd, getPaddingBottom());

		// The scaled size is passed with the parent's original mode, so under UNSPECIFIED it is
		// only a hint.
		super.onMeasure(
				MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.getMode(widthMeasureSpec)),
				MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.getMode(heightMeasureSpec)));
	}
}
