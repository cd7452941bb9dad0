/*
 * Callbacks fired for a rightward fling and a double tap.
 */
package com.zenvavo.laurene4020.objects;

public interface ScreenActions 
{
    void onSwipe();
    void onDoubleTap();    
}
