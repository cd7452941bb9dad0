/*
 * Turns gestures on a ScreenView into ScreenActions calls: a double tap calls onDoubleTap, and a
 * fast, mostly horizontal rightward fling calls onSwipe. ScreenView builds it in setActionListener
 * and feeds touch events through a GestureDetector.
 */
package com.zenvavo.laurene4020.objects;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class ScreenGestureListener implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener 
{

    final ScreenView view;
    ScreenActions listener;
    
    
    ScreenGestureListener(ScreenView view, ScreenActions listener)
    {
        this.view = view;
        this.listener = listener;
    }
    
    @Override
    public final boolean onDoubleTap(MotionEvent e)
    {
        this.listener.onDoubleTap();
        return true;
    }

    @Override
    public final boolean onDoubleTapEvent(MotionEvent e)
    {
        return false;
    }

    @Override
    public final boolean onDown(MotionEvent e)
    {
        // Returning true for the down event makes the detector claim the touch, so the later
        // events needed for flings and double taps arrive.
        return true;
    }

    @Override
    public final boolean onFling(
            MotionEvent e1,
            MotionEvent e2,
            float velocityX, float velocityY)
    {
        // Both velocities are scaled by 0.2. A raw horizontal speed of at least 1000 px/s with
        // vertical at most 450 px/s counts as a swipe; velocityX 1200 gives vx 240, which passes.
        float vx = 0.4f * velocityX / 2;
        float vy = 0.4f * velocityY / 2;
        if (Math.abs(vx) >= 200 && Math.abs(vy) <= 90)
        {
            if (vx <= 0)
            {
                // A leftward swipe has no action.
            }
            else
                this.listener.onSwipe();
        }
        return true;
    }

    @Override
    public final void onLongPress(MotionEvent e)
    {
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public final void onShowPress(MotionEvent e)
    {
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e)
    {
        return false;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }
    
}
