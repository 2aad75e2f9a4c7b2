/*
 * Tracks the on-screen keyboard on API 30 and later by following IME inset animations on the
 * activity's decor view, and reports a keyboard rectangle during and at the end of each animation.
 * start() installs a WindowInsetsAnimation.Callback. In it, onStart flags whether the animation
 * involves the IME, onProgress turns each frame's IME inset into _keyboardBounds through
 * updateKeyboardBounds and reports it as changing, and onEnd recomputes from the last frame's
 * insets and reports it as changed. The flags and _lastImeInsets are shared between these
 * callbacks, which rely on onStart running before onProgress and onEnd. updateSystemUiVisibility
 * refreshes the bounds without notifying, and close() drops the listener and removes the callback.
 */
package com.elsarix.extension.application.keyboard;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.widget.PopupWindow;

import com.elsarix.core.utils.FREUtils;
import com.elsarix.extension.application.utils.Errors;
import com.elsarix.extension.application.utils.Logger;

import java.util.List;

public class KeyboardMonitorAPI33
        extends PopupWindow
        implements KeyboardMonitor
{
    private static final String  TAG   = KeyboardMonitorAPI33.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Bounds start as (0,0,0,0), so the getters report zero until an IME animation or
     * updateSystemUiVisibility updates them.
     */
    public KeyboardMonitorAPI33( Activity activity )
    {
        this._activity = activity;
        this._parentView = activity.findViewById( android.R.id.content );
        this._keyboardBounds = new Rect( 0, 0, 0, 0 );

        this._handler = new Handler( Looper.getMainLooper() );
    }

    ///////////////////////////////////////////////////////

    @Override
    public void start()
    {
        Logger.d(TAG, "start()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            // Setting the callback replaces any animation callback already on the decor view.
            // DISPATCH_MODE_CONTINUE_ON_SUBTREE lets the decor view's children still receive the
            // same animation.
            _activity.getWindow().getDecorView().setWindowInsetsAnimationCallback(
                    new WindowInsetsAnimation.Callback( WindowInsetsAnimation.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE )
                    {

                        @Override
                        public void onPrepare( WindowInsetsAnimation animation )
                        {
                            Logger.d(TAG, "onPrepare()");
                        }

                        @Override
                        public WindowInsetsAnimation.Bounds onStart(
                                WindowInsetsAnimation animation,
                                WindowInsetsAnimation.Bounds bounds)
                        {
                            // The animation's type mask may cover several inset types, and a
                            // nonzero AND with ime() marks it as a keyboard animation. The show
                            // and hide flags are cleared so each animation sets its own direction.
                            _isKeyboardAnimating = (animation.getTypeMask() & WindowInsets.Type.ime()) > 0;
                            _isKeyboardShowing   = false;
                            _isKeyboardHiding    = false;
                            Logger.d(TAG, "WindowInsetsAnimation.Callback:onStart: %b", _isKeyboardAnimating);
                            return bounds;
                        }

                        @Override
                        public WindowInsets onProgress( WindowInsets windowInsets, List<WindowInsetsAnimation> list )
                        {
                            Insets currentImeInsets = windowInsets.getInsets( WindowInsets.Type.ime() );
                            // Non-IME animations, such as system bar changes, pass through without
                            // touching the bounds or the listener.
                            if (!_isKeyboardAnimating)
                            {
                                return windowInsets;
                            }

                            Logger.d(TAG, "WindowInsetsAnimation.Callback:onProgress: %s", currentImeInsets.toString());
                            // Direction is found by comparing with the previous frame's bottom
                            // inset. Example: 300 then 450 sets _isKeyboardShowing, and 450 then
                            // 300 sets _isKeyboardHiding. With no earlier insets stored, or an
                            // equal value, neither flag changes.
                            if (_lastImeInsets != null)
                            {
                                if (_lastImeInsets.bottom < currentImeInsets.bottom)
                                {
                                    _isKeyboardShowing = true;
                                }
                                else if (_lastImeInsets.bottom > currentImeInsets.bottom)
                                {
                                    _isKeyboardHiding = true;
                                }
                            }

                            // The listener is notified on every animation frame, so it sees the
                            // keyboard rectangle grow or shrink step by step.
                            updateKeyboardBounds( currentImeInsets );
                            int orientation = _activity.getResources().getConfiguration().orientation;
                            if (_listener != null)
                            {
                                _listener.onKeyboardSizeChanging( _keyboardBounds, orientation );
                            }

                            // Stored after the update so the next frame compares against this one,
                            // and so onEnd can reuse the final frame's insets.
                            _lastImeInsets = currentImeInsets;
                            return windowInsets;
                        }

                        @Override
                        public void onEnd( WindowInsetsAnimation animation )
                        {
                            Logger.d(TAG, "WindowInsetsAnimation.Callback:onEnd: %b", _isKeyboardAnimating);

                            // onEnd changes nothing for a non-IME animation. For an IME animation,
                            // the bounds from the last onProgress insets are recomputed against
                            // the current visible frame and sent as the settled size.
                            if (!_isKeyboardAnimating)
                            {
                                return;
                            }

                            updateKeyboardBounds( _lastImeInsets );
                            int orientation = _activity.getResources().getConfiguration().orientation;
                            if (_listener != null)
                            {
                                _listener.onKeyboardSizeChanged( _keyboardBounds, orientation );
                            }

                            // The direction flags are cleared once the animation ends, and onStart
                            // clears them again for the next one.
                            if (_isKeyboardShowing)
                            {
                                _isKeyboardShowing = false;
                            }
                            else if (_isKeyboardHiding)
                            {
                                _isKeyboardHiding = false;
                            }
                        }

                    });
        }
    }

    /**
     * Builds _keyboardBounds as a rectangle across the decor view's width, starting at the bottom
     * of its visible display frame and as tall as the IME bottom inset. A null argument makes it
     * read the decor view's current root insets. An exception anywhere in the calculation is
     * handed to Errors.handleException and leaves the previous bounds in place.
     */
    private void updateKeyboardBounds( Insets imeInsets )
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            View decorView = _activity.getWindow().getDecorView();
            Rect decorFrame = new Rect();
            decorView.getWindowVisibleDisplayFrame( decorFrame );

            // The frame of the view from FREUtils.getAIRWindowSurfaceView is only logged and does
            // not affect the bounds.
            View airWV = FREUtils.getAIRWindowSurfaceView( _activity );
            Rect airFrame = new Rect();
            airWV.getWindowVisibleDisplayFrame( airFrame );

            Logger.d(TAG, "AIR view: (%d,%d,%d,%d) [%dx%d]",
                    airWV.getLeft(), airWV.getTop(), airWV.getRight(), airWV.getBottom(), airWV.getWidth(), airWV.getHeight());
            Logger.d(TAG, "AIR padding: %d,%d,%d,%d",
                    airWV.getPaddingLeft(), airWV.getPaddingTop(), airWV.getPaddingRight(), airWV.getPaddingBottom());
            Logger.d(TAG, "AIR frame: %d,%d,%d,%d",
                    airFrame.left, airFrame.top, airFrame.right, airFrame.bottom);
            Logger.d(TAG, "decor view: (%d,%d,%d,%d) [%dx%d]",
                    decorView.getLeft(), decorView.getTop(), decorView.getRight(), decorView.getBottom(), decorView.getWidth(), decorView.getHeight());
            Logger.d(TAG, "decor padding: %d,%d,%d,%d",
                    decorView.getPaddingLeft(), decorView.getPaddingTop(), decorView.getPaddingRight(), decorView.getPaddingBottom());
            Logger.d(TAG, "decor frame: %d,%d,%d,%d",
                    decorFrame.left, decorFrame.top, decorFrame.right, decorFrame.bottom);

            try
            {
                if (imeInsets == null)
                {
                    imeInsets = decorView.getRootWindowInsets().getInsets( WindowInsets.Type.ime() );
                }
                int keyboardHeight = imeInsets.bottom;

                // keyboard is placed directly below the visible display frame
                int keyboardTop = decorFrame.bottom;

                // Example: a frame with top 80, bottom 1600 and a 700 inset gives (0, 1600, width,
                // 2300).
                _keyboardBounds = new Rect( 0, keyboardTop, decorView.getWidth(), keyboardTop + keyboardHeight );
            }
            catch (Exception e)
            {
                Errors.handleException( e );
            }
        }

    }

    /**
     * Clears the listener and removes the animation callback, so later keyboard animations update
     * nothing until start() installs the callback again.
     */
    @Override
    public void close()
    {
        Logger.d(TAG, "close()");

        if (_listener != null)
        {
            _listener = null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            _activity.getWindow().getDecorView().setWindowInsetsAnimationCallback(null);
        }

    }

    /**
     * The visibility argument is only logged. The bounds are rebuilt from the current root insets,
     * and no listener is told.
     */
    @Override
    public void updateSystemUiVisibility( int visibility )
    {
        Logger.d(TAG, "updateSystemUiVisibility( %16s )", Integer.toBinaryString(visibility));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            updateKeyboardBounds( null );
        }
    }


    @Override
    public void setKeyboardHeightListener( KeyboardSizeChangeListener listener )
    {
        this._listener = listener;
    }

    ///////////////////////////////////////////////////////////

    public int getKeyboardWidth()    { return _keyboardBounds.width(); }
    /**
     * These return the last stored rectangle; after a hide its height is 0, while Y stays at the
     * frame bottom.
     */
    public int getKeyboardHeight()   { return _keyboardBounds.height(); }
    public int getKeyboardX()        { return _keyboardBounds.left; }
    public int getKeyboardY()        { return _keyboardBounds.top; }

    ///////////////////////////////////////////////////////////

    public int getNavBarHeight( Context c )
    {
        boolean hasMenuKey = ViewConfiguration.get( c ).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey( KeyEvent.KEYCODE_BACK );
        if (!hasMenuKey && !hasBackKey)
        {
            Resources r = c.getResources();
            int id = r.getIdentifier( r.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android" );
            if (id > 0)
            {
                return r.getDimensionPixelSize( id );
            }
        }
        return 0;
    }


    private           Handler                   _handler;
    private           Activity                  _activity;
    private           View                      _parentView;
    private           Rect                      _keyboardBounds;
    private           KeyboardSizeChangeListener _listener;
    /**
     * Set for each animation in onStart, and it gates both onProgress and onEnd.
     */
    private           boolean                   _isKeyboardAnimating = false;
    private           boolean                   _isKeyboardShowing   = false;
    private           boolean                   _isKeyboardHiding    = false;
    /**
     * Holds the last IME insets seen in onProgress. It is kept across animations and is what onEnd
     * recomputes from.
     */
    private           Insets                    _lastImeInsets       = null;


}
