package com.zenvavo.laurene4020.activities;

import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene4020.objects.ScreenActions;

// Screen gesture listener for the main calculator.
final class LaureneButtonListener implements ScreenActions {

    final Laurene laurene;

    // Constructor.
    LaureneButtonListener(final Laurene laurene) {
        super();
        this.laurene = laurene;
    } // end constructor

    @Override
    public final void onDoubleTap() {
        // Double tap and swipe both send key 39 with the flag true. The number settings view sends
        // false on swipe.
        CalcCore.KeyPress(39, true);
        laurene.screen.invalidate();
    } // end onDoubleTap method.

    @Override
    public final void onSwipe() {
        CalcCore.KeyPress(39, true);
        laurene.screen.invalidate();
    } // end onSwipe method.

} // end LaureneButtonListener
