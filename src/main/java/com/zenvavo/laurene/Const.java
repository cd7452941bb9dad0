/*
 * Holds app-wide constants: a salt byte array and three enums. The enums name calculator keys for
 * analytics, errors the API can be made to force, and the subscription migration phase. SALT is
 * the same array object as GLOBAL.dataBytes, not a copy, so a write through either name is seen
 * through both.
 */
package com.zenvavo.laurene;

import com.zenvavo.laurene4020.GLOBAL;

public final class Const {
    /**
     * The licence obfuscator's salt: the same bytes as the older version's GLOBAL.dataBytes.
     */
    public static final byte[] SALT = GLOBAL.dataBytes;

    /**
     * Calculator keys whose presses are logged to analytics.
     */
    public enum CalculatorKey {
        /**
         * Each key is identified by its constant name as written; reordering the constants changes
         * only their ordinal() values.
         */
        Run, Rise, Pitch, Diag, HipV, CompMiter, Stair, Arc, Circ, Jack, Meter, Sine, Cos, Tan, X10Y, Slope,
        RWall, Polygon, Roof, IrPitch, SpringAngle, RiserLimited, Radius, ColumnCone, IrJack, Blocks, Footing,
        Drywall, ArcSine, ArcCos, ArcTan, Cm, BdFt, Mm, Lbs, Studs, Tons, Kg, Acre, MetTons, Cost, DmsDeg,
        Length, Width, Height, Yds, Feet, Inch, Fraction
    }

    /**
     * An error the API may be told to force; None forces nothing.
     */
    public enum ApiForcedError {
        None
    }

    /**
     * Where the app stands in the move to subscriptions: Default decides by the first
     * subscription version, the others force the answer.
     */
    public enum SubscriptionMigrationPhase {
        Default, BeforeSubscriptions, AfterSubscriptions
    }
}
