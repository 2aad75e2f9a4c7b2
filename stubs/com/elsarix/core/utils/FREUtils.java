/*
 * STAND-IN for the extension's core library, which no package registry serves. It holds only the
 * member the keyboard monitors call: the view that the AIR runtime draws into, a SurfaceView.
 */
package com.elsarix.core.utils;

import android.app.Activity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

public class FREUtils
{
    /**
     * The first SurfaceView under the activity's content view, or null when there is none.
     */
    public static View getAIRWindowSurfaceView( Activity activity )
    {
        return findSurfaceView( activity.findViewById( android.R.id.content ) );
    }

    private static View findSurfaceView( View view )
    {
        if (view instanceof SurfaceView)
        {
            return view;
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                View found = findSurfaceView( group.getChildAt( i ) );
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }
}
