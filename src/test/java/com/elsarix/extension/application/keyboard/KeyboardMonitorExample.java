/*
 * Runs both monitors once on a Robolectric activity and prints every listener report and the final
 * keyboard bounds, so their output can be read by eye. Applied window insets drive the API31
 * monitor and a faked keyboard animation drives the API33 monitor. Each monitor gets the listener,
 * is started, is refreshed with updateSystemUiVisibility and is closed.
 */
package com.elsarix.extension.application.keyboard;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * One short example of both monitors used as a caller uses them; Robolectric plays the host and the
 * system. It prints and asserts nothing. Run it with: mvn -q test -Dtest=KeyboardMonitorExample
 */
@RunWith( RobolectricTestRunner.class )
public class KeyboardMonitorExample
{
    @Test
    public void run()
    {
        // The host: an activity whose content view is the SurfaceView the AIR runtime draws into.
        Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
        // The monitors find the AIR surface as a SurfaceView under the content view, so one must
        // be set before they are created.
        activity.setContentView( new SurfaceView( activity ) );
        View decorView = activity.getWindow().getDecorView();

        // The caller: a listener that prints each report.
        KeyboardSizeChangeListener listener = new KeyboardSizeChangeListener()
        {
            @Override
            public void onKeyboardSizeChanging( Rect bounds, int orientation )
            {
                System.out.println( "  onKeyboardSizeChanging " + bounds.toShortString() + " orientation " + orientation );
            }

            @Override
            public void onKeyboardSizeChanged( Rect bounds, int orientation )
            {
                System.out.println( "  onKeyboardSizeChanged  " + bounds.toShortString() + " orientation " + orientation );
            }
        };

        System.out.println( "KeyboardMonitorAPI31" );
        KeyboardMonitorAPI31 api31 = new KeyboardMonitorAPI31( activity );
        // The listener is set before start(), the order a caller follows.
        api31.setKeyboardHeightListener( listener );
        api31.start();
        // The system shows the keyboard, then hides it.
        decorView.dispatchApplyWindowInsets( ime( 300 ) );
        decorView.dispatchApplyWindowInsets( ime( 0 ) );
        // Rereads the root insets without calling the listener; they hold no keyboard, so the next
        // line prints height 0.
        api31.updateSystemUiVisibility( 0 );
        System.out.println( "  keyboard x " + api31.getKeyboardX() + " y " + api31.getKeyboardY()
                + " width " + api31.getKeyboardWidth() + " height " + api31.getKeyboardHeight() );
        api31.close();

        System.out.println( "KeyboardMonitorAPI33" );
        KeyboardMonitorAPI33 api33 = new KeyboardMonitorAPI33( activity );
        api33.setKeyboardHeightListener( listener );
        api33.start();
        // The system animates the keyboard in, then out.
        animate( decorView, 100, 200, 300 );
        animate( decorView, 200, 100, 0 );
        api33.updateSystemUiVisibility( 0 );
        System.out.println( "  keyboard x " + api33.getKeyboardX() + " y " + api33.getKeyboardY()
                + " width " + api33.getKeyboardWidth() + " height " + api33.getKeyboardHeight() );
        api33.close();
        // In KeyboardMonitorTest this is 48 without a permanent menu key and 0 with one.
        System.out.println( "getNavBarHeight " + api33.getNavBarHeight( activity ) );
    }

    private static WindowInsets ime( int bottom )
    {
        return new WindowInsets.Builder().setInsets( WindowInsets.Type.ime(), Insets.of( 0, 0, 0, bottom ) ).build();
    }

    private static void animate( View decorView, int... frames )
    {
        // The start bounds span 0 to 300, and each frame goes out as one progress callback before
        // the end.
        WindowInsetsAnimation animation = new WindowInsetsAnimation( WindowInsets.Type.ime(), null, 100 );
        decorView.dispatchWindowInsetsAnimationStart( animation,
                new WindowInsetsAnimation.Bounds( Insets.NONE, Insets.of( 0, 0, 0, 300 ) ) );
        for (int frame : frames)
        {
            decorView.dispatchWindowInsetsAnimationProgress( ime( frame ), Collections.singletonList( animation ) );
        }
        decorView.dispatchWindowInsetsAnimationEnd( animation );
    }
}
