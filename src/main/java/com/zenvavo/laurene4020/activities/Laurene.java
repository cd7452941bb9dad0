/*
 * Main calculator screen. It builds the keypad from layout buttons plus labels read from
 * M4020/labels.xml, sends taps, long taps and hardware keys to the static CalcCore, and repaints
 * the ScreenView after input. onCreate prepares the core and the GLOBAL application state,
 * restores preferences, wires each key to a KeyDefinition kept in the buttons map, applies full
 * screen, shows first-run hints and starts the license and device checks. Sub-screens are opened
 * for a result, and onActivityResult uses the request code to decide what to reset or refresh.
 * State is saved on pause and destroy, and the GLOBAL push made in onCreate is matched by pop in
 * onDestroy.
 */
package com.zenvavo.laurene4020.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.zenvavo.laurene4020.GLOBAL;
import com.zenvavo.laurene4020.LicenseCheckCallback;
import com.zenvavo.laurene4020.R;
import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene4020.objects.LabelButton;
import com.zenvavo.laurene4020.objects.LaureneLayout;
import com.zenvavo.laurene4020.objects.ScreenView;
import com.zenvavo.laurene4020.objects.UIButton;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Laurene extends Activity {

	private LicenseCheckerCallback licenseCallback;
	private LaureneLayout layout;

	/**
	 * Like the activity and calcCore fields, it is not read anywhere else in this class.
	 */
	Handler handler = new Handler();
	Laurene activity = this;
	ScreenView screen;

	@Override
	protected Dialog onCreateDialog(int id) {
		// The id is ignored: every dialog id yields the unlicensed dialog, whose buy and quit
		// buttons act through their listeners.
		return new AlertDialog.Builder(Laurene.this)
				.setTitle(R.string.unlicensed_dialog_title)
				.setMessage(R.string.unlicensed_dialog_body)
				.setPositiveButton(R.string.buy_button, new LaureneBuyListener(this))
				.setNegativeButton(R.string.quit_button, new LaureneExitListener(this))
				.create();
	}

	/**
	 * Records the window's current mode so toggleFullScreen can compare it with the "FullScreen"
	 * preference; it starts false, matching a window that has not been changed yet.
	 */
	private boolean fullScreen = false;
	
	/**
	 * Brings the window in line with the "FullScreen" preference and returns true only when it had
	 * to switch. Example: field false and preference true makes the field true, adds
	 * FLAG_FULLSCREEN, clears FLAG_FORCE_NOT_FULLSCREEN, re-lays out and returns true. When they
	 * already match, it only refreshes the keys at button31 to button33 and returns false.
	 */
	private boolean toggleFullScreen() {
		boolean redraw = false;
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		// The refresh casts entries from buttons, so it relies on onCreate having stored
		// KeyDefinitions for these three ids.
		if (fullScreen == sharedPrefs.getBoolean("FullScreen", false)) {
	        ((KeyDefinition)buttons.get(R.id.button31)).refresh();
	        ((KeyDefinition)buttons.get(R.id.button32)).refresh();
	        ((KeyDefinition)buttons.get(R.id.button33)).refresh();
		} else {
			fullScreen = !fullScreen;
			if (fullScreen) {
				// One flag is added and the opposite one cleared, so the window never carries both
				// requests at once.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			} else {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			// A layout pass is needed because the usable height changes when the status bar
			// appears or goes.
			layout.requestLayout();
			redraw = true;
		}
		
		return redraw;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		// Codes 2 (Preferences) and 3 (About) come from the options menu, and code 1 is treated
		// the same way; all three reset the tape or preference state in the core first.
		if ((requestCode == 2) || (requestCode == 3) || (requestCode == 1)) {

			CalcCore.resetTapeorPref();
			if (requestCode == 2) {
	    		((GLOBAL)getApplicationContext()).bottom();  		
				// After Preferences, key 41 runs between two bottom() calls on GLOBAL, and the
				// second one saves. Full screen is then re-applied, because the preference may
				// have changed on that screen.
				CalcCore.KeyPress(41, true);
	    		((GLOBAL)getApplicationContext()).bottom().save();

	    		this.toggleFullScreen();
			}
		} else {
			// Code 6 is the first-run Introduction help; the first-run mark is set only if
			// prefsChanged is true by then, otherwise help shows again next launch. Code 4 (Help)
			// does nothing beyond the repaint.
			if ((requestCode == 6) && (this.prefsChanged)) {
				Preferences.markFirstRunDone(getBaseContext());
				this.showHelp = false;
			}
		}

		// Repaints after every returning screen, whatever the request code.
		screen.invalidate();

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
			case R.id.Preferences:
				// The request codes chosen here select the branch taken in onActivityResult.
				startActivityForResult(new Intent(this, Preferences.class), 2);
				break;
			case R.id.About:
				startActivityForResult(new Intent(this, FlipsideView.class), 3);
				break;
			case R.id.Help:
				startActivityForResult(new Intent(this, HelpView.class), 4);
				break;
			case R.id.Reset:
			
				final Context c = getBaseContext();
		        AlertDialog ad = new AlertDialog.Builder(this).create();
	
		        ad.setTitle(c.getString(R.string.warning));
		        ad.setIcon(R.drawable.resetdialog);
		        ad.setMessage(c.getString(R.string.RESETTEXT));
	
		        ad.setButton(c.getString(R.string.cancel), new LaureneNoOpListener(this));
		        // Cancel needs no work; the reset itself happens in LaureneResetListener, which
		        // receives the base context.
		        ad.setButton2(c.getString(R.string.reset), new LaureneResetListener(this, c));
	
		        ad.show();                          
		        
			    break;
			default:
				// Items not listed fall to the framework, and their result is returned as the
				// handled flag.
				handled = super.onOptionsItemSelected(item);
				break;
		}
		
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main, menu);
	    
	    return true;
	}

	CalcCore calcCore = new CalcCore();

	/**
	 * Forwards hardware digit, +, -, =, DEL and CLEAR keys to the calculator core.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;

		// Digits map straight to core codes 0 to 9 (KEYCODE_7 gives KeyPress(7, true)); minus,
		// plus, equals, DEL and CLEAR use 10, 11, 14, 39 and 46. Other keys, Back among them, go
		// to the default handling.
		switch (keyCode) {
			case KeyEvent.KEYCODE_0:
				CalcCore.KeyPress(0, true);
				screen.invalidate();
				break;
			case KeyEvent.KEYCODE_1:
				CalcCore.KeyPress(1, true);
				screen.invalidate();
				break;
			case KeyEvent.KEYCODE_2:
				CalcCore.KeyPress(2, true);
				screen.invalidate();
				break;
			case KeyEvent.KEYCODE_3:
				CalcCore.KeyPress(3, true);
				screen.invalidate();
				break;
			case KeyEvent.KEYCODE_4:
				CalcCore.KeyPress(4, true);
				screen.invalidate();
				break;
			case KeyEvent.KEYCODE_5:
				CalcCore.KeyPress(5, true);
				screen.invalidate();
				break;
			case KeyEvent.KEYCODE_6:
				CalcCore.KeyPress(6, true);
				screen.invalidate();
				break;
			case KeyEvent.KEYCODE_7:
				CalcCore.KeyPress(7, true);
				screen.invalidate();
				break;
			case KeyEvent.KEYCODE_8:
				CalcCore.KeyPress(8, true);
				screen.invalidate();
				break;
			case KeyEvent.KEYCODE_9:
				CalcCore.KeyPress(9, true);
				screen.invalidate();
				break;
			case KeyEvent.KEYCODE_MINUS:
				CalcCore.KeyPress(10, true);
				screen.invalidate();
				break;
			case KeyEvent.KEYCODE_PLUS:
				CalcCore.KeyPress(11, true);
				screen.invalidate();
				break;
			case KeyEvent.KEYCODE_EQUALS:
				CalcCore.KeyPress(14, true);
				screen.invalidate();
				break;
			case KeyEvent.KEYCODE_DEL:
				CalcCore.KeyPress(39, true);
				screen.invalidate();
				break;
			case KeyEvent.KEYCODE_CLEAR:
				CalcCore.KeyPress(46, true);
				screen.invalidate();
				break;
			default:
				handled = super.onKeyDown(keyCode, event);
				break;
		}
		
		return handled;
	}

	/**
	 * Starts true but is overwritten from Preferences.isFirstRun in onCreate, and cleared when the
	 * first-run help returns with prefsChanged set.
	 */
	boolean showHelp = true;
	boolean prefsChanged = false;
	boolean showDeleteHelp = false;
	
	/**
	 * Maps a key's view id to its KeyDefinition; only positions that have a real button get an
	 * entry.
	 */
	Map buttons = new HashMap();
	private LicenseChecker licenseChecker = null;

	/**
	 * A single shared listener of each kind serves every key; the view that was hit tells the keys
	 * apart.
	 */
	private View.OnClickListener clickListener = new KeyClickListener(this);
	private View.OnLongClickListener longClickListener = new KeyLongClickListener(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Fonts are loaded before setContentView inflates the layout.
		GLOBAL g = ((GLOBAL)getApplicationContext());

		g.loadFonts(this.getBaseContext());

		setContentView(R.layout.main);

		// Each creation initialises the core with 5 and fully resets it, then pushes GLOBAL state
		// (popped in onDestroy) and sends key 41.
		CalcCore.Init(5);
		CalcCore.TotalReset();
	    ((GLOBAL)getApplicationContext()).push();
		CalcCore.KeyPress(41, true);

        // Saved state is restored both before and after the sync, so the final state is the one
        // read after syncPreferences has run.
        Preferences.restoreState(this.getBaseContext());
        Preferences.syncPreferences(this.getBaseContext());
        Preferences.restoreState(this.getBaseContext());
		
		layout = ((LaureneLayout)findViewById(R.id.mainlayout));
		screen = (ScreenView)findViewById(R.id.screen);
		screen.setActionListener(new LaureneButtonListener(this));

		// -1 marks key positions without a button
		int buttonIds[] = { R.id.button0,
							R.id.button1,
							R.id.button2,
							R.id.button3,
							R.id.button4,
							R.id.button5,
							R.id.button6,
							R.id.button7,
							R.id.button8,
							R.id.button9,
							R.id.button10,
							R.id.button11,
							R.id.button12,
							R.id.button13,
							R.id.button14,
							R.id.button15,
							R.id.button16,
							R.id.button17,
							R.id.button18,
							R.id.button19,
							R.id.button20,
							R.id.button21,
							R.id.button22,
							R.id.button23,
							R.id.button24,
							-1,
							-1,
							-1,
							-1,
							-1,
							R.id.button30,
							R.id.button31,
							R.id.button32,
							R.id.button33,
							R.id.button34,
							R.id.button35,
							R.id.button36,
							R.id.button37,
							R.id.button38,
							-1,
							-1,
							-1,
							-1,
							-1,
							-1,
							-1,
							R.id.button46 };

		// The labels stream is read once, front to back: each real button consumes the next label
		// entry in array order, and -1 positions consume none. Try-with-resources closes the
		// stream even when parsing fails.
		try (InputStream labels = this.getAssets().open("M4020/labels.xml")) {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(labels, "utf-8");
			int eventType = xpp.getEventType();
		
		
			// The array index, not the view id, becomes the key's position in KeyDefinition, which
			// is why the -1 gaps are kept rather than removed.
			for (int i = 0; i < buttonIds.length; i++) {
		
				if (buttonIds[i] >= 0) {
					UIButton b = (UIButton) findViewById(buttonIds[i]);
					b.setOnClickListener(clickListener);
					b.setOnLongClickListener(longClickListener);
					b.setLongClickable(true);
		
					String string1 = "";
					String string2 = "";
					boolean found2 = false;
					boolean twostrings = false;
		
					String tag = "";
		
					// Read the next key's label(s); an "invert" tag means the key has two labels
					while ((found2 == false)) {
		
						// Events are pulled until the wanted text appears. Example: a start tag
						// "invert", then text under "string1" and then "string2", gives a
						// two-label key; plain text under "string" ends the loop with one label.
						eventType = xpp.next();
		
						if (eventType == XmlPullParser.START_TAG) {
		
							tag = xpp.getName();
		
							if (tag.equals("invert")) {
								twostrings = true;
							}
		
						}
		
						if ((twostrings) && (eventType == XmlPullParser.TEXT)
								&& (tag.equals("string1"))) {
							string1 = xpp.getText();
							// Clearing the tag stops later text events, such as whitespace after
							// the closing tag, from overwriting string1.
							tag = "";
						}
		
						if (((!twostrings) && (eventType == XmlPullParser.TEXT) && (tag
								.equals("string")))
								|| ((twostrings) && (eventType == XmlPullParser.TEXT) && (tag
										.equals("string2")))) {
							found2 = true;
							if (!twostrings)
								string1 = xpp.getText();
							else
								string2 = xpp.getText();
						}
					}
		
					// The visible label is always string1; a second label only goes to the
					// two-string KeyDefinition.
					String label = string1;
		
					// The LabelButton is a separate view added to the layout and tied to its
					// button through setTarget.
					LabelButton l = new LabelButton(this.getBaseContext());
					l.setText(label);
					l.setTarget(b);
					layout.addView(l);

					KeyDefinition keydef = null;
					
					if (!twostrings) {
						keydef = new KeyDefinition(this, b, l, label, i);
					} else {
						keydef = new KeyDefinition(this, b, l, string1, string2, i);
					}
					
					// If the parser throws, the loop stops at that key, and it and all later keys
					// get no listeners and no map entry.
					buttons.put(buttonIds[i], keydef);
				}
		
			}
	
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		}

		// Apply the full screen preference.
        this.toggleFullScreen();

		// Decides whether the Introduction help opens at the end of onCreate.
		this.showHelp = Preferences.isFirstRun(getBaseContext());

		// Show the backspace hint once.
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
	    // "DeleteHelp" is written true and committed before the dialog shows, so the backspace
	    // hint appears only on the first launch that finds it unset.
	    boolean firstTime = appPrefs.getBoolean("DeleteHelp", false);
	    if (!firstTime) {
	    	SharedPreferences.Editor ed = appPrefs.edit();
	    	ed.putBoolean("DeleteHelp", true);
	    	ed.commit();
	    	
	    	showDeleteHelp = true;
	    }
	    
	    if (showDeleteHelp) {
	    	AlertDialog dd = new AlertDialog.Builder(this).create();
	    	dd.setTitle("About BACKSPACE!");
	    	dd.setMessage("To 'backspace' one digit at a time: swipe from left to right on the display to delete one digit per swipe - OR - double-tap on the display to delete one digit per double-tap.");
	    	dd.setButton(getBaseContext().getString(R.string.numbersettings_ok), new LaureneUpdateListener(this));
	    	dd.show();
	    }
	    
		// Start the license check.
		String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
	
		// licenseCallback receives the check's outcome. The object passed as the checker's second
		// argument is built from GLOBAL.dataBytes, the package name and this device's ANDROID_ID.
		this.licenseCallback = new LicenseCallback(this, (byte) 0);
			LicenseCheckCallback mLicenseCheckerCallback = new LicenseCheckCallback(this, new AESObfuscator(GLOBAL.dataBytes, getPackageName(), androidId));
	
			licenseChecker =
			    new LicenseChecker(
			        this, mLicenseCheckerCallback, "YOUR_BASE64_PUBLIC_KEY");
	
			// checkAccess returns at once; the outcome arrives later through licenseCallback, and
			// the checker is released in onDestroy.
			licenseChecker.checkAccess(this.licenseCallback);

		// Only listed device ids may run this build.
		if (GLOBAL.enabled) {
			TelephonyManager XX = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
	        String BB = XX.getDeviceId(); 
			   
	        // A device matches when an identifier is the same reference as the device id, or
	        // equals it ignoring case; null entries are skipped.
	        boolean authorized = false;
	        for (int i = 0; i < GLOBAL.identifiers.length; i++) {
					if (GLOBAL.identifiers[i] == BB) {
						authorized = true;
						break;
					} else if (GLOBAL.identifiers[i] != null) {
		        		if (GLOBAL.identifiers[i].equalsIgnoreCase(BB)) {
		        			authorized = true;
		        			break;
		        		}
		            }
			}
	        
			// On no match, an indeterminate progress dialog shows the protection text and an
			// ExitDelayThread is started with that dialog.
			if (!authorized) {
				ProgressDialog uidWarning = ProgressDialog.show(this, "", this.getBaseContext().getString(R.string.protection), true);
				(new ExitDelayThread(this, uidWarning)).start();
			}
		}

		// Opens the "Introduction" page with code 6; its return is handled in onActivityResult.
		if (this.showHelp) {
			Intent in = new Intent(this.activity, HelpView.class);
			in.putExtra("com.zenvavo.laurene4020.Arg", "Introduction");
			this.startActivityForResult(in, 6);
		}
	
		// Repaints once setup is done, so the display reflects the reset core and restored state.
		screen.invalidate();
	}

	@Override
	protected void onPause() {

	    // Saved on every pause, because an activity can be stopped later without reaching
	    // onDestroy.
	    Preferences.saveState(this.getBaseContext());

		super.onPause();
	}

	@Override
	protected void onDestroy() {

		Preferences.saveState(this.getBaseContext());
		
		GLOBAL g = ((GLOBAL)getApplicationContext());
		// Undoes the push made in onCreate so GLOBAL's push and pop stay balanced.
		g.pop();
		
		super.onDestroy();

		// The checker is created in onCreate; the null check covers a destroy that comes before it
		// was set.
		if (licenseChecker != null)
			licenseChecker.onDestroy();
	}
}
