package com.elsarix.extension.application.keyboard;

import android.graphics.Rect;

/**
 * Handed in by the monitor's caller. The bounds are the keyboard's rectangle in the window; the
 * orientation is the activity's Configuration orientation.
 */
public interface KeyboardSizeChangeListener
{
    /**
     * Called on each frame of the keyboard's animation.
     */
    void onKeyboardSizeChanging( Rect bounds, int orientation );

    /**
     * Called once the keyboard has been shown or hidden.
     */
    void onKeyboardSizeChanged( Rect bounds, int orientation );
}
