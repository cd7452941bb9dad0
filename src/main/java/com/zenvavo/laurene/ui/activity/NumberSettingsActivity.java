/*
 * Lets the user edit one numeric calculator preference on a small keypad with a ScreenView
 * display, then writes the value back to the calculator core. onCreate reads KEY and TITLE from
 * the launching intent, builds a CCPref for the key and uses its view value to relabel, re-code or
 * hide the eight unit buttons. Taps and hardware keys both become CalcCore.KeyPress calls, each
 * followed by screen.invalidate() so the display redraws. Done, reached from a click or from Back,
 * commits the entry. It then either returns RESULT_OK to the caller or shows an error dialog and
 * keeps the activity open.
 */
package com.zenvavo.laurene.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene.ui.view.ScreenView;
import com.zenvavo.laurene.ui.view.UIButton;
import com.zenvavo.laurene.util.Helper;

public class NumberSettingsActivity extends AppCompatActivity {
    /**
     * Display of the core's current entry; every key path invalidates it after a KeyPress so the
     * new state is drawn.
     */
    ScreenView screen;
    /**
     * Preference key taken from the intent's KEY extra in onCreate and passed to CCPref.Write in
     * Done.
     */
    String key;

    /**
     * Dialog button callback after a rejected value. The arguments are unused; it only asks the
     * core to rebuild its display and redraws the screen so the user can correct the entry.
     */
    private void refreshDisplay(DialogInterface dialogInterface, int i) {
        CalcCore.updateDisplay();
        screen.invalidate();
    }

    /**
     * Vibrates once per touch, on ACTION_DOWN only, so moves and lifts do not buzz again.
     * Returning false leaves the event unconsumed, which lets the button still receive its click.
     */
    private boolean vibrateOnTouch(View v, MotionEvent event) {
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            Helper.vibrateIfNeeded(getBaseContext());
        }
        return false;
    }

    private final View.OnTouchListener touchListener = (v, event) -> {
        return vibrateOnTouch(v, event);
    };

    private final View.OnClickListener clickListener = new View.OnClickListener(){
        public void onClick(View v) {
            boolean needsPrefixKey = false;
            // Every view wired to this listener in onCreate is a UIButton, so the cast holds; its
            // key code comes from the layout or from onCreate's unit setup.
            int keyCode = ((UIButton)v).getKeyCode();

            // The negative cm/mm key codes are sent as key 16 followed by the matching digit key
            if (keyCode < 0){
                // Only -7 and -9 are mapped, so -7 sends 16 then 7 and -9 sends 16 then 9. Any
                // other negative code leaves needsPrefixKey false and keyCode negative, so nothing
                // is sent.
                needsPrefixKey = true;
                switch (keyCode){
                    case -9: keyCode = 9; break;
                    case -7: keyCode = 7; break;
                    default: needsPrefixKey = false; break;
                }
            }

            if (needsPrefixKey){
                CalcCore.KeyPress(16, false);
            }
            // Every non-negative code, digits and units alike, goes to the core unchanged.
            if (keyCode >= 0){
                CalcCore.KeyPress(keyCode, false);
            }
            screen.invalidate();
        }
    };

    /**
     * Backspace for a right swipe or double tap on the screen; the key code comes from the same
     * resource integer that onKeyDown uses for the Delete key.
     */
    private void pressedBackspace() {
        CalcCore.KeyPress(getResources().getInteger(R.integer.calculator_key_backspace), false);
        screen.invalidate();
    }

    /**
     * Takes a View so it can serve as a click handler; onKeyDown passes null, and v is not read.
     */
    public void Done(View v)
    {
        // Sends 14, the code the Equals key sends in onKeyDown, so the pending entry is completed
        // in the core before Write reads it back.
        CalcCore.KeyPress(14, false);
        // For a key whose type is not 3 or 4, Write uses the 0 only in its TrigMode case and
        // otherwise writes the buffer as read back from the core. A null result means the core
        // refused the value.
        if (SettingsActivity.CCPref.Write(getBaseContext(), key, 0) == null) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(getBaseContext().getString(R.string.numbersettings_error));
            adb.setMessage(getBaseContext().getString(R.string.numbersettings_invaliddim));
            adb.setNeutralButton(getBaseContext().getString(R.string.numbersettings_ok), (dialogInterface, i) -> refreshDisplay(dialogInterface, i));
            adb.show();
        } else {
            // SettingsActivity refreshes the summary only for RESULT_OK and reads KEY from this
            // intent.
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_settings);

        TextView titleView = findViewById(R.id.SettingsTitle);
        titleView.setText(getIntent().getStringExtra("TITLE"));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        // Right swipe and double tap both act as backspace, and left swipe does nothing here.
        screen = (ScreenView) findViewById(R.id.numscreen);
        screen.setTouchEvent(new ScreenView.TouchEvent() {
            @Override
            public void rightSwipe() {
                pressedBackspace();
            }

            @Override
            public void doubleTap() {
                pressedBackspace();
            }

            @Override
            public void leftSwipe() {
            }
        });

        setTitle(getIntent().getStringExtra("TITLE"));
        key = getIntent().getStringExtra("KEY");
        // The view value picks the button set: type 5 gives view 2, type 6 gives view 3, and any
        // other type gives view 1. For example, a type-6 key shows the five density buttons. The
        // constructor always sets view to 1, 2 or 3, so one case below always runs.
        SettingsActivity.CCPref pref = new SettingsActivity.CCPref(key);
        switch (pref.view) {
            // Length units: m, Yds, Ft and In send their own codes, while cm and mm use the
            // negative codes that clickListener expands. buttons8 gets the label / but keeps its
            // layout key code.
            case 1:
                ((UIButton) findViewById(R.id.buttons1)).setText("m");
                ((UIButton) findViewById(R.id.buttons1)).setKeyCode(30);
                ((UIButton) findViewById(R.id.buttons2)).setText("cm");
                ((UIButton) findViewById(R.id.buttons2)).setKeyCode(-7);
                ((UIButton) findViewById(R.id.buttons3)).setText("mm");
                ((UIButton) findViewById(R.id.buttons3)).setKeyCode(-9);
                // The invisible button keeps its space, so the remaining keys do not shift
                // position.
                findViewById(R.id.buttons4).setVisibility(View.INVISIBLE);
                ((UIButton) findViewById(R.id.buttons5)).setText("Yds");
                ((UIButton) findViewById(R.id.buttons5)).setKeyCode(35);
                ((UIButton) findViewById(R.id.buttons6)).setText("Ft");
                ((UIButton) findViewById(R.id.buttons6)).setKeyCode(36);
                ((UIButton) findViewById(R.id.buttons7)).setText("In");
                ((UIButton) findViewById(R.id.buttons7)).setKeyCode(37);
                ((UIButton) findViewById(R.id.buttons8)).setText("/");
                break;
            // Plain number: all eight unit buttons are hidden, leaving the digits, clear,
            // backspace, dot and equals.
            case 2:
                findViewById(R.id.buttons1).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttons2).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttons3).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttons4).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttons5).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttons6).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttons7).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttons8).setVisibility(View.INVISIBLE);
                break;
            // Density units on codes 100 to 104, with buttons3, buttons4 and buttons8 hidden.
            case 3:
                ((UIButton) findViewById(R.id.buttons1)).setText("MT/m³");
                ((UIButton) findViewById(R.id.buttons1)).setKeyCode(100);
                ((UIButton) findViewById(R.id.buttons2)).setText("kg/m³");
                ((UIButton) findViewById(R.id.buttons2)).setKeyCode(101);
                findViewById(R.id.buttons3).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttons4).setVisibility(View.INVISIBLE);
                ((UIButton) findViewById(R.id.buttons5)).setText("T/Yd³");
                ((UIButton) findViewById(R.id.buttons5)).setKeyCode(102);
                ((UIButton) findViewById(R.id.buttons6)).setText("Lb/Yd³");
                ((UIButton) findViewById(R.id.buttons6)).setKeyCode(103);
                ((UIButton) findViewById(R.id.buttons7)).setText("Lb/Ft³");
                ((UIButton) findViewById(R.id.buttons7)).setKeyCode(104);
                findViewById(R.id.buttons8).setVisibility(View.INVISIBLE);
                break;
        }
        // Unit, clear, backspace, digit, dot and equals buttons all share the same click and touch
        // listeners, so every tap vibrates and feeds the core.
        int[] buttons = new int[]{R.id.buttons1, R.id.buttons2, R.id.buttons3, R.id.buttons4,
                R.id.buttonsClear, R.id.buttons5, R.id.buttons6, R.id.buttons7, R.id.buttons8, R.id.buttonsBKSP,
                R.id.buttonsN7, R.id.buttonsN8, R.id.buttonsN9,
                R.id.buttonsN4, R.id.buttonsN5, R.id.buttonsN6,
                R.id.buttonsN1, R.id.buttonsN2, R.id.buttonsN3,
                R.id.buttonsN0, R.id.buttonsNDOT, R.id.buttonsNEQUAL};
        // Every id listed must be a UIButton, because both this cast and clickListener cast to it.
        for (int i = 0; i < buttons.length; i++) {
            int id = buttons[i];
            if (id >= 0) {
                View v = (UIButton) findViewById(id);
                v.setOnClickListener(clickListener);
                v.setOnTouchListener(touchListener);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware keys mirror the on-screen ones: digits 0 to 9 send their own value, Plus sends
        // 11, Minus 10 and Equals 14, and Clear and Delete use resource codes. Each handled key
        // returns true so the system does not also act on it.
        switch (keyCode) {
            // Back goes through Done rather than closing directly, so a rejected value keeps the
            // activity open behind the error dialog.
            case KeyEvent.KEYCODE_BACK:
                Done(null);
                return true;
            case KeyEvent.KEYCODE_0:
                CalcCore.KeyPress(0, false);
                screen.invalidate();
                return true;
            case KeyEvent.KEYCODE_1:
                CalcCore.KeyPress(1, false);
                screen.invalidate();
                return true;
            case KeyEvent.KEYCODE_2:
                CalcCore.KeyPress(2, false);
                screen.invalidate();
                return true;
            case KeyEvent.KEYCODE_3:
                CalcCore.KeyPress(3, false);
                screen.invalidate();
                return true;
            case KeyEvent.KEYCODE_4:
                CalcCore.KeyPress(4, false);
                screen.invalidate();
                return true;
            case KeyEvent.KEYCODE_5:
                CalcCore.KeyPress(5, false);
                screen.invalidate();
                return true;
            case KeyEvent.KEYCODE_6:
                CalcCore.KeyPress(6, false);
                screen.invalidate();
                return true;
            case KeyEvent.KEYCODE_7:
                CalcCore.KeyPress(7, false);
                screen.invalidate();
                return true;
            case KeyEvent.KEYCODE_8:
                CalcCore.KeyPress(8, false);
                screen.invalidate();
                return true;
            case KeyEvent.KEYCODE_9:
                CalcCore.KeyPress(9, false);
                screen.invalidate();
                return true;
            case KeyEvent.KEYCODE_EQUALS:
                CalcCore.KeyPress(14, false);
                screen.invalidate();
                return true;
            case KeyEvent.KEYCODE_CLEAR:
                CalcCore.KeyPress(getResources().getInteger(R.integer.calculator_key_clear), false);
                screen.invalidate();
                return true;
            case KeyEvent.KEYCODE_PLUS:
                CalcCore.KeyPress(11, false);
                screen.invalidate();
                return true;
            case KeyEvent.KEYCODE_MINUS:
                CalcCore.KeyPress(10, false);
                screen.invalidate();
                return true;
            case KeyEvent.KEYCODE_DEL:
                CalcCore.KeyPress(getResources().getInteger(R.integer.calculator_key_backspace), false);
                screen.invalidate();
                return true;
        }
        // Keys not listed above fall through to the default activity handling.
        return super.onKeyDown(keyCode, event);
    }
}
