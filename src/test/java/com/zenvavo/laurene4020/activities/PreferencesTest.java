package com.zenvavo.laurene4020.activities;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;


import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene4020.GLOBAL;
import com.zenvavo.laurene4020.calccore.DisplayFormatter;
import com.zenvavo.laurene4020.io.StringByteCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older version's saved state and grace period rules. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedStateThatDoesNotDecodeOrFitIsIgnored() {
        GLOBAL global = (GLOBAL) context;
        global.push();
        CalcCore.TotalReset();
        CalcCore.KeyPress(7, true);
        Preferences.saveState(context);

        CalcCore.KeyPress(46, true);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("context1", "%not base64%").commit();
        Preferences.restoreState(context);
        assertEquals("0", new DisplayFormatter((byte) 0).format(1));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("context1", StringByteCodec.encode(new byte[3])).commit();
        Preferences.restoreState(context);
        assertEquals("0", new DisplayFormatter((byte) 0).format(1));
        global.pop();
    }

    @Test
    public void gracePeriodShortensToFiveSeconds() {
        int[] expected = { 25000, 20000, 15000, 10000, 5000, 5000 };
        for (int period : expected) assertEquals(period, Preferences.getGracePeriod(context));
    }
}
