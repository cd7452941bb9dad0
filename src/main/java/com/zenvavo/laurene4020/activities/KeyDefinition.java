package com.zenvavo.laurene4020.activities;

import com.zenvavo.laurene4020.objects.LabelButton;
import com.zenvavo.laurene4020.objects.UIButton;

// Maintains the UI elements associated with each button.
final class KeyDefinition {

    private UIButton button;
    private LabelButton labelButton;
    private String caption;
    private String subCaption;
    private int keyCode;
    final Laurene laurene;

    // Constructor: Without a sub caption.
    KeyDefinition(final Laurene laurene, final UIButton button, final LabelButton labelButton,
                  final String caption, final int keyCode) {
        super();
        this.laurene = laurene;
        this.button = button;
        this.labelButton = labelButton;
        this.caption = caption;
        // Without a sub caption the field holds an empty string, never null.
        subCaption = "";
        this.keyCode = keyCode;
    } // end constructor

    // Constructor: With a sub caption.
    KeyDefinition(final Laurene laurene, final UIButton button, final LabelButton labelButton,
                  final String caption, final String subCaption, final int keyCode) {
        super();
        this.laurene = laurene;
        this.button = button;
        this.labelButton = labelButton;
        this.caption = caption;
        this.subCaption = subCaption;
        this.keyCode = keyCode;
    } // end constructor

    // Returns the keyCode.
    public final int getKeyCode() {
        // This code is sent to CalcCore on a click, and on a long press it indexes the help
        // tables.
        return keyCode;
    } // end getKeyCode method.

    // Redraws the button and its label.
    public final void refresh() {
        // Both the button and its separate label view are redrawn.
        button.invalidate();
        labelButton.invalidate();
    } // end refresh method.

} // End KeyDefinition
