package com.zenvavo.laurene4020.objects;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenvavo.laurene4020.AttrIds;

/**
 * Application root container, provides scaling version of RelativeLayout.
 */
public class LaureneLayout extends RelativeLayout
{
	/** Height to which the content was designed. */
	private int designHeight;
	/** Width to which the content was designed. */
	private int designWidth;
	
	/** Horizontal scale, current width vs. design width. */
	public float widthScale;
	/** Vertical scale, current height vs. design height. */
	public float heightScale;

	/**
	 * Attribute 0 is design height and 1 is design width. -1 means the first measured size is
	 * used.
	 */
	public LaureneLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = getContext().obtainStyledAttributes(attrs, AttrIds.attrIds);
		designHeight = a.getInt(0, -1);
		designWidth = a.getInt(1, -1);
		a.recycle();
	}

	/**
	 * Layout version of custom RelativeLayout view.
	 * Some Views (LabelButton) are placed above other elements.  In this case we
	 * post-process the view to center it just above its target view.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
        // Runs after the RelativeLayout placement, so LabelButton positions set here override it.
        super.onLayout(changed, l, t, r, b);
        View child = null;
        int childCount = getChildCount();
        
        // Rearrange the component arrangement as needed
        for (int i = 0; i < childCount; i++)
        {
            child = getChildAt(i);
            if (child instanceof LabelButton)
            {
                LabelButton targeted = (LabelButton)child;
                View target = targeted.getTarget();
                int targetTop = 0, targetLeft = 0;
                // Sums offsets up to this layout. The target must be non-null and a descendant of
                // this layout.
                View parent = target;
                do 
                {
                    targetLeft += parent.getLeft();
                    targetTop += parent.getTop();
                    parent = (View)parent.getParent();
                } while (parent != this);
                // Centers horizontally: target width 100 and label width 40 add 30. The compound
                // assignment truncates the float to int.
                targetLeft += (float)(target.getRight() - target.getLeft() - child.getWidth()) / 2;               
                // The label's bottom meets the target's top, then moves down by ceil(density + 1)
                // − 1 px. Density 2 gives 2 px and density 1.5 also gives 2 px.
                targetTop -= child.getHeight();
                targetTop += (int)Math.ceil(getResources().getDisplayMetrics().density + 1) - 1;
                
                child.layout(
                        targetLeft, targetTop, 
                        targetLeft + child.getWidth(), targetTop + child.getHeight());                
            }
        }		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Get current layout dimensions
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		// If design dimensions not set, set them to current dimensions (wysiwyg)
		if (designHeight < 0) designHeight = height;
		if (designWidth < 0) designWidth = width;

		// Calculate scale ratios based on current vs. design size
		widthScale = (float)width / designWidth;
		heightScale = (float)height / designHeight;
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
