/*
 * Renders a calculator display. The upper line, the main value with its inch part, a
 * numerator/denominator pair and two groups of lower annunciators are painted on the canvas from
 * static CalcCore getters. Stored and memory labels, a warning icon, and menu and tape buttons are
 * child views whose visibility follows annunciators or flags. onMeasure turns base design units
 * into pixels through the root LaureneLayout's ratio_x/ratio_y and stores sizes and positions in
 * fields that onDraw reads, so a measure pass must come first. Touches reach a GestureDetector
 * only after setTouchEvent.
 */
package com.zenvavo.laurene.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvavo.laurene.LaureneApplication;
import com.zenvavo.laurene.R;
import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene.ui.activity.BaseMainActivity;
import com.zenvavo.laurene.ui.activity.MainActivity;
import com.zenvavo.laurene.ui.activity.TapeActivity;
import com.zenvavo.laurene.util.Helper;
import com.zenvavo.laurene.util.LanguageStrings;

public class ScreenView extends BaseScreenView {

    /**
     * Pixel sizes computed in onMeasure and read by onDraw; they stay 0 until the first measure
     * pass.
     */
    int FONT0_HEIGHT, FONT1_HEIGHT, FONT2_HEIGHT, FONT3_HEIGHT, FONT_M_HEIGHT, FONT_STORED_HEIGHT, SCREEN_WIDTH,
            SCREEN_WIDTH2, SCREEN_MAX;
    /**
     * Pixel positions from onMeasure; the Y values used with drawText are text baselines, not top
     * edges.
     */
    int POS_UPPER_X, POS_UPPER_Y, POS_MAIN_X, POS_MAIN_Y, POS_LOWER_X, POS_LOWER_Y, POS_EXPONENT_X, POS_EXPONENT_Y,
            POS_DENOM_X, POS_DENOM_Y, POS_STORED_X, POS_STORED_Y, POS_MEM_X, POS_MEM_Y, POS_INFO_X, POS_INFO_Y,
            POS_WARNING_X, POS_WARNING_Y;
    final int WITHSHADOW = 1;
    final boolean TRUE = true;
    final boolean FALSE = false;
    final boolean portrait = TRUE;
    final boolean UIUserInterfaceIdiomPhone = TRUE;
    final boolean EXPONENTWMAIN = FALSE;

    final Typeface font;
    private final Paint paint = new Paint();
    private final CalcCore calcCore = new CalcCore();
    LaureneLayout rootLayout = null;
    /**
     * Set only by setShowInfoIcon; while false, onLayout hides the menu and tape buttons and
     * onDraw keeps the tape button hidden.
     */
    private boolean infoIconVisible = false;
    private TextView storedView = null;
    private TextView memView = null;
    private ImageView warningIcon = null;
    private ImageView menuButton = null;
    private ImageView tapeButton = null;
    /**
     * Makes onLayout copy the memory label height to the warning icon only on the first layout.
     */
    private boolean sizeInitialized = false;
    /**
     * Stays null until setTouchEvent, and onTouchEvent returns false while it is null.
     */
    private GestureDetector gestureDetector = null;
    /**
     * Design units from styled attribute index 15 (width) and 5 (height), or -1 when absent;
     * onMeasure scales positive values by the root layout ratios.
     */
    private final int fixedWidth;
    private final int fixedHeight;

    public ScreenView(Context context) {
        this(context, null);
    }

    public ScreenView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The cast requires the application object to be a LaureneApplication.
        font = ((LaureneApplication) getContext().getApplicationContext()).getFont();
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.View);
        this.fixedWidth = a.getInt(15, -1);
        this.fixedHeight = a.getInt(5, -1);
        a.recycle();
        initViews(context);
    }

    private void initViews(Context context) {
        // A ViewGroup skips onDraw by default, so without this the display text would never be
        // painted.
        setWillNotDraw(false);

        storedView = new TextView(context);
        String storedStr = LanguageStrings.LANGUAGE_STRINGS.getMessage("STORED");
        storedView.setTypeface(font);
        storedView.setText(storedStr);
        storedView.setBackgroundColor(Color.BLACK);
        storedView.setTextColor(Color.WHITE);
        addView(storedView);

        memView = new TextView(context);
        String memStr = LanguageStrings.LANGUAGE_STRINGS.getMessage("MEM");
        memView.setTypeface(font);
        memView.setText(memStr);
        memView.setBackgroundColor(Color.BLACK);
        memView.setTextColor(Color.WHITE);
        addView(memView);

        warningIcon = new ImageView(context);
        warningIcon.setImageResource(R.drawable.warning);
        warningIcon.setAdjustViewBounds(true);
        addView(warningIcon);

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Width in dp decides the tablet case: for example, 1440 px at density 2 gives 720 dp,
        // which counts as a tablet.
        boolean isTablet = (metrics.widthPixels / metrics.density) >= 720;

        menuButton = new ImageView(context);
        // Padding is given in dp and converted to pixels; the top padding is 10 dp on tablets and
        // 6 dp otherwise.
        menuButton.setPadding((int) (2 * metrics.density), (int) ((isTablet ? 10 : 6) * metrics.density),
                (int) (4 * metrics.density), (int) (6 * metrics.density));
        menuButton.setScaleType(ImageView.ScaleType.CENTER);

        tapeButton = new ImageView(context);
        tapeButton.setPadding((int) (4 * metrics.density), (int) ((isTablet ? 10 : 6) * metrics.density),
                (int) (0 * metrics.density), (int) (6 * metrics.density));
        tapeButton.setScaleType(ImageView.ScaleType.CENTER);

        if (isTablet) {
            menuButton.setImageResource(R.drawable.menutablet);
            tapeButton.setImageResource(R.drawable.tapetablet);
        } else {
            menuButton.setImageResource(R.drawable.menu);
            tapeButton.setImageResource(R.drawable.tape);
        }
        menuButton.setAdjustViewBounds(false);
        // The lambda captures the constructor's context, which the click handlers test or cast as
        // an activity.
        menuButton.setOnClickListener(v -> onMenuClick(context, v));
        addView(menuButton);

        tapeButton.setAdjustViewBounds(false);

        tapeButton.setOnClickListener(v -> onTapeClick(context, v));
        addView(tapeButton);
    }

    /**
     * Translates the first screen string. When the annunciator holds a number, it splits the text
     * into a leading non-digit prefix and the rest. It then looks up the prefix plus "#" as a
     * template and substitutes the number for the "#". For "SET 12", numStart is 4, the template
     * key is "SET #", and "12" replaces "#" in the translated template.
     */
    private String buildDisplayText() {
        String displayStr = LanguageStrings.LANGUAGE_STRINGS.getMessage(CalcCore.GetScreen(0));
        if (!CalcCore.UAnnuncHasNum()) {
            return LanguageStrings.LANGUAGE_STRINGS.getMessage(displayStr);
        }
        int iLen = displayStr.length();
        // Removes the leading run of non-digits. If the text has no digits at all, everything is
        // removed, numStart equals the full length, and the number part becomes empty.
        String strNoDigit = displayStr.replaceAll("^[^\\d]*", "");
        int dLen = strNoDigit.length();
        int numStart = iLen - dLen;

        String displayText;
        // numStart is 0 when the text begins with a digit or is empty; the text is then translated
        // whole.
        if (numStart > 0) {
            String num = displayStr.substring(numStart);
            String fmt = displayStr.substring(0, numStart) + "#";
            String translated = LanguageStrings.LANGUAGE_STRINGS.getMessage(fmt);
            displayText = translated.replaceAll("#", num);
        } else {
            displayText = LanguageStrings.LANGUAGE_STRINGS.getMessage(displayStr);
        }
        return displayText;
    }

    private static void onMenuClick(Context context, View view) {
        // Opens the drawer only when the hosting context is a MainActivity.
        if (context instanceof MainActivity) {
            ((BaseMainActivity) context).openDrawerMenu();
        }
    }

    private void onTapeClick(Context context, View view) {
        // Sends the expanded tape HTML and the title "advanced" to TapeActivity with request code
        // 1; the cast requires the context to be an Activity.
        Intent i = new Intent(getContext(), TapeActivity.class);
        i.putExtra("HTML", expandedTape());
        i.putExtra("TITLE", "advanced");
        ((Activity) context).startActivityForResult(i, 1);
    }

    /**
     * Always true, so each idiom ternary in onMeasure takes its first value.
     */
    static boolean UI_USER_INTERFACE_IDIOM() {
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    /**
     * Converts dp to pixels by screen density: 10 at density 2.5 gives 25.
     */
    public int getPixel(int i) {
        float ratio = getResources().getDisplayMetrics().density;
        return (int) (i * ratio);
    }

    /**
     * Scales design units by the root layout ratio; rootLayout is set in onMeasure, so this needs
     * a prior measure pass.
     */
    public int getPixel_x(int i) {
        return (int) (i * rootLayout.ratio_x);
    }

    public int getPixel_y(int i) {
        return (int) (i * rootLayout.ratio_y);
    }

    public boolean isAnnuncSet(int aIndex) {
        // An annunciator counts as set when its string is non-empty.
        return CalcCore.GetAnnunciator(aIndex).length() > 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setTypeface(font);

        // upper display string
        String displayText = this.buildDisplayText();

        // main display string
        String mainStr = LanguageStrings.LANGUAGE_STRINGS.getMessage(CalcCore.GetMainDisplay());

        // inch part of main display string
        String inchStr = LanguageStrings.LANGUAGE_STRINGS.getMessage(CalcCore.GetInchDisplay());

        // numerator part of main display string
        String numeratorStr = LanguageStrings.LANGUAGE_STRINGS.getMessage(CalcCore.GetNumerator());

        // denominator part of main display string
        String denomStr = LanguageStrings.LANGUAGE_STRINGS.getMessage(CalcCore.GetDenominator());

        int screenMax = SCREEN_MAX;
        // When the stored label is shown, the upper text must end 10 units before it.
        if (isAnnuncSet(0)) {
            screenMax = POS_STORED_X - getPixel_x(10);
        }
        // Shrink the font until the upper text fits
        int fontHeight = FONT0_HEIGHT;
        // Lowers the font one pixel at a time from FONT0_HEIGHT until the text fits within
        // screenMax; empty text fits at once.
        while (true) {
            paint.setTextSize(fontHeight);
            int sWidth = (int) paint.measureText(displayText, 0, displayText.length());
            if (sWidth > screenMax) {
                fontHeight -= 1;
            } else {
                break;
            }
        }
        // Draw upper display
        canvas.drawText(displayText, POS_UPPER_X + 2, POS_UPPER_Y + fontHeight + 2, paint);

        // Draw Exponent and Denominator
        if (numeratorStr.length() > 0) {
            // The numerator and denominator are centred in a column two underscores wide that
            // starts at SCREEN_WIDTH2.
            paint.setTextSize(FONT2_HEIGHT);
            int numeratorWidth = (int) paint.measureText(numeratorStr, 0, numeratorStr.length());
            int columnWidth = (int) paint.measureText("__", 0, 2);
            if (denomStr.length() > 0) {
                // Remove all '/' characters from denominator
                String denomMinusSlash = denomStr.replaceAll("/", "");
                int denominatorWidth = (int) paint.measureText(denomMinusSlash, 0, denomMinusSlash.length());
                // Draw denominator
                canvas.drawText(denomMinusSlash, SCREEN_WIDTH2 + (columnWidth - denominatorWidth) / 2, POS_DENOM_Y, paint);
                // The fraction bar is a single underscore when both parts are one character long,
                // otherwise two; it is drawn FONT2_HEIGHT plus 2 units above the denominator
                // baseline.
                String line = "__";
                if (Math.max(numeratorStr.length(), denomMinusSlash.length()) == 1) {
                    line = "_";
                }
                int lineWidth = (int) paint.measureText(line, 0, line.length());
                canvas.drawText(line, SCREEN_WIDTH2 + (columnWidth - lineWidth) / 2, POS_DENOM_Y - FONT2_HEIGHT - getPixel_y(2),
                        paint);
            }
            canvas.drawText(numeratorStr, SCREEN_WIDTH2 + (columnWidth - numeratorWidth) / 2, POS_EXPONENT_Y, paint);
        }

        // Draw Main Display
        paint.setTextSize(FONT1_HEIGHT);
        // The " - " separator is added only when both the main and inch parts are present.
        if (inchStr.length() > 0 && mainStr.length() > 0) {
            inchStr = " - " + inchStr;
        }
        mainStr = mainStr + inchStr;
        int textWidth = (int) paint.measureText(mainStr, 0, mainStr.length());
        // Right-aligns the combined main text so that it ends at SCREEN_WIDTH.
        canvas.drawText(mainStr, SCREEN_WIDTH - textWidth, POS_MAIN_Y, paint);
        // textWidth now holds only the inch part's width, separator included; the left
        // annunciators use it later when annunciator 10 is set.
        textWidth = (int) paint.measureText(inchStr, 0, inchStr.length());
        int px = SCREEN_WIDTH - textWidth;

        // Draw lower annunciators 11 to 17, right-aligned
        int groupWidth;
        paint.setTextSize(FONT3_HEIGHT);
        StringBuilder rightAnnunciators = new StringBuilder();
        // Walks from 17 down to 11, inserting each set string and a space at the front, so the
        // result reads in ascending order. With 12 and 15 set, "B15 " becomes "A12 B15 ".
        for (int i = 17; i > 10; i--) {
            String annuncStr = LanguageStrings.LANGUAGE_STRINGS.getMessage(CalcCore.GetAnnunciator(i));
            if (isAnnuncSet(i)) {
                rightAnnunciators.insert(0, annuncStr).insert(annuncStr.length(), " ");
            }
        }
        groupWidth = (int) paint.measureText(rightAnnunciators.toString(), 0, rightAnnunciators.length());
        // px is overwritten with the start of the right group, which the left group is placed
        // against.
        px = SCREEN_WIDTH - groupWidth;
        canvas.drawText(rightAnnunciators.toString(), px, POS_LOWER_Y, paint);

        // Show or hide stored, warning, memory and tape indicators
        storedView.setVisibility(isAnnuncSet(0) ? View.VISIBLE : View.INVISIBLE);
        warningIcon.setVisibility(isAnnuncSet(1) ? View.VISIBLE : View.INVISIBLE);
        memView.setVisibility(isAnnuncSet(2) ? View.VISIBLE : View.INVISIBLE);
        // The tape button shows only when the tape has entries and the info icons are enabled.
        if (CalcCore.numEntriesExpandedTape() > 0 && infoIconVisible) {
            tapeButton.setVisibility(View.VISIBLE);
        } else {
            tapeButton.setVisibility(View.INVISIBLE);
        }

        // Draw lower annunciators 3 to 10 to the left of the others
        StringBuilder leftAnnunciators = new StringBuilder();
        // Each set annunciator from 3 to 10 is prefixed with a space.
        for (int i = 3; i <= 10; i++) {
            String annuncStr = LanguageStrings.LANGUAGE_STRINGS.getMessage(CalcCore.GetAnnunciator(i));
            if (isAnnuncSet(i)) {
                leftAnnunciators.append(" ").append(annuncStr);
            }
        }
        if (leftAnnunciators.length() > 0) {
            groupWidth = (int) paint.measureText(leftAnnunciators.toString(), 0, leftAnnunciators.length());
            // With annunciator 10 set, the left group is right-aligned to SCREEN_WIDTH minus the
            // inch part's width. Otherwise it ends one space width before the right group.
            if (isAnnuncSet(10)) {
                px = SCREEN_WIDTH - groupWidth;
                canvas.drawText(leftAnnunciators.toString(), px - textWidth, POS_LOWER_Y, paint);
            } else {
                int spaceWidth = (int) paint.measureText(" ", 0, 1);
                canvas.drawText(leftAnnunciators.toString(), px - groupWidth - spaceWidth, POS_LOWER_Y, paint);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Sizes the warning icon to the memory label's height, which is known only after layout.
        if (!sizeInitialized) {
            sizeInitialized = true;
            int max = memView.getHeight();
            warningIcon.setMaxHeight(max);
        }
        if (!infoIconVisible) {
            menuButton.setVisibility(View.INVISIBLE);
            tapeButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Starts from the parent's spec sizes and replaces them with the scaled fixed sizes when
        // set. The root layout is looked up again on each pass so the ratios are current.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        rootLayout = (LaureneLayout) Helper.findRootView(this);
        if (fixedWidth > 0) {
            width = getPixel_x(fixedWidth);
        }
        if (fixedHeight > 0) {
            height = getPixel_y(fixedHeight);
        }

        // Base units scale by ratio_x: with ratio_x 1.5, SCREEN_WIDTH becomes 387 px.
        SCREEN_MAX = getPixel_x(UI_USER_INTERFACE_IDIOM() ? 300 : 600);
        SCREEN_WIDTH = getPixel_x(UI_USER_INTERFACE_IDIOM() ? 258 : 510);
        SCREEN_WIDTH2 = getPixel_x(UI_USER_INTERFACE_IDIOM() ? 270 : 534);

        FONT0_HEIGHT = getPixel_y(UI_USER_INTERFACE_IDIOM() ? 20 : 44);
        FONT1_HEIGHT = getPixel_y(UI_USER_INTERFACE_IDIOM() ? 38 : 88);
        FONT2_HEIGHT = getPixel_y(UI_USER_INTERFACE_IDIOM() ? 26 : 52);
        FONT3_HEIGHT = getPixel_y(UI_USER_INTERFACE_IDIOM() ? 10 : 26);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;

        // Divided by density because setTextSize with DIP multiplies it back. A resource value of
        // 10 with ratio_y 2 at density 2 gives 10 dip, which renders as 20 px.
        FONT_STORED_HEIGHT = (int) (getPixel_y(getResources().getInteger(R.integer.font_size_stored_label)) / density);
        FONT_M_HEIGHT = (int) (getPixel_y(getResources().getInteger(R.integer.font_size_mem_label)) / density);

        POS_UPPER_X = getPixel_x(10);
        POS_UPPER_Y = getPixel_y(UI_USER_INTERFACE_IDIOM() ? 2 : 8);

        POS_MAIN_X = getPixel_x(UI_USER_INTERFACE_IDIOM() ? 7 : 10);
        // The baseline is placed one font height below the top offset.
        POS_MAIN_Y = getPixel_y(UI_USER_INTERFACE_IDIOM() ? 22 : 30) + FONT1_HEIGHT;

        POS_LOWER_X = getPixel_x(10);
        POS_LOWER_Y = getPixel_y(UI_USER_INTERFACE_IDIOM() ? 67 : 127) + FONT3_HEIGHT;

        POS_EXPONENT_X = getPixel_x(10);
        POS_EXPONENT_Y = getPixel_y(UI_USER_INTERFACE_IDIOM() ? 19 : 30) + FONT2_HEIGHT;

        POS_DENOM_X = getPixel_x(10);
        // The denominator baseline sits one font height plus 2 units below the numerator's.
        POS_DENOM_Y = POS_EXPONENT_Y + FONT2_HEIGHT + getPixel_y(2);

        // The stored label sits 14 units left of the fraction column.
        POS_STORED_X = SCREEN_WIDTH2 - getPixel_x(14);
        POS_STORED_Y = POS_UPPER_Y + getPixel_y(4);

        // tablet Size
        if ((width / metrics.density) >= 720) {
            // The branches differ only in the memory label's offset from the fixed height (21
            // units on tablets, 23 otherwise). The menu row sits 6 units above the memory label.
            POS_MEM_X = POS_UPPER_X + getPixel_x(20);
            POS_MEM_Y = getPixel_y(fixedHeight) - getPixel_y(21);
            POS_INFO_X = getPixel_x(0);
            POS_INFO_Y = POS_MEM_Y - getPixel_y(6);
        } else {
            POS_MEM_X = POS_UPPER_X + getPixel_x(20);
            POS_MEM_Y = getPixel_y(fixedHeight) - getPixel_y(23);
            POS_INFO_X = getPixel_x(0);
            POS_INFO_Y = POS_MEM_Y - getPixel_y(6);
        }
        storedView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FONT_STORED_HEIGHT);
        RelativeLayout.LayoutParams layoutParamsStored = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsStored.setMargins(POS_STORED_X, POS_STORED_Y, 0, 0);
        storedView.setLayoutParams(layoutParamsStored);

        memView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FONT_M_HEIGHT);
        RelativeLayout.LayoutParams layoutParamsMem = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // getMeasuredWidth gives the menu button's width from an earlier measure, which is 0 on
        // the very first pass.
        layoutParamsMem.setMargins(POS_MEM_X + menuButton.getMeasuredWidth(), POS_MEM_Y, 0, 0);
        memView.setLayoutParams(layoutParamsMem);

        RelativeLayout.LayoutParams layoutParamsInfo = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsInfo.setMargins(POS_INFO_X, POS_INFO_Y, 0, 0);
        menuButton.setLayoutParams(layoutParamsInfo);

        RelativeLayout.LayoutParams layoutParamsTape = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsTape.setMargins(POS_INFO_X + menuButton.getMeasuredWidth(), POS_INFO_Y, 0, 0);
        tapeButton.setLayoutParams(layoutParamsTape);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Rebuilds the specs with the parent's original modes, so only the sizes change.
        int modifiedWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, widthMode);
        int modifiedHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, heightMode);
        super.onMeasure(modifiedWidthMeasureSpec, modifiedHeightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (gestureDetector == null) {
            return false;
        }
        // Returns the detector's result, so a gesture the listener does not handle leaves the
        // touch unconsumed.
        return gestureDetector.onTouchEvent(e);
    }

    /**
     * A one-way switch: nothing here turns the icons off again.
     */
    public void setShowInfoIcon() {
        infoIconVisible = true;
    }

    /**
     * Callbacks that the gesture listener fires for a double tap and for horizontal flings.
     */
    public interface TouchEvent {
        void doubleTap();

        void rightSwipe();

        void leftSwipe();
    }

    public void setTouchEvent(TouchEvent touchEvent) {
        // Replaces any earlier detector and listener.
        gestureDetector = new GestureDetector(getContext(), new TouchEventGestureListener(touchEvent));
    }

    private static class TouchEventGestureListener implements GestureDetector.OnGestureListener,
            GestureDetector.OnDoubleTapListener {
        final TouchEvent touchEvent;

        TouchEventGestureListener(TouchEvent touchEvent) {
            this.touchEvent = touchEvent;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down makes onTouchEvent consume it, so the rest of the gesture
            // reaches the detector.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            touchEvent.doubleTap();
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Velocities are scaled by 0.2 before testing. A swipe needs a raw horizontal speed of
            // at least 1000 px/s and a vertical speed of at most 450 px/s. A raw X of -1500
            // becomes -300 and triggers leftSwipe.
            velocityX = .4f * velocityX / 2f;
            velocityY = .4f * velocityY / 2f;
            if (Math.abs(velocityX) >= 200 && Math.abs(velocityY) <= 90) {
                if (velocityX <= 0) {
                    touchEvent.leftSwipe();
                } else {
                    touchEvent.rightSwipe();
                }
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    }
}
