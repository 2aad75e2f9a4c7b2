/*
 * Logs any caught exception once at error level, under the tag "Errors", with its stack trace.
 */
package com.elsarix.extension.application.utils;

import android.util.Log;

public class Errors
{
    private static final String TAG = Errors.class.getSimpleName();

    /**
     * Logs the exception with its stack trace.
     */
    public static void handleException( Exception e )
    {
        // String.valueOf turns a null message into the text "null".
        Log.e( TAG, String.valueOf( e.getMessage() ), e );
    }
}
