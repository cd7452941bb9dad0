/*
 * Relative layout that compares its measured size with a reference size and places each
 * LabelButton child just above the view it references. onMeasure sets the public ratio_x and
 * ratio_y, and onLayout moves the label buttons after the normal layout pass.
 */
package com.zenvavo.laurene.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenvavo.laurene.R;

public class LaureneLayout extends RelativeLayout
{
    private int refWidth;
    private int refHeight;
    public float ratio_x;
    public float ratio_y;

    private void readAttributes(Context context, AttributeSet attrs)
    {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.View);
        // Both default to -1 when the attribute is absent, which tells onMeasure to adopt the
        // first measured size.
        refHeight = typedArray.getInt(5, -1);
        refWidth = typedArray.getInt(15, -1);
        typedArray.recycle();
    }

    public LaureneLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        int cc = getChildCount();
        for (int i = 0; i < cc; i++)
        {
            View child = getChildAt(i);
            if (child instanceof LabelButton)
            {
                View ref = ((LabelButton) child).getReference();

                // Position of the reference view relative to this layout
                int l = 0, t = 0;
                // Sums offsets up the parent chain until this layout is reached, so the reference
                // must be a descendant of it.
                View v = ref;
                do
                {
                    l += v.getLeft();
                    t += v.getTop();
                    v = (View) v.getParent();
                } while (v != this);

                // Centres the label horizontally: a 100 px reference and a 60 px label add 20.
                // Adding into an int already truncates the fraction.
                l += (ref.getRight() - ref.getLeft() - child.getWidth()) / 2.0f;
                l = (int) l;
                // Lifts the label so its bottom meets the reference's top, then moves it down by
                // ceil(density + 1) - 1 px, which is 2 px at density 2.0.
                t -= child.getHeight();
                t += (int) Math.ceil(getResources().getDisplayMetrics().density + 1);
                t--;

                child.layout(l, t, l + child.getWidth(), t + child.getHeight());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        if (refHeight < 0)
            refHeight = height;
        if (refWidth < 0)
            refWidth = width;
        // With a reference width of 360 and a measured width of 720, ratio_x is 2.0.
        ratio_x = ((float) width) / ((float) refWidth);
        ratio_y = ((float) height) / ((float) refHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
