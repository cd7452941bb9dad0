package com.zenvavo.laurene4020.activities;

import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene4020.objects.ScreenActions;

// Screen gesture listener for the number settings view.
final class NumberSettingsButtonListener implements ScreenActions {

    final NumberSettings settings;

    // Constructor.
    NumberSettingsButtonListener(final NumberSettings settings) {
        super();
        this.settings = settings;
    } // end constructor

    @Override
    public final void onDoubleTap() {
        CalcCore.KeyPress(39, true);
        settings.screen.invalidate();
    } // end onDoubleTap method.

    @Override
    public final void onSwipe() {
        // Unlike double tap and the main calculator's gestures, swipe here sends key 39 with the
        // flag false.
        CalcCore.KeyPress(39, false);
        settings.screen.invalidate();
    } // end onSwipe method.

} // end NumberSettingsButtonListener
