/*
 * Callback for delivered locations; the location passed in may be null.
 */
package com.calveria.android.device;

import android.location.Location;

public interface LocationReceiver {
    void onLocation(Location location);
}
