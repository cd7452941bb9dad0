/*
 * Java binding to a native calculator engine loaded from the calccore library. Most methods are
 * static native calls, so the engine's state lives on the native side and every caller shares it.
 * Callers pick a model with Init, feed keys through KeyPress, then read back display strings,
 * annunciators and tape entries. Preferences move in direct ByteBuffers sized by the engine. The
 * nested Context class wraps a native handle, so a whole engine state can be created, exported,
 * saved and restored. The constants follow engine-side numbering for preference types, actions,
 * units, annunciators and models.
 */
package com.zenvavo.laurene.calccore;

import com.zenvavo.laurene.util.LanguageStrings;

import java.nio.ByteBuffer;

public class CalcCore{

    static{
        // Runs once, when the class is first used, and every native method below needs it. If the
        // library cannot be found, an UnsatisfiedLinkError is thrown and no native call can work.
        System.loadLibrary("calccore");
    }

    // :Begin preferences data structures

    public class prefType {
        public static final int ptLength = 0;
        public static final int ptArea = 1;
        public static final int ptVolume = 2;
        public final static int ptMultiChoice = 3;
        public final static int ptOnOff = 4;
        public final static int ptAngle = 5;
        public final static int ptWeightVolume = 6;
        public final static int ptUnknown = -1;
    }

    public class prefAction {
        static final int UnknownAction = -1;
        static final int DenominatorAccuracy = 0;
        static final int AreaUnit = 1;
        static final int VolumeUnit = 2;
        static final int Headroom = 3;
        static final int RakeAscending = 4;

        static final int ArchStud = 5;
        static final int RafterAscending = 6;
        static final int RafterAlignment = 7;

        static final int ExponentEnabled = 8;
        static final int LinearMetric = 9;
        static final int DecimalPlaces = 10;
        static final int Fraction = 11;
        static final int RiserHeight = 12;
        static final int FloorThickness = 13;
        static final int TreadWidth = 14;
        static final int BlockArea = 15;
        static final int BlockLength = 16;
        static final int CenterSpacing = 17;
        static final int FootingArea = 18;

        static final int SpringAngle = 19;
        static final int WeightVolume = 20;
        static final int HBlockArea = 21;
        static final int HBlockLength = 22;
        static final int CustomTileSize = 23;
        static final int GroutWidth = 24;
        static final int PaintCoverage = 25;
        static final int StudSpacing = 26;
        static final int BoardSpacing = 27;
        static final int PostSpacing = 28;
        static final int WeightVolumeWater = 29;
        static final int RebarInset = 30;
        static final int RebarSpacing = 31;
        static final int LoadSize = 32;
        static final int BagSize = 33;
    }

    public class prefUnit {
        /**
         * Unit codes start at 100, above every prefAction value, which run from -1 to 33.
         */
        public static final int MTperM3 = 100;
        public static final int kgperM3 = 101;
        public static final int TperYd3 = 102;
        public static final int LbperYd3 = 103;
        public static final int LbperFt3 = 104;
        public static final int gpercm3 = 105;
    }

    public class prefData {
        int choice;
        prefType type;
        String str;
    }

    // :End preferences data structures

    // :Begin CalcCore API
    public native static boolean KeyPressWidget(int iWidgetKeyCode);

    public native static boolean KeyPress(int keyCode, boolean isUnitKey);
    // :End CalcCore API


    // :Begin Tape data structures

    public class creg {
        int idim;
        double dvalue;
        int ixUnit;
        int iOperation;
        int iDecimalPlaces;
        boolean bIsOpenParen;
    }

    /**
     * Annunciator indices run from 0 to 17 and numAnnunc below is their count. UnitModel reads
     * indices 3 and up, where AN_PER at 7 and AN_CU at 8 get special handling.
     */
    public static final int AN_STOR=0;
    public static final int AN_YIELD=1;
    public static final int AN_MEMORY=2;
    public static final int AN_KG=3;
    public static final int AN_L=4;
    public static final int AN_LB=5;
    public static final int AN_TON=6;
    public static final int AN_PER=7;
    public static final int AN_CU=8;
    public static final int AN_SQ=9;
    public static final int AN_FEET=10;
    public static final int AN_YD=11;
    public static final int AN_K2=12;
    public static final int AN_C=13;
    public static final int AN_M1=14;
    public static final int AN_M2=15;
    public static final int AN_EMPTY=16;
    public static final int AN_INCH=17;

    public native static int tapeAction(int index);
    public native static int tapeSymbols(int which);
    public native static int numEntriesTape();
    public native static boolean readTape(int which);
    public native static int numEntriesExpandedTape();
    public native static boolean readExpandedTape(int which);

    /**
     * Equals the number of AN_ indices, so a loop from 0 to numAnnunc - 1 visits each annunciator
     * once.
     */
    public static final int numAnnunc = 18;


    // :End Tape data structures

    // :Begin Calculator data structures

    public final static int eCalcCamillaPro = 0;
    public final static int eCalcTrig = 1;
    public final static int eCalcCM4 = 2;
    public final static int eCalcClassic = 3;
    public final static int eCalcMMClassic = 4;
    public final static int eCalcMeasureMasterPro = 5;

    public static final int eCalcConcrete = 8;
    public static final int eCalcHeavy = 9;
    public static final int eCalcUMM = 10;
    public static final int eCalcUMM2 = 11;
    public static final int eCalcMadonnaPro = 12;
    public static final int eCalcMadonna5 = 13;

    /**
     * Each value is a single bit, so several can be combined with bitwise OR into one int.
     */
    static final int fgIsTrig = 0x01;
    static final int fgIsCamilla4 = 0x02;
    static final int fgIsClassic = 0x01;
    static final int fgIsMMClassic = 0x04;

    // :End Calculator data structures


    public native static double GetVersion();



    public native static void PitchFormatReset();

    public native static String GetUpper(int which);

    public native static String GetMainDisplay();
    public native static String GetNumerator();
    public native static String GetDenominator();
    public native static String GetInchDisplay();

    public native static boolean UAnnuncHasNum();

    public native static String tapeUAnnunc(int which);

    public native static void resetTapeorPref();

    public native static void setStackUnit(int unit);

    public native static void setNumRepeats(int repeats);

    public native static void DisplayCopy();

    public native static boolean isConvert();

    public native static boolean isUnitKey();

    public native static boolean isError();

    public native static boolean is1sMessage();

    public native static boolean isPreferences();

    public native static boolean isTape();

    public native static boolean isBalanced(boolean strict);

    public native static void clearRecall();

    public native static void clearStore();

    public native static void clearConvert();

    /**
     * Takes one of the eCalc model values above. Context.resetAndRestore calls it before
     * TotalReset.
     */
    public native static boolean Init(int model);



    public native static boolean SetFlags(int flags);

    public native static void ClearRegister(int regnum, boolean clearAll );



    public native static int getNextNewest(boolean bSkip1);

    public native static int getNewest(boolean bSkip1);



    public native static String GetAnnunciator(int which);

    public native static void updateDisplay();

    public native static void updateStackDisplay();

    public native static String GetScreen(int which);

    public native static void DrywallOrder();

    public native static void ConvertFromDMS();

    public native static boolean TotalReset();



    public native static void applyAreaVolumePreferenceAT(int which);

    // :Begin Preferences helper API
    public native static int sizePrefData();
    /**
     * Allocates a direct buffer of exactly the size the engine reports for one preference record.
     * The ByteBuffer parameters of readPreferences, writePreferences, readPreferenceInt and
     * setPreference take a buffer in this form.
     */
    public static ByteBuffer allocatePreference() {
        return ByteBuffer.allocateDirect(sizePrefData());
    }
    public native static int readPreferenceInt(ByteBuffer buffer);


    public native static int readPreferences(String text, ByteBuffer data, boolean bDefaults);

    public native static boolean writePreferences(String prefName, ByteBuffer data);
    // :End Preferences helper API

    // prefences directly on preference buffer
    public native static void setPreference(ByteBuffer buffer, int choice);

    /**
     * Engine text in the app's language.
     */
    public String translate(String text) {
        // Looks the engine text up in the shared LanguageStrings table. format relies on it for
        // both whole and split titles.
        return LanguageStrings.LANGUAGE_STRINGS.getMessage(text);
    }

    /**
     * A display or tape title in the app's language. When the units carry a number, only the
     * leading non-digit run is translated, with '#' standing for the number that follows it.
     */
    public String format(String text) {
        // split is the length of the leading run of non-digits. For "ab 12", the regex strips "ab
        // " and leaves "12", so split is 5 - 2 = 3.
        int split = text.length() - text.replaceAll("^[^\\d]*", "").length();
        // When the units carry no number, or the text starts with a digit or is empty (split 0),
        // the whole text is translated as it is.
        if (!UAnnuncHasNum() || split == 0) {
            return translate(text);
        }
        // Continuing the example, "ab #" is translated and each '#' in the result becomes "12".
        // When the text has no digits at all, split equals its length and '#' is replaced by an
        // empty string.
        return translate(text.substring(0, split) + "#").replace("#", text.substring(split));
    }


    // :Begin context API

    public static native int createContext();

    static native int createContextWithData(byte[][] data);

    public static native void destroyContext(int contextHandle);

    public static native byte[][] exportContext(int contextHandle);

    public static native int updateContextWithData(int contextHandle, byte[][] data);

    public static native void restoreContext(int contextHandle);

    public static native void saveContext(int contextHandle);

    public static native void writePreferencesContext(int contextHandle, String prefName, ByteBuffer data);

    /**
     * Owns one native context handle, made by either constructor and passed to every call. The
     * engine holds the state and this object only forwards the handle.
     */
    public static class Context {
        // native handle of this context
        private final int handle;
        public Context(){
            handle = createContext();
        }

        /**
         * Takes the same byte[][] shape that exportContext returns.
         */
        public Context(byte[][] data){
            handle = createContextWithData(data);
        }
        public void destroy(){
            destroyContext(handle);
        }
        public byte[][] exportContext(){
            return CalcCore.exportContext(handle);
        }

        public void updatewithdata(byte[][] data){
            // The int returned by the native update is discarded.
            updateContextWithData(handle, data);
        }

        public void save(){ saveContext(handle); }

        public void restore(){
            // updateDisplay runs right after restoreContext, so the display is rebuilt from the
            // restored state before anything reads it.
            restoreContext(handle);
            updateDisplay();
        }

        public void resetAndRestore(int model){
            // The order matters. Init picks the model and TotalReset clears the engine, so restore
            // runs last, on top of a freshly initialized and reset engine.
            CalcCore.Init(model);
            TotalReset();
            restore();
        }

        public void writePreferences(String prefName, ByteBuffer data){
            writePreferencesContext(handle, prefName, data);
        }

        /**
         * Clears by sending key code 41 through KeyPress, flagged as a unit key, the same path a
         * pressed key takes.
         */
        public void clear(){ KeyPress(41, true); }
    }
    // :End context API

}
