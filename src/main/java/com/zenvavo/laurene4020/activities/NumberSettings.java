/*
 * Edits one numeric preference on a small keypad. The caller names the preference with the extra
 * "com.zenvavo.laurene4020.key" and titles the screen with "com.zenvavo.laurene4020.title". A
 * PreferenceStore built for that key supplies a mode that decides which unit keys show and how
 * they read. All keys share one click listener, while hardware keys go straight to CalcCore with
 * the flag false and repaint the ScreenView. Done sends key 14, then stores the value through
 * PreferenceStore.savePreference, and returns RESULT_OK only when that gives a non-null result;
 * otherwise an error dialog keeps the user on the screen.
 */
package com.zenvavo.laurene4020.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zenvavo.laurene4020.R;
import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene4020.objects.ScreenView;
import com.zenvavo.laurene4020.objects.UIButton;

public class NumberSettings extends Activity {
	/**
	 * Built in onCreate from the key, and only its mode is read here.
	 */
	private PreferenceStore settings = null;
	ScreenView screen;
	/**
	 * Set from the intent in onCreate; Done passes it on to savePreference.
	 */
	String key;
    private View.OnClickListener clickListener = new NumberSettingsClickListener(this);

	public void Done(View view) {
		// Key 14 is sent before saving, so the save reads the core after that key has been
		// applied.
		CalcCore.KeyPress(14, false);
		// A null result counts as an invalid value: the dialog reports it, and the activity stays
		// open for another try.
		if (PreferenceStore.savePreference(this.getBaseContext(), key, 0) == null) {    	
        	AlertDialog ad = new AlertDialog.Builder(this).create();  

			ad.setTitle(this.getBaseContext().getString(R.string.numbersettings_error));
        	ad.setMessage(this.getBaseContext().getString(R.string.numbersettings_invaliddim));
        	
        	ad.setButton(this.getBaseContext().getString(R.string.numbersettings_ok), new NumberSettingsDialogListener(this));
        	
    		ad.show();
		} else {
			// Returns the intent it was started with, so the caller gets back its own extras, such
			// as the key.
			setResult(RESULT_OK, getIntent());
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.numbersettings);
		
		((TextView)findViewById(R.id.SettingsTitle)).setText(this.getIntent().getStringExtra("com.zenvavo.laurene4020.title"));
		((TextView)findViewById(R.id.SettingsTitle)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		
		screen = (ScreenView)findViewById(R.id.numscreen);
		screen.setActionListener(new NumberSettingsButtonListener(this));

		this.setTitle(this.getIntent().getStringExtra("com.zenvavo.laurene4020.title"));
		key = this.getIntent().getStringExtra("com.zenvavo.laurene4020.key");
		settings = new PreferenceStore(key);
		
		// Modes other than 1, 2 and 3 leave the unit keys as the layout defines them.
		switch (settings.mode) {
			// Size mode shows three metric and three imperial units; buttons4 is hidden and
			// buttons8 reads "/", with no colour index set.
			case 1:
				// Size mode: m / cm / mm / Yds / Ft / In / /
				((UIButton)findViewById(R.id.buttons1)).setText("m");
				((UIButton)findViewById(R.id.buttons1)).setColorIndex(30);
				((UIButton)findViewById(R.id.buttons2)).setText("cm");
				((UIButton)findViewById(R.id.buttons2)).setColorIndex(-7);
				((UIButton)findViewById(R.id.buttons3)).setText("mm");
				((UIButton)findViewById(R.id.buttons3)).setColorIndex(-9);
				((UIButton)findViewById(R.id.buttons4)).setVisibility(View.INVISIBLE);
				((UIButton)findViewById(R.id.buttons5)).setText("Yds");
				((UIButton)findViewById(R.id.buttons5)).setColorIndex(35);
				((UIButton)findViewById(R.id.buttons6)).setText("Ft");
				((UIButton)findViewById(R.id.buttons6)).setColorIndex(36);
				((UIButton)findViewById(R.id.buttons7)).setText("In");
				((UIButton)findViewById(R.id.buttons7)).setColorIndex(37);
				((UIButton)findViewById(R.id.buttons8)).setText("/");
				break;
			// Plain-number mode hides all eight unit keys, so only the digits, dot, equals, clear
			// and backspace remain.
			case 2:
				// No unit keys
				((UIButton)findViewById(R.id.buttons1)).setVisibility(View.INVISIBLE);
				((UIButton)findViewById(R.id.buttons2)).setVisibility(View.INVISIBLE);
				((UIButton)findViewById(R.id.buttons3)).setVisibility(View.INVISIBLE);
				((UIButton)findViewById(R.id.buttons4)).setVisibility(View.INVISIBLE);
				((UIButton)findViewById(R.id.buttons5)).setVisibility(View.INVISIBLE);
				((UIButton)findViewById(R.id.buttons6)).setVisibility(View.INVISIBLE);
				((UIButton)findViewById(R.id.buttons7)).setVisibility(View.INVISIBLE);
				((UIButton)findViewById(R.id.buttons8)).setVisibility(View.INVISIBLE);
				break;
			// Density mode uses negative colour indexes and hides buttons3, buttons4 and buttons8.
			case 3:
				// Density mode: MT/m³ / kg/m³ / T/Yd³ / Lb/Yd³ / Lb/Ft³
				((UIButton)findViewById(R.id.buttons1)).setText("MT/m\u00b3");
				((UIButton)findViewById(R.id.buttons1)).setColorIndex(-30);
				((UIButton)findViewById(R.id.buttons2)).setText("kg/m\u00b3");
				((UIButton)findViewById(R.id.buttons2)).setColorIndex(-31);
				((UIButton)findViewById(R.id.buttons3)).setVisibility(View.INVISIBLE);
				((UIButton)findViewById(R.id.buttons4)).setVisibility(View.INVISIBLE);
				((UIButton)findViewById(R.id.buttons5)).setText("T/Yd\u00b3");
				((UIButton)findViewById(R.id.buttons5)).setColorIndex(-32);
				((UIButton)findViewById(R.id.buttons6)).setText("Lb/Yd\u00b3");
				((UIButton)findViewById(R.id.buttons6)).setColorIndex(-33);
				((UIButton)findViewById(R.id.buttons7)).setText("Lb/Ft\u00b3");
				((UIButton)findViewById(R.id.buttons7)).setColorIndex(-34);
				((UIButton)findViewById(R.id.buttons8)).setVisibility(View.INVISIBLE);
				break;
		}

		// Every key, unit or digit, is listed, and each gets the same click listener; keys hidden
		// by the mode keep theirs too.
		int buttons[] = { R.id.buttons1,
				R.id.buttons2,
				R.id.buttons3,
				R.id.buttons4,
				R.id.buttonsClear,
				R.id.buttons5,
				R.id.buttons6,
				R.id.buttons7,
				R.id.buttons8,
				R.id.buttonsBKSP,
				R.id.buttonsN7,
				R.id.buttonsN8,
				R.id.buttonsN9,
				R.id.buttonsN4,
				R.id.buttonsN5,
				R.id.buttonsN6,
				R.id.buttonsN1,
				R.id.buttonsN2,
				R.id.buttonsN3,
				R.id.buttonsN0,
				R.id.buttonsNDOT,
				R.id.buttonsNEQUAL
		};

		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i] >= 0) {
				UIButton b = (UIButton) findViewById(buttons[i]);
				b.setOnClickListener(clickListener);
			}
		}
	}
	
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
    	// Uses the same key-to-core mapping as the main screen (KEYCODE_5 gives 5, minus 10, plus
    	// 11, equals 14, DEL 39, CLEAR 46) but passes false as the flag.
    	boolean handled = true;
    	
    	switch (keyCode) { 
		    	case KeyEvent.KEYCODE_0:
					CalcCore.KeyPress(0, false);
					screen.invalidate();
		    		break;
		    	case KeyEvent.KEYCODE_1:
					CalcCore.KeyPress(1, false);
					screen.invalidate();
		    		break;
		    	case KeyEvent.KEYCODE_2:
					CalcCore.KeyPress(2, false);
					screen.invalidate();
		    		break;
		    	case KeyEvent.KEYCODE_3:
					CalcCore.KeyPress(3, false);
					screen.invalidate();
		    		break;
		    	case KeyEvent.KEYCODE_4:
					CalcCore.KeyPress(4, false);
					screen.invalidate();
		    		break;
		    	case KeyEvent.KEYCODE_5:
					CalcCore.KeyPress(5, false);
					screen.invalidate();
		    		break;
		    	case KeyEvent.KEYCODE_6:
					CalcCore.KeyPress(6, false);
					screen.invalidate();
		    		break;
		    	case KeyEvent.KEYCODE_7:
					CalcCore.KeyPress(7, false);
					screen.invalidate();
		    		break;
		    	case KeyEvent.KEYCODE_8:
					CalcCore.KeyPress(8, false);
					screen.invalidate();
		    		break;
		    	case KeyEvent.KEYCODE_9:
					CalcCore.KeyPress(9, false);
					screen.invalidate();
		    		break;
		    	case KeyEvent.KEYCODE_MINUS:
					CalcCore.KeyPress(10, false);
					screen.invalidate();
		    		break;
		    	case KeyEvent.KEYCODE_PLUS:
					CalcCore.KeyPress(11, false);
					screen.invalidate();
		    		break;
		    	case KeyEvent.KEYCODE_EQUALS:
					CalcCore.KeyPress(14, false);
					screen.invalidate();
		    		break;
		    	case KeyEvent.KEYCODE_BACK:
					// Back goes through Done and the default handling is skipped, so Back leaves
					// only after a successful save; an invalid value shows the error dialog
					// instead.
					this.Done(null);
		    		break;
		    	case KeyEvent.KEYCODE_DEL:
					CalcCore.KeyPress(39, false);
					screen.invalidate();
		    		break;
		    	case KeyEvent.KEYCODE_CLEAR:
					CalcCore.KeyPress(46, false);
					screen.invalidate();
		    		break;
		        default: 
		        	handled = super.onKeyDown(keyCode, event); 
		        	break;
    	}

    	return handled;
    }
}
