package com.zenvavo.laurene.calccore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvavo.laurene4020.calccore.DisplayFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

/** The rules of the engine that both calculators rest on, through CalcCore. */
@RunWith(RobolectricTestRunner.class)
public class CalcCoreTest {
    private static final int FT = 36, IN = 37, BAR = 38, EQ = 14, PLUS = 11, TIMES = 12, DIVIDE = 13, CLEAR = 46;

    @Before
    public void reset() {
        CalcCore.Init(5);
        CalcCore.TotalReset();
    }

    private static void keys(int... keys) {
        for (int key : keys) CalcCore.KeyPress(key, true);
    }

    private static String display() {
        return new DisplayFormatter((byte) 0).format(1);
    }

    private static boolean warning() {
        return CalcCore.GetAnnunciator(1).length() > 0;
    }

    @Test
    public void dimensionsFollowTheOperation() {
        keys(2, FT, TIMES, 3, FT, EQ);
        assertEquals("6 sq ft", display());
        keys(CLEAR, 6, FT, DIVIDE, 2, FT, EQ);
        assertEquals("3", display());
        assertFalse(warning());
        keys(CLEAR, 5, FT, PLUS, 3, EQ);
        assertTrue(warning());
        keys(CLEAR, 31);
        assertTrue(warning());
    }

    @Test
    public void fractionsAreRoundedToTheAccuracyPreference() {
        keys(1, BAR, 3, IN, EQ);
        assertEquals("5", CalcCore.GetNumerator());
        assertEquals("/16", CalcCore.GetDenominator());

        ByteBuffer buffer = CalcCore.allocatePreference();
        assertEquals(CalcCore.prefType.ptMultiChoice, CalcCore.readPreferences("DenominatorAccuracy", buffer, false));
        CalcCore.setPreference(buffer, 9);
        assertFalse(CalcCore.writePreferences("DenominatorAccuracy", buffer));
        CalcCore.setPreference(buffer, 5);
        assertTrue(CalcCore.writePreferences("DenominatorAccuracy", buffer));
        keys(CLEAR, 1, BAR, 3, IN, EQ);
        assertEquals("21", CalcCore.GetNumerator());
        assertEquals("/64", CalcCore.GetDenominator());
    }

    @Test
    public void preferencesRefuseAValueOfTheWrongDimension() {
        ByteBuffer buffer = CalcCore.allocatePreference();
        keys(1, 100, EQ);
        assertEquals(CalcCore.prefType.ptLength, CalcCore.readPreferences("Headroom", buffer, false));
        assertFalse(CalcCore.writePreferences("Headroom", buffer));
        keys(CLEAR, 4, 0, EQ);
        assertEquals(CalcCore.prefType.ptAngle, CalcCore.readPreferences("SpringAngle", buffer, false));
        assertTrue(CalcCore.writePreferences("SpringAngle", buffer));
        keys(CLEAR);
        CalcCore.readPreferences("SpringAngle", buffer, true);
        assertEquals("40", display());
        assertEquals(CalcCore.prefType.ptUnknown, CalcCore.readPreferences("TrigMode", buffer, false));
        assertFalse(CalcCore.writePreferences("TrigMode", buffer));
    }

    @Test
    public void contextsSnapshotAndExportTheWholeState() {
        CalcCore.Context saved = new CalcCore.Context();
        keys(4, 2, 17);
        saved.save();
        keys(CLEAR, 7);
        CalcCore.TotalReset();
        saved.restore();
        assertEquals("42", display());
        keys(CLEAR, 18);
        assertEquals("42", display());

        byte[][] blocks = saved.exportContext();
        CalcCore.TotalReset();
        CalcCore.Context copy = new CalcCore.Context();
        copy.updatewithdata(blocks);
        copy.restore();
        assertEquals("42", display());
        saved.destroy();
        copy.destroy();
    }
}
