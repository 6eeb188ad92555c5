package com.jalvedex.utils;

/**
 * Marker for screens that consume the app's looked-up resources.
 */
public interface ResourceConsumer {
}
