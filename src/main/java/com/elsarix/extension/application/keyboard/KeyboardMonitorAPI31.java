/*
 * Tracks the on-screen keyboard on API 30 and later by listening to window insets on the
 * activity's decor view and turning the IME bottom inset into a rectangle in window coordinates.
 * start() installs the listener, which recomputes _keyboardBounds through updateKeyboardBounds
 * whenever the IME insets differ from the last ones seen. It tells the KeyboardSizeChangeListener
 * only when the keyboard switches between shown and hidden. updateSystemUiVisibility refreshes the
 * bounds without notifying, the getters read whatever was last stored, and close() drops the
 * listener and uninstalls the insets listener. Below level 30 no insets listener is installed, so
 * the bounds stay all zero.
 */
package com.elsarix.extension.application.keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.elsarix.core.utils.FREUtils;
import com.elsarix.extension.application.utils.Errors;
import com.elsarix.extension.application.utils.Logger;

public class KeyboardMonitorAPI31
        extends PopupWindow
        implements KeyboardMonitor
{
    private static final String TAG = KeyboardMonitorAPI31.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Bounds start as (0,0,0,0), so every getter returns zero until the first insets update.
     */
    public KeyboardMonitorAPI31( Activity activity )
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
            // Setting this through ViewCompat replaces any insets listener already on the decor
            // view, so only one can be active for that view.
            ViewCompat.setOnApplyWindowInsetsListener( _activity.getWindow().getDecorView(),
                    (view, insets) -> {
                        Logger.d(TAG, "OnApplyWindowInsetsListener");

                        Insets currentImeInsets = insets.getInsets( WindowInsetsCompat.Type.ime() );
                        // A positive bottom IME inset is taken as the keyboard being shown, and
                        // zero as hidden.
                        boolean isKeyboardShowing = currentImeInsets.bottom > 0;

                        // check if the insets have changed, tracking by comparing the current and previous
                        // insets
                        if (_lastImeInsets == null || !_lastImeInsets.equals( currentImeInsets ))
                        {
                            // Bounds are recomputed on every change, including height changes
                            // while the keyboard stays up, but the listener is told only on a
                            // visibility transition. Example: insets going from bottom 0 to 700
                            // set _isKeyboardVisible and notify, while a later change from 700 to
                            // 650 only updates _keyboardBounds.
                            _lastImeInsets = currentImeInsets;
                            updateKeyboardBounds( currentImeInsets );

                            if (isKeyboardShowing && !_isKeyboardVisible)
                            {
                                _isKeyboardVisible = true;
                                if (_listener != null)
                                {
                                    _listener.onKeyboardSizeChanged( _keyboardBounds, _activity.getResources().getConfiguration().orientation );
                                }
                            }
                            else if (!isKeyboardShowing && _isKeyboardVisible)
                            {
                                // When hiding, _keyboardBounds already holds a zero-height
                                // rectangle at the frame bottom, so that is what the listener
                                // receives.
                                _isKeyboardVisible = false;
                                if (_listener != null)
                                {
                                    _listener.onKeyboardSizeChanged( _keyboardBounds, _activity.getResources().getConfiguration().orientation );
                                }
                            }
                        }

                        // The insets are returned unconsumed, so this listener does not alter
                        // them.
                        return insets;

                    });
        }
    }

    /**
     * Rebuilds _keyboardBounds as a full-width rectangle that starts at the bottom of the decor
     * view's visible display frame and is as tall as the IME bottom inset. A null argument means
     * the current root insets are read instead, and if none are available the method returns with
     * the previous bounds kept. Any exception in the calculation is passed to
     * Errors.handleException and also leaves the previous bounds.
     */
    private void updateKeyboardBounds( Insets imeInsets )
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            View decorView = _activity.getWindow().getDecorView();
            Rect decorFrame = new Rect();
            decorView.getWindowVisibleDisplayFrame( decorFrame );

            // The view from FREUtils.getAIRWindowSurfaceView and its frame are only logged here
            // and do not enter the computed bounds.
            View airWV = FREUtils.getAIRWindowSurfaceView( _activity );
            Rect airFrame = new Rect();
            airWV.getWindowVisibleDisplayFrame( airFrame );

            Logger.d( TAG, "AIR view: (%d,%d,%d,%d) [%dx%d]",
                    airWV.getLeft(), airWV.getTop(), airWV.getRight(), airWV.getBottom(), airWV.getWidth(), airWV.getHeight() );
            Logger.d( TAG, "AIR padding: %d,%d,%d,%d",
                    airWV.getPaddingLeft(), airWV.getPaddingTop(), airWV.getPaddingRight(), airWV.getPaddingBottom() );
            Logger.d( TAG, "AIR frame: %d,%d,%d,%d",
                    airFrame.left, airFrame.top, airFrame.right, airFrame.bottom );
            Logger.d( TAG, "decor view: (%d,%d,%d,%d) [%dx%d]",
                    decorView.getLeft(), decorView.getTop(), decorView.getRight(), decorView.getBottom(), decorView.getWidth(), decorView.getHeight() );
            Logger.d( TAG, "decor padding: %d,%d,%d,%d",
                    decorView.getPaddingLeft(), decorView.getPaddingTop(), decorView.getPaddingRight(), decorView.getPaddingBottom() );
            Logger.d( TAG, "decor frame: %d,%d,%d,%d",
                    decorFrame.left, decorFrame.top, decorFrame.right, decorFrame.bottom );

            try
            {
                if (imeInsets == null)
                {
                    WindowInsetsCompat insets = ViewCompat.getRootWindowInsets( decorView );
                    if (insets != null)
                    {
                        imeInsets = insets.getInsets( WindowInsetsCompat.Type.ime() );
                    }
                    if (imeInsets == null)
                    {
                        return;
                    }
                }
                int keyboardHeight = imeInsets.bottom;

                // keyboard is placed directly below the visible display frame
                int keyboardTop = decorFrame.bottom;

                // The frame's bottom edge is used as the keyboard top. Example: a frame with top
                // 80, bottom 1600 and a 700 inset gives (0, 1600, width, 2300). A hidden keyboard
                // gives zero height at that top.
                _keyboardBounds = new Rect( 0, keyboardTop, decorView.getWidth(), keyboardTop + keyboardHeight );
            }
            catch (Exception e)
            {
                Errors.handleException( e );
            }
        }

    }

    /**
     * Clears the listener before removing the insets listener, so no further size callbacks reach
     * it; start() must be called again to resume tracking.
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
            ViewCompat.setOnApplyWindowInsetsListener( _activity.getWindow().getDecorView(), null );
        }

    }

    /**
     * The visibility flags are only logged in binary. The bounds are recomputed from the current
     * root insets, and no listener is notified.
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
     * Y is the frame bottom and height is the IME inset, so a hidden keyboard gives height 0 but a
     * nonzero Y.
     */
    public int getKeyboardHeight()   { return _keyboardBounds.height(); }
    public int getKeyboardX()        { return _keyboardBounds.left; }
    public int getKeyboardY()        { return _keyboardBounds.top; }

    ///////////////////////////////////////////////////////////


    private           Handler                   _handler;
    private           Activity                  _activity;
    private           View                      _parentView;
    private           Rect                      _keyboardBounds;
    private           KeyboardSizeChangeListener _listener;
    /**
     * True between a notified show and the next notified hide; it decides which inset changes
     * reach the listener.
     */
    private           boolean                   _isKeyboardVisible = false;

    /**
     * Holds the last IME insets handled. It stays null until the first callback, so the first
     * callback always counts as a change.
     */
    private           Insets                    _lastImeInsets    = null;


}
