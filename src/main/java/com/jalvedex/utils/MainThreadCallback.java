package com.jalvedex.utils;

/**
 * Marker: a delegate or monitor implementing it is called back on the main thread.
 */
public interface MainThreadCallback {
}
