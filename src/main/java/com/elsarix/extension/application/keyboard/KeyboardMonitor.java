/*
 * Defines the lifecycle both keyboard monitors share: set a listener, start, refresh bounds from
 * visibility, then close.
 */
package com.elsarix.extension.application.keyboard;

/**
 * A keyboard monitor created on an activity: the caller hands it a listener, starts it and closes it.
 */
public interface KeyboardMonitor
{
    void start();

    void close();

    void updateSystemUiVisibility( int visibility );

    void setKeyboardHeightListener( KeyboardSizeChangeListener listener );
}
