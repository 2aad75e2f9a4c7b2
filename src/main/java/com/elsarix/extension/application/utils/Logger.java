/*
 * Wraps debug logging so callers pass a pattern and arguments; a bad pattern throws from
 * String.format.
 */
package com.elsarix.extension.application.utils;

import android.util.Log;

public class Logger
{
    /**
     * Writes the message, formatted with its arguments, to the log at debug level.
     */
    public static void d( String tag, String format, Object... args )
    {
        Log.d( tag, String.format( format, args ) );
    }
}
