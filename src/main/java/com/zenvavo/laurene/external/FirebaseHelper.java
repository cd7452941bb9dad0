/*
 * Turns calculator key presses and other named UI actions into analytics events sent through
 * FirebaseAnalytics. A CalculatorKey press goes through buttonEventName, which picks an event name
 * from the constants in FirebaseEvent.Name. That name passes to the String overload of
 * logButtonPressEvent and on to logEvent, which builds a Bundle and hands it to the analytics
 * instance obtained from the given Context. Keys with no mapped name are dropped without logging,
 * so a new key needs both a constant and a switch case. No state is kept between calls.
 */
package com.zenvavo.laurene.external;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.zenvavo.laurene.Const;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Groups static helpers only; nothing here holds instance state.
 */
public final class FirebaseHelper {
    /**
     * Namespace for event name strings; the nested Name class carries every value the key path
     * passes to FirebaseAnalytics.logEvent.
     */
    public final static class FirebaseEvent {

        /**
         * Each string is the exact event name recorded in analytics. Changing a value makes later
         * events arrive under a different name than earlier ones, while renaming the Java
         * identifier has no such effect.
         */
        public final static class Name {
            
            /**
             * Reached from the Lbs key in buttonEventName, not from a key named Pounds.
             */
            public static final String PRESSED_POUNDS = "pounds_button";

            /**
             * This group of help, skip and tape names has no case in buttonEventName, so these
             * names can reach analytics only when passed directly to the String overloads.
             */
            public static final String PRESSED_HELP = "help_main";
            public static final String PRESSED_SKIP = "skip_button";
            public static final String PRESSED_SAVE_TAPE = "save_tape";
            public static final String PRESSED_LOAD_TAPE_LIST = "open_saved_tapes";
            public static final String PRESSED_EMAIL_TAPE = "email_tape";

            public static final String PRESSED_PITCH = "pitch_button";
            public static final String PRESSED_RISE = "rise_button";
            public static final String PRESSED_RUN = "run_button";
            public static final String PRESSED_DIAG = "diag_button";
            public static final String PRESSED_HIP_V = "hipv_button";
            public static final String PRESSED_COMP_MITER = "comp_miter_button";
            public static final String PRESSED_STAIR = "stair_button";
            public static final String PRESSED_ARC = "arc_button";
            public static final String PRESSED_CIRC = "circ_button";
            public static final String PRESSED_JACK = "jack_button";
            public static final String PRESSED_METER = "meter_button";
            public static final String PRESSED_LENGTH = "length_button";
            public static final String PRESSED_WIDTH = "width_button";
            public static final String PRESSED_HEIGHT = "height_button";
            public static final String PRESSED_SINE = "sine_button";
            public static final String PRESSED_COS = "cosine_button";
            public static final String PRESSED_TAN = "tangent_button";
            public static final String PRESSED_YARD = "yard_button";
            public static final String PRESSED_FEET = "feet_button";
            public static final String PRESSED_INCH = "inch_button";
            public static final String PRESSED_FRACTION = "fraction_button";
            public static final String PRESSED_X_10_Y = "x10y_button";
            public static final String PRESSED_SLOPE = "slope_button";
            public static final String PRESSED_R_WALL = "rwall_button";
            public static final String PRESSED_POLYGON = "polygon_button";
            public static final String PRESSED_ROOF = "roof_button";
            public static final String PRESSED_IR_PITCH = "irregular_pitch_button";
            public static final String PRESSED_SPRING_ANGLE = "spring_angle_button";
            public static final String PRESSED_RISER_LIMITED = "riser_limited_button";
            public static final String PRESSED_RADIUS = "radius_button";
            public static final String PRESSED_COLUMN_CONE = "column_cone_button";
            public static final String PRESSED_IR_JACK = "irregular_jack_button";
            public static final String PRESSED_BLOCK = "blocks_button";
            public static final String PRESSED_FOOTING = "footing_button";
            public static final String PRESSED_DRYWALL = "drywall_button";
            public static final String PRESSED_ARCSINE = "arcsine_button";
            public static final String PRESSED_ARCCOS = "arccosine_button";
            public static final String PRESSED_ARCTAN = "arctangent_button";

            public static final String PRESSED_CENTIMETER = "centimeter_button";
            public static final String PRESSED_BOARD_FEET = "board_feet_button";
            public static final String PRESSED_MILLIMETER = "millimeter_button";

            public static final String PRESSED_STUDS = "studs_button";
            public static final String PRESSED_TON = "ton_button";
            public static final String PRESSED_KILOGRAM = "kilogram_button";
            public static final String PRESSED_ACRE = "acre_button";
            public static final String PRESSED_METRIC_TON = "metric_ton_button";

            public static final String PRESSED_COST = "cost_button";
            public static final String PRESSED_DMS_DEG = "dms_deg_button";

            /**
             * Also outside the key switch; it is logged by name like the group above.
             */
            public static final String SUBSCRIBED = "subscribe_button";
        }
    }
    
    /**
     * Maps a key to its event name with one switch case per handled key. Any CalculatorKey
     * constant not listed here falls out of the switch and yields null, so callers must treat null
     * as "do not log".
     */
    private static String buttonEventName(Const.CalculatorKey key) {
        // A null key throws NullPointerException here before any case is tried; the @NonNull on
        // the public caller states that contract.
        switch (key) {
            case Run:
                return FirebaseEvent.Name.PRESSED_RUN;

            case Rise:
                return FirebaseEvent.Name.PRESSED_RISE;

            case Pitch:
                return FirebaseEvent.Name.PRESSED_PITCH;

            case Diag:
                return FirebaseEvent.Name.PRESSED_DIAG;

            case HipV:
                return FirebaseEvent.Name.PRESSED_HIP_V;

            case CompMiter:
                return FirebaseEvent.Name.PRESSED_COMP_MITER;

            case Stair:
                return FirebaseEvent.Name.PRESSED_STAIR;

            case Arc:
                return FirebaseEvent.Name.PRESSED_ARC;

            case Circ:
                return FirebaseEvent.Name.PRESSED_CIRC;

            case Jack:
                return FirebaseEvent.Name.PRESSED_JACK;

            case Meter:
                return FirebaseEvent.Name.PRESSED_METER;

            case Sine:
                return FirebaseEvent.Name.PRESSED_SINE;

            case Cos:
                return FirebaseEvent.Name.PRESSED_COS;

            case Tan:
                return FirebaseEvent.Name.PRESSED_TAN;

            case X10Y:
                return FirebaseEvent.Name.PRESSED_X_10_Y;

            case Slope:
                return FirebaseEvent.Name.PRESSED_SLOPE;

            case RWall:
                return FirebaseEvent.Name.PRESSED_R_WALL;

            case Polygon:
                return FirebaseEvent.Name.PRESSED_POLYGON;

            case Roof:
                return FirebaseEvent.Name.PRESSED_ROOF;

            case IrPitch:
                return FirebaseEvent.Name.PRESSED_IR_PITCH;

            case SpringAngle:
                return FirebaseEvent.Name.PRESSED_SPRING_ANGLE;

            case RiserLimited:
                return FirebaseEvent.Name.PRESSED_RISER_LIMITED;

            case Radius:
                return FirebaseEvent.Name.PRESSED_RADIUS;

            case ColumnCone:
                return FirebaseEvent.Name.PRESSED_COLUMN_CONE;

            case IrJack:
                return FirebaseEvent.Name.PRESSED_IR_JACK;

            case Blocks:
                return FirebaseEvent.Name.PRESSED_BLOCK;

            case Footing:
                return FirebaseEvent.Name.PRESSED_FOOTING;

            case Drywall:
                return FirebaseEvent.Name.PRESSED_DRYWALL;

            case ArcSine:
                return FirebaseEvent.Name.PRESSED_ARCSINE;

            case ArcCos:
                return FirebaseEvent.Name.PRESSED_ARCCOS;

            case ArcTan:
                return FirebaseEvent.Name.PRESSED_ARCTAN;

            case Cm:
                return FirebaseEvent.Name.PRESSED_CENTIMETER;

            case BdFt:
                return FirebaseEvent.Name.PRESSED_BOARD_FEET;

            case Mm:
                return FirebaseEvent.Name.PRESSED_MILLIMETER;

            case Lbs:
                return FirebaseEvent.Name.PRESSED_POUNDS;

            case Studs:
                return FirebaseEvent.Name.PRESSED_STUDS;

            case Tons:
                return FirebaseEvent.Name.PRESSED_TON;

            case Kg:
                return FirebaseEvent.Name.PRESSED_KILOGRAM;

            case Acre:
                return FirebaseEvent.Name.PRESSED_ACRE;

            case MetTons:
                return FirebaseEvent.Name.PRESSED_METRIC_TON;

            case Cost:
                return FirebaseEvent.Name.PRESSED_COST;

            case DmsDeg:
                return FirebaseEvent.Name.PRESSED_DMS_DEG;

            case Length:
                return FirebaseEvent.Name.PRESSED_LENGTH;

            case Width:
                return FirebaseEvent.Name.PRESSED_WIDTH;

            case Height:
                return FirebaseEvent.Name.PRESSED_HEIGHT;

            case Yds:
                return FirebaseEvent.Name.PRESSED_YARD;

            case Feet:
                return FirebaseEvent.Name.PRESSED_FEET;

            case Inch:
                return FirebaseEvent.Name.PRESSED_INCH;

            case Fraction:
                return FirebaseEvent.Name.PRESSED_FRACTION;
        }

        // Reached for every key not matched above.
        return null;
    }
    
    /**
     * Entry point for calculator keys: it resolves the name, then delegates to the String
     * overload.
     */
    public static void logButtonPressEvent(@NonNull Context context, @NonNull Const.CalculatorKey key) {
        String buttonEventName = buttonEventName(key);

        // Unmapped keys stop here silently, so a missing switch case shows up only as absent
        // events, never as an error.
        if (buttonEventName != null) {
            logButtonPressEvent(context, buttonEventName);
        }
    }

    /**
     * Logs a raw event name; it is used both by the key overload and for names that have no
     * CalculatorKey.
     */
    public static void logButtonPressEvent(@NonNull Context context, @NonNull String buttonName) {
        // The literal "button_name" goes in as the third argument, so every button event carries
        // that same string under ITEM_NAME. The button itself is told apart only by the event
        // name.
        logEvent(context, buttonName, "button_name");
    }

    /**
     * Builds one Bundle per call holding a single string parameter. The paramName argument is the
     * stored value, and its key is always FirebaseAnalytics.Param.ITEM_NAME. For example,
     * logEvent(ctx, "roof_button", "button_name") records event roof_button with item_name set to
     * button_name.
     */
    public static void logEvent(@NonNull Context context, @NonNull String event, @NonNull String paramName) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, paramName);
        firebaseAnalytics.logEvent(event, params);
    }
}
