package com.calveria.android.event;

/**
 * Handed in by the app through attachListener; told when a hooking tool is detected.
 */
public interface EventData {
    void notifyDetected();
}
