package com.zenvavo.laurene4020.objects;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvavo.laurene4020.AttrIds;
import com.zenvavo.laurene4020.GLOBAL;
import com.zenvavo.laurene4020.R;
import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene4020.io.Utils;

/**
 * Draws the main line, fraction, inch text and annunciator rows on the canvas. STORED, warning and
 * MEM are child views shown for annunciators 0, 1 and 2.
 */
public class ScreenView extends RelativeLayout
{
    /** Reference to application root */
    LaureneLayout layout = null;
   
    final int fractionMode = 1;
    final boolean showUnits = true;
    final boolean showMemory = false;
    final boolean allowScroll = true;
    final boolean allowTouch = true;
    final boolean debugMode = false;
    
    //
    // Layout parameters (device-relative sizes)
    //
    
    /** The largest size that text on the screen can be. */
    int mainTextSize;
    /** The size of Inch text on the screen. */
    int inchTextSize;
    /** The size of fraction (fraction portion) text on the screen. */
    int fractionTextSize;
    /** The size of annunciator text on the screen. */
    int annunciatorTextSize;
    /** The size of labels "STORED" & "MEM" text on the screen. */
    int labelTextSize;
    
    // Screen Layout parameters
    /** left margin, in pixels. */
    int leftMargin;		
    /** Extra space between top of screen and main text, in pixels. */
    int mainTopOffset;	

    int padA;
    /** Baseline of inch text. */
    int inchBaseline;
    
    int padB;
    /** Baseline of annunciator text. */
    int annunciatorBaseline;
    
    int padC;
    /** Baseline of numerator text. */
    int numeratorBaseline;

    int padD;
    /** Baseline of denominator text. */
    int denominatorBaseline;
    
    // Other Layout parameters
    /** The area reserved for big text, in pixels. */
    int maxTextWidth;
    /** The right-most edge of the inch text and annunciators, in pixels. */
    int rightEdge;
    /** The X coordinate of the Fraction text area, in pixels. */
    int fractionX;
    
    int storedX;
    int storedY;
    int memX;
    int memY;
    int warnX;
    int warnY;
    
    TextView storedLabel = null;
    TextView memLabel = null;
    ImageView warningIcon = null;
    
    private Paint paint = new Paint();
    Typeface typeface = ((GLOBAL)getContext().getApplicationContext()).getRegularFont();
        
    /** Height of this view, in design units. */
    private int heightUnits;
    /** Width of this view, in design units. */
    private int widthUnits;
    
    private boolean layoutDone = false;
    private GestureDetector gestureDetector = null;
    private CalcCore core = new CalcCore();


	public ScreenView(Context context)
	{
		this(context, null);
	}

	public ScreenView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ScreenView(Context context, AttributeSet attrs, int defStyle)
	{		
		super(context, attrs, defStyle);
		TypedArray a = getContext().obtainStyledAttributes(attrs, AttrIds.attrIds);
		widthUnits = a.getInt(1, -1);
		heightUnits = a.getInt(0, -1);
		a.recycle();
		
		// RelativeLayout skips onDraw unless this is cleared.
		setWillNotDraw(false);
		
		// 
		// Initialize STORED and MEM labels
		//
		
		storedLabel = new TextView(context);
		String s = core.translate("STORED");
		storedLabel.setTypeface(typeface);
		storedLabel.setText(s);
        storedLabel.setBackgroundColor(Color.BLACK);
		storedLabel.setTextColor(Color.WHITE);		
		addView(storedLabel);
		
		memLabel = new TextView(context);
		s = core.translate("MEM");
		memLabel.setTypeface(typeface);
		memLabel.setText(s);
        memLabel.setBackgroundColor(Color.BLACK);
        memLabel.setTextColor(Color.WHITE);     
		addView(memLabel);
		
		warningIcon = new ImageView(context);
		warningIcon.setImageResource(R.drawable.warning);
		warningIcon.setAdjustViewBounds(true);
		addView(warningIcon);
	}
	
	//////////////////////////////
	// PRIVATE HELPER FUNCTIONS //
	//////////////////////////////

	private int scaleWidth(int n) { return (int)(n * layout.widthScale); }
	private int scaleHeight(int n) { return (int)(n * layout.heightScale); }
	/**
	 * An annunciator counts as active when its untranslated text is non-empty.
	 */
	private static boolean hasAnnunciator(int id)
	{
		return CalcCore.GetAnnunciator(id).length() > 0;
	}
	
	//////////////////////////
	// PUBLIC FUNCTIONALITY //
    //////////////////////////
	
	/** Allows actions to be performed on screen interaction. */
	public final void setActionListener(ScreenActions actions)
	{
	    gestureDetector = new GestureDetector(getContext(), new ScreenGestureListener(this, actions));
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		String text, left, right, mid;
		int size, tw, tx, posX, annX;
		
	    super.onDraw(canvas);
	    
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true); 
		paint.setTypeface(typeface);
		
		//
		// Render main text and fraction.
		//
		
		text = CalcCore.GetScreen(0);
		// When units carry a number, only the leading non-digit run is translated. The rest is
		// kept literally through a '#' placeholder, e.g. "ABC12" becomes translate("ABC#") with
		// '#' replaced by "12".
		if (!CalcCore.UAnnuncHasNum())
		    text = core.translate(text);
		else
		{
		    // posX is the length of the leading non-digit run.
		    posX = text.length() - text.replaceAll("^[^\\d]*", "").length(); 
		    if (posX > 0)
		    {
		        mid = text.substring(posX);
		        left = text.substring(0, posX);
		        left += "#";
		        left = core.translate(left);
		        // Every '#' in the translated text is replaced. mid is a regex replacement, so '$'
		        // or '\' in it would be interpreted.
		        text = left.replaceAll("#", mid);
		    }
		    else
		        text = core.translate(text);
		}
		
		String mainDisplay = core.translate(CalcCore.GetMainDisplay());
        String inchDisplay = core.translate(CalcCore.GetInchDisplay());
        String numerator = core.translate(CalcCore.GetNumerator());
        String denominator = core.translate(CalcCore.GetDenominator());
		
       	size = mainTextSize;
       	// While STORED shows, the text, drawn from leftMargin + 2, must end 10 design units before
       	// the label.
       	tx = hasAnnunciator(0) ? storedX - scaleWidth(10) - (leftMargin + 2) : maxTextWidth;
       
        paint.setTextSize(size);
        tw = (int)paint.measureText(text, 0, text.length());
        
        // Shrinks one pixel at a time until the text fits.
        while (tw > tx) { paint.setTextSize(--size); tw = (int)paint.measureText(text, 0, text.length()); }
        // y is the baseline, top offset plus size, so a shrunk font also moves up.
        canvas.drawText(text, leftMargin + 2, mainTopOffset + size + 2, paint);
		
        if (numerator.length() > 0) 
        {
            paint.setTextSize(fractionTextSize);
            int nWidth = (int)paint.measureText(numerator, 0, numerator.length());
            // The fraction column is two underscores wide. Numerator, denominator and bar are
            // centered within it.
            int fWidth = (int)paint.measureText("__", 0, 2);
            if (denominator.length() > 0)
            {
                text = denominator.replaceAll("/", "");
                tw = (int)paint.measureText(text, 0, text.length());
                canvas.drawText(text, fractionX + (fWidth - tw) / 2, denominatorBaseline, paint);
                text = numerator.length() > text.length() ? numerator : text; // choose larger to use for underscores
                // One underscore when the longer of numerator and denominator has a single
                // character.
                text = text.length() == 1 ? "_" : "__"; // Use one underscore for single digit.
                tw = (int)paint.measureText(text, 0, text.length());
                // This baseline equals numeratorBaseline, so the bar shares the numerator's
                // baseline.
                canvas.drawText(text, fractionX + (fWidth - tw) / 2, denominatorBaseline - fractionTextSize - scaleHeight(2), paint);
            }
            canvas.drawText(numerator, fractionX + (fWidth - nWidth) / 2, numeratorBaseline, paint);
        }
        
		//
		// Render inches text.
		//
		
        paint.setTextSize(inchTextSize);
        // " - " joins the values only when both are present. The result is right-aligned to
        // rightEdge.
        if (inchDisplay.length() > 0 && mainDisplay.length() > 0)
            inchDisplay = " - " + inchDisplay;
        text = mainDisplay + inchDisplay;
        tw = (int)paint.measureText(text, 0, text.length());
        canvas.drawText(text, rightEdge - tw, inchBaseline, paint);
        // posX is the left edge of the inch part, including any " - ", and is used when
        // annunciator 10 is active.
        tw = (int)paint.measureText(inchDisplay, 0, inchDisplay.length());
        posX = rightEdge - tw;	    
	    
		// 
		// Render annunciator text.
        // Annunciators 11-17 are right aligned.  
        // Annunciators 3-10 are drawn to their left, or left of the inch text
        // when annunciator 10 is active.
		//
	
		paint.setTextSize(annunciatorTextSize);
	
		text = "";
		// Prepending from 17 down leaves ascending order. The trailing space is measured, so the
		// row ends one space short of rightEdge.
		for (int i = 17; i > 10; i--) 
		{
		    left = core.translate(CalcCore.GetAnnunciator(i));
		    if (hasAnnunciator(i)) text = left + " " + text;
		}
		
		tw = (int)paint.measureText(text, 0, text.length());
		annX = rightEdge - tw;
		canvas.drawText(text, annX, annunciatorBaseline, paint);
	
		storedLabel.setVisibility(hasAnnunciator(0) ? VISIBLE : INVISIBLE);
		warningIcon.setVisibility(hasAnnunciator(1) ? VISIBLE : INVISIBLE);
		memLabel.setVisibility(hasAnnunciator(2) ? VISIBLE : INVISIBLE);
		
		text = "";
		for (int i = 3; i <= 10; i++) 
		{
		    left = core.translate(CalcCore.GetAnnunciator(i));
		    if (hasAnnunciator(i)) 
		        text += " " + left;
		}
		
		if (text.length() > 0) 
		{
		    tw = (int)paint.measureText(text, 0, text.length());
		    // With 10 active, the row ends at the inch text's left edge. Otherwise it ends one
		    // space left of the right-hand group.
		    if (hasAnnunciator(10))
		        canvas.drawText(text, posX - tw, annunciatorBaseline, paint);
		    else
		    {
		        tw += (int)paint.measureText(" ", 0, 1);
		        canvas.drawText(text, annX - tw, annunciatorBaseline, paint);
		    }
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
	    super.onLayout(changed, l, t, r, b);
	    // Done once, after the first layout, when the MEM label has a height to copy.
	    if (!layoutDone)
	    {
	        layoutDone = true;
	        int h = memLabel.getHeight();
	        warningIcon.setMaxHeight(h);
	    }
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
		if (widthUnits > 0) newWidth = scaleWidth(widthUnits);
		if (heightUnits > 0) newHeight = scaleHeight(heightUnits);

        
        // Here is where we calculate all the layout parameters for the screen view.
        // Modify the resulting values to change the layout.
        maxTextWidth = scaleWidth(300);
        rightEdge = scaleWidth(258);
        fractionX = scaleWidth(270);
        
        mainTextSize = scaleHeight(20);
        inchTextSize = scaleHeight(44);
        fractionTextSize = scaleHeight(26);
        annunciatorTextSize = scaleHeight(13);
        // Divided by density because setTextSize is given dip.
        labelTextSize = (int)(scaleHeight(10) / this.getResources().getDisplayMetrics().density);
        
        leftMargin = scaleWidth(10);
        mainTopOffset = scaleHeight(2);
        
        padA = scaleWidth(7);
        inchBaseline = scaleHeight(18) + inchTextSize;
        padB = scaleWidth(10);
        annunciatorBaseline = scaleHeight(61) + annunciatorTextSize;
        padC = scaleWidth(10);
        numeratorBaseline = scaleHeight(19) + fractionTextSize;
        padD = scaleWidth(10);
        denominatorBaseline = numeratorBaseline + fractionTextSize + scaleHeight(2);

        storedX = fractionX - scaleWidth(14);
        storedY =  mainTopOffset + scaleHeight(4);
        memX = leftMargin;
        // Measured from the bottom via heightUnits: with heightUnits 100 and scale 1, memY is 80
        // and warnY is 81.
        memY = scaleHeight(heightUnits) - scaleHeight(20);
        warnX = memX + scaleWidth(15);
        warnY = scaleHeight(heightUnits) - scaleHeight(19);
        
        RelativeLayout.LayoutParams lParams;

        
       		// Label params are replaced on every measure. Margins act as top-left positions.
       		storedLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelTextSize);
            lParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lParams.setMargins(storedX, storedY, 0, 0);
            storedLabel.setLayoutParams(lParams);
        
       		memLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelTextSize);
            lParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lParams.setMargins(memX, memY, 0, 0);
            memLabel.setLayoutParams(lParams);
        
            lParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lParams.setMargins(warnX, warnY, 0, 0);
            warningIcon.setLayoutParams(lParams);
        
		super.onMeasure(
				MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.getMode(widthMeasureSpec)),
				MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.getMode(heightMeasureSpec)));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
	    // With no listener set, touches are not consumed.
	    if (gestureDetector == null) return false;
	    
	    return gestureDetector.onTouchEvent(event);
	}
}
