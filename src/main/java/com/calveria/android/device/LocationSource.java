/*
 * Contract for a startable, stoppable location provider that reports locations to a listener.
 */
package com.calveria.android.device;

import android.location.Location;

public interface LocationSource {
    Location getLastLocation();

    void start();

    void stop();

    void flush();

    void setListener(LocationReceiver listener);
}
