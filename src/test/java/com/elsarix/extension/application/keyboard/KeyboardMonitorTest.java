/*
 * Drives both monitors through one listener that records each report as text, then checks the
 * list's exact order and count. The system's part is faked on the decor view: apply-insets
 * dispatches show or hide the keyboard, and a prepare, start, progress and end sequence plays its
 * animation. Bounds run from the keyboard's top at 470 down by the ime inset, so 300 gives
 * [0,470][320,770]; orientation 1 is Configuration.ORIENTATION_PORTRAIT.
 */
package com.elsarix.extension.application.keyboard;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowViewConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The monitors as a caller uses them, on an activity whose content view is the AIR runtime's
 * SurfaceView; the system's part is played on the decor view. Robolectric's window is 320x470 in
 * portrait, so the keyboard's top is 470.
 */
@RunWith( RobolectricTestRunner.class )
public class KeyboardMonitorTest
{
    /**
     * Reports from either monitor land here in call order, so an extra or missing callback fails
     * the whole-list assertions.
     */
    private final List<String> _reports = new ArrayList<>();
    private final KeyboardSizeChangeListener _listener = new KeyboardSizeChangeListener()
    {
        @Override
        public void onKeyboardSizeChanging( Rect bounds, int orientation )
        {
            _reports.add( "changing " + bounds.toShortString() + " " + orientation );
        }

        @Override
        public void onKeyboardSizeChanged( Rect bounds, int orientation )
        {
            _reports.add( "changed " + bounds.toShortString() + " " + orientation );
        }
    };

    private Activity _activity;
    private View     _decorView;

    @Before
    public void setUp()
    {
        // setup() runs the activity to resumed, so the decor view is attached and has root insets;
        // the detached test uses create() alone to lack them.
        _activity = Robolectric.buildActivity( Activity.class ).setup().get();
        _activity.setContentView( new SurfaceView( _activity ) );
        _decorView = _activity.getWindow().getDecorView();
    }

    private <T extends KeyboardMonitor> T started( T monitor )
    {
        // The listener is set before start(), as a caller does; returning the monitor keeps its
        // concrete type for the getters.
        monitor.setKeyboardHeightListener( _listener );
        monitor.start();
        return monitor;
    }

    private static WindowInsets ime( int bottom )
    {
        return new WindowInsets.Builder().setInsets( WindowInsets.Type.ime(), Insets.of( 0, 0, 0, bottom ) ).build();
    }

    private void animate( View decorView, int typeMask, int... frames )
    {
        // The type mask is separate from the frames, which always carry ime insets, so a test can
        // send a non-keyboard animation whose frames still look like a keyboard.
        WindowInsetsAnimation animation = new WindowInsetsAnimation( typeMask, null, 100 );
        decorView.dispatchWindowInsetsAnimationPrepare( animation );
        decorView.dispatchWindowInsetsAnimationStart( animation,
                new WindowInsetsAnimation.Bounds( Insets.NONE, Insets.of( 0, 0, 0, 300 ) ) );
        for (int frame : frames)
        {
            decorView.dispatchWindowInsetsAnimationProgress( ime( frame ), Collections.singletonList( animation ) );
        }
        decorView.dispatchWindowInsetsAnimationEnd( animation );
    }

    ///////////////////////////////////////////////////////
    // KeyboardMonitorAPI31: showing and hiding

    @Test
    public void api31ReportsShowAndHide()
    {
        started( new KeyboardMonitorAPI31( _activity ) );

        // Showing at 300 and hiding at 0 give two changed reports, with bottoms 470+300=770 and
        // 470+0=470, a zero-height rectangle.
        _decorView.dispatchApplyWindowInsets( ime( 300 ) );
        _decorView.dispatchApplyWindowInsets( ime( 0 ) );

        assertEquals( Arrays.asList( "changed [0,470][320,770] 1", "changed [0,470][320,470] 1" ), _reports );
    }

    @Test
    public void api31SkipsEqualInsetsAndReportsNoHeightChange()
    {
        KeyboardMonitorAPI31 monitor = started( new KeyboardMonitorAPI31( _activity ) );
        _decorView.dispatchApplyWindowInsets( ime( 300 ) );
        // The root insets hold no keyboard: the bounds drop to zero height until new insets come.
        monitor.updateSystemUiVisibility( 0 );
        // The same 300 again adds no report and the height stays 0, so equal insets are judged
        // against those last received, not against the bounds reset above.
        _decorView.dispatchApplyWindowInsets( ime( 300 ) );
        assertEquals( 0, monitor.getKeyboardHeight() );

        // The new inset of 200 sets the height to 200, yet the test expects no report for it; the
        // list still ends after the first show.
        _decorView.dispatchApplyWindowInsets( ime( 200 ) );

        assertEquals( 200, monitor.getKeyboardHeight() );
        assertEquals( Collections.singletonList( "changed [0,470][320,770] 1" ), _reports );
    }

    ///////////////////////////////////////////////////////
    // KeyboardMonitorAPI33: the keyboard's animation

    @Test
    public void api33FollowsTheAnimation()
    {
        started( new KeyboardMonitorAPI33( _activity ) );

        // Frames 100 and 300 give changing reports with bottoms 570 and 770, and the end adds one
        // changed report with the last frame's bounds.
        animate( _decorView, WindowInsets.Type.ime(), 100, 300 );

        assertEquals( Arrays.asList( "changing [0,470][320,570] 1", "changing [0,470][320,770] 1",
                "changed [0,470][320,770] 1" ), _reports );
    }

    @Test
    public void api33IgnoresAnimationsWithoutTheKeyboard()
    {
        started( new KeyboardMonitorAPI33( _activity ) );

        // The frames hold ime insets, but the animation's mask is the navigation bars, and nothing
        // is reported, so the monitor goes by the mask.
        animate( _decorView, WindowInsets.Type.navigationBars(), 100, 300 );

        assertEquals( Collections.emptyList(), _reports );
    }

    ///////////////////////////////////////////////////////
    // Both monitors: the keyboard's top is the visible frame's bottom edge

    /**
     * A decor view whose visible frame starts below an 80px status bar.
     */
    @Implements( className = "com.android.internal.policy.DecorView" )
    public static class ShadowDecorViewBelowStatusBar extends ShadowViewGroup
    {
        @Implementation
        protected void getWindowVisibleDisplayFrame( Rect outRect )
        {
            // The visible frame runs from y=80 to 470, yet the expected tops stay at 470: only the
            // frame's bottom edge sets the keyboard's top.
            outRect.set( 0, 80, 320, 470 );
        }
    }

    @Test
    @Config( shadows = ShadowDecorViewBelowStatusBar.class )
    public void keyboardTopIsTheFrameBottomBelowAStatusBar()
    {
        started( new KeyboardMonitorAPI31( _activity ) );
        _decorView.dispatchApplyWindowInsets( ime( 300 ) );
        // Both monitors now share the listener; the animation adds only the API33 changing and
        // changed pair after API31's single report.
        started( new KeyboardMonitorAPI33( _activity ) );
        animate( _decorView, WindowInsets.Type.ime(), 300 );

        assertEquals( Arrays.asList( "changed [0,470][320,770] 1", "changing [0,470][320,770] 1",
                "changed [0,470][320,770] 1" ), _reports );
    }

    ///////////////////////////////////////////////////////
    // updateSystemUiVisibility

    @Test
    public void updateSystemUiVisibilityReadsTheRootInsetsQuietly()
    {
        KeyboardMonitorAPI31 api31 = started( new KeyboardMonitorAPI31( _activity ) );
        KeyboardMonitorAPI33 api33 = new KeyboardMonitorAPI33( _activity );
        // Never started, yet updateSystemUiVisibility still fills this monitor's bounds from the
        // root insets.
        api33.setKeyboardHeightListener( _listener );

        api31.updateSystemUiVisibility( 0 );
        api33.updateSystemUiVisibility( 0 );

        // Robolectric's root insets hold no keyboard: x 0, y 470, width 320, height 0, and no
        // listener call.
        assertEquals( Arrays.asList( 0, 470, 320, 0 ), Arrays.asList(
                api31.getKeyboardX(), api31.getKeyboardY(), api31.getKeyboardWidth(), api31.getKeyboardHeight() ) );
        assertEquals( Arrays.asList( 0, 470, 320, 0 ), Arrays.asList(
                api33.getKeyboardX(), api33.getKeyboardY(), api33.getKeyboardWidth(), api33.getKeyboardHeight() ) );
        assertEquals( Collections.emptyList(), _reports );
    }

    @Test
    public void updateSystemUiVisibilityWithoutRootInsetsKeepsTheBounds()
    {
        // Without an attached decor view, getRootWindowInsets() returns null, while dispatched
        // insets still reach the monitors.
        Activity detached = Robolectric.buildActivity( Activity.class ).create().get();
        detached.setContentView( new SurfaceView( detached ) );
        KeyboardMonitorAPI31 api31 = started( new KeyboardMonitorAPI31( detached ) );
        KeyboardMonitorAPI33 api33 = started( new KeyboardMonitorAPI33( detached ) );
        View decorView = detached.getWindow().getDecorView();
        decorView.dispatchApplyWindowInsets( ime( 300 ) );
        animate( decorView, WindowInsets.Type.ime(), 300 );

        api31.updateSystemUiVisibility( 0 );
        // API31 returns early; Errors has nothing to log.
        assertEquals( Collections.emptyList(), ShadowLog.getLogsForTag( "Errors" ) );
        // Here the update ends in a NullPointerException, logged once through Errors at error
        // level; both monitors keep height 300.
        api33.updateSystemUiVisibility( 0 );

        assertEquals( 300, api31.getKeyboardHeight() );
        assertEquals( 300, api33.getKeyboardHeight() );
        List<ShadowLog.LogItem> errors = ShadowLog.getLogsForTag( "Errors" );
        assertEquals( 1, errors.size() );
        assertEquals( Log.ERROR, errors.get( 0 ).type );
        assertTrue( errors.get( 0 ).throwable instanceof NullPointerException );
    }

    ///////////////////////////////////////////////////////
    // close()

    @Test
    public void closedMonitorsReportNothing()
    {
        // Each monitor is closed before any event, so neither the insets dispatch nor the
        // animation reaches the listener.
        started( new KeyboardMonitorAPI31( _activity ) ).close();
        _decorView.dispatchApplyWindowInsets( ime( 300 ) );
        started( new KeyboardMonitorAPI33( _activity ) ).close();
        animate( _decorView, WindowInsets.Type.ime(), 100, 300 );

        assertEquals( Collections.emptyList(), _reports );
    }

    ///////////////////////////////////////////////////////
    // KeyboardMonitorAPI33.getNavBarHeight

    @Test
    public void navBarHeightIsItsHeightInPortraitAndItsWidthInLandscape()
    {
        // Without a permanent menu key, Robolectric gives 48 in portrait and again for the
        // activity rebuilt with the land qualifier.
        ShadowViewConfiguration.setHasPermanentMenuKey( false );
        KeyboardMonitorAPI33 monitor = new KeyboardMonitorAPI33( _activity );
        assertEquals( 48, monitor.getNavBarHeight( _activity ) );

        RuntimeEnvironment.setQualifiers( "land" );
        Activity landscape = Robolectric.buildActivity( Activity.class ).setup().get();
        assertEquals( Configuration.ORIENTATION_LANDSCAPE, landscape.getResources().getConfiguration().orientation );
        assertEquals( 48, monitor.getNavBarHeight( landscape ) );
    }

    @Test
    public void navBarHeightIsZeroWithAPermanentMenuKey()
    {
        // With a permanent menu key the height is 0.
        ShadowViewConfiguration.setHasPermanentMenuKey( true );
        assertEquals( 0, new KeyboardMonitorAPI33( _activity ).getNavBarHeight( _activity ) );
    }
}
