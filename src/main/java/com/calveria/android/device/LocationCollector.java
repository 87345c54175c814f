/*
 * Wraps the Play Services fused location client behind LocationSource and pushes locations to a
 * single LocationReceiver. start checks for a location permission. checkSettings then asks the
 * SettingsClient whether the request can be served; on success a new single-thread executor calls
 * requestUpdates, which registers the callback on the main looper and waits for a first result. If
 * none arrives, it removes the updates and hands the listener getLastLocation instead. Each call
 * on the location and settings clients falls back to reflection when the direct call throws
 * IncompatibleClassChangeError.
 */
package com.calveria.android.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.calveria.android.common.CommonUtils;
import com.calveria.android.common.Logger;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LocationCollector implements LocationSource {
    private final Context context;
    private FusedLocationProviderClient fusedClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    private LocationSettingsRequest settingsRequest;
    private SettingsClient settingsClient;
    private LocationReceiver listener;
    /**
     * Set by start and cleared only when a removal task completes in stopUpdates. checkSettings
     * and stopUpdates do nothing while it is false.
     */
    private boolean requesting = false;
    private Location lastLocation = null;
    /**
     * Set together with firstResult on the first location delivered to a listener. The latch is
     * created once, so after a first result a later requestUpdates no longer waits.
     */
    private boolean received = false;
    private final CountDownLatch firstResult = new CountDownLatch(1);

    /**
     * Setup failures are swallowed and leave the clients null.
     */
    public LocationCollector(Context context) {
        this.context = context;
        try {
            this.setupClients();
        } catch (Exception e) {
        }

    }

    /**
     * A separate thread runs requestUpdates because it blocks for up to 3 s, and the settings
     * listener is delivered on the main thread.
     */
    private void startUpdatesAfterSettings(LocationSettingsResponse response) {
        (new CommonUtils.NamedExecutor(1, "LocationSettingThread")).submit(() -> {
            this.requestUpdates();
        });
    }

    private void onRemovalComplete(Task task) {
        this.requesting = false;
    }

    /**
     * Counts down the latch that getLastLocation waits on. A null location still counts down and
     * overwrites lastLocation.
     */
    private void storeLocation(CountDownLatch latch, Location location) {
        this.lastLocation = location;
        latch.countDown();
    }

    /**
     * Only a successful task stores a location. A failed task leaves the latch untouched, so
     * getLastLocation waits the full 3 s and returns the earlier lastLocation.
     */
    private void onLastLocationTask(CountDownLatch latch, Task task) {
        try {
            task.addOnSuccessListener((result) -> {
                this.storeLocation(latch, (Location)result);
            });
        } catch (Exception e) {
        }

    }

    private void setupClients() {
        this.fusedClient = LocationServices.getFusedLocationProviderClient(this.context);
        this.settingsClient = LocationServices.getSettingsClient(this.context);
        this.locationRequest = LocationRequest.create();
        // High accuracy, with updates at most every 200 ms and nominally every 400 ms.
        this.locationRequest.setPriority(Priority.PRIORITY_HIGH_ACCURACY);
        this.locationRequest.setFastestInterval(200L);
        this.locationRequest.setInterval(400L);
        // A location is passed on only when a listener is set. Without a listener, received stays
        // false and requestUpdates falls back after its wait.
        this.locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult result) {
                super.onLocationResult(result);

                try {
                    Location location = result.getLastLocation();
                    if (location != null && LocationCollector.this.listener != null) {
                        LocationCollector.this.received = true;
                        LocationCollector.this.firstResult.countDown();
                        LocationCollector.this.listener.onLocation(location);
                    }
                } catch (Exception e) {
                    LocationCollector.this.listener.onLocation(null);
                }

            }
        };
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(this.locationRequest);
        this.settingsRequest = builder.build();
    }

    private void requestUpdates() {
        try {
            try {
                this.fusedClient.requestLocationUpdates(this.locationRequest, this.locationCallback, Looper.getMainLooper());
            } catch (IncompatibleClassChangeError e) {
                // Fall back to reflection when the Play Services API surface differs
                try {
                    Class<?> clientClass = this.fusedClient.getClass();
                    Method method = clientClass.getMethod("requestLocationUpdates", LocationRequest.class, LocationCallback.class, Looper.class);
                    method.invoke(this.fusedClient, this.locationRequest, this.locationCallback, Looper.getMainLooper());
                } catch (Exception reflectionError) {
                }
            }

            // Results arrive on the main looper, so this waits up to 3 seconds, as getLastLocation
            // does, for the first one before falling back.
            this.firstResult.await(3L, TimeUnit.SECONDS);
            // Reached on timeout with no delivered location. Updates are removed so the callback
            // stops, and the listener gets the cached last location, which may be null. requesting
            // stays true on this path.
            if (!this.received) {
                try {
                    try {
                        this.fusedClient.removeLocationUpdates(this.locationCallback);
                    } catch (IncompatibleClassChangeError e) {
                        try {
                            Class<?> clientClass = this.fusedClient.getClass();
                            Method method = clientClass.getMethod("removeLocationUpdates", LocationCallback.class);
                            method.invoke(this.fusedClient, this.locationCallback);
                        } catch (Exception reflectionError) {
                        }
                    }

                    if (this.listener != null) {
                        this.listener.onLocation(this.getLastLocation());
                    }
                } catch (Exception e) {
                    if (this.listener != null) {
                        this.listener.onLocation(null);
                    }
                }
            }
        } catch (Exception e) {
            // Ordinary exceptions are logged. Other throwables are swallowed, so the executor task
            // ends without rethrowing.
            Logger.getDefault().error(e);
        } catch (Throwable t) {
        }

    }

    @SuppressLint({"MissingPermission"})
    private void checkSettings() {
        // Only success reaches startUpdatesAfterSettings. A missing task or a failed settings
        // check leaves no updates requested.
        if (this.requesting) {
            try {
                Object task = null;

                try {
                    task = this.settingsClient.checkLocationSettings(this.settingsRequest);
                } catch (IncompatibleClassChangeError e) {
                    try {
                        Class<?> clientClass = this.settingsClient.getClass();
                        Method method = clientClass.getMethod("checkLocationSettings", LocationSettingsRequest.class);
                        task = (Task) method.invoke(this.settingsClient, this.settingsRequest);
                    } catch (Exception reflectionError) {
                    }
                }

                if (task == null) {
                    return;
                }

                ((Task)task).addOnSuccessListener((response) -> {
                    this.startUpdatesAfterSettings((LocationSettingsResponse)response);
                });
            } catch (Exception e) {
            }

        }
    }

    /**
     * requesting is cleared when the removal task completes, whether it succeeded or failed. If no
     * task is obtained, it stays true.
     */
    private void stopUpdates() {
        if (this.requesting) {
            Object task = null;

            try {
                task = this.fusedClient.removeLocationUpdates(this.locationCallback);
            } catch (IncompatibleClassChangeError e) {
                try {
                    Class<?> clientClass = this.fusedClient.getClass();
                    Method method = clientClass.getMethod("removeLocationUpdates", LocationCallback.class);
                    task = (Task)method.invoke(this.fusedClient, this.locationCallback);
                } catch (Exception reflectionError) {
                }
            }

            if (task == null) {
                return;
            }

            try {
                ((Task)task).addOnCompleteListener((completed) -> {
                    this.onRemovalComplete(completed);
                });
            } catch (Exception e) {
                Logger.getDefault().error(e);
            }

        }
    }

    /**
     * Exceptions from flushLocations are ignored. The reflective path runs only when an
     * IncompatibleClassChangeError, which is not an Exception, escapes the inner catch.
     */
    @Override
    public void flush() {
        try {
            try {
                this.fusedClient.flushLocations();
            } catch (Exception e) {
            }
        } catch (IncompatibleClassChangeError e) {
            try {
                Class<?> clientClass = this.fusedClient.getClass();
                Method method = clientClass.getMethod("flushLocations");
                method.invoke(this.fusedClient);
            } catch (Exception reflectionError) {
            }
        }

    }

    /**
     * Blocks the caller for up to 3 s. Called on the main thread, the complete listener that Play
     * Services delivers there cannot run until the wait ends, so the result is the earlier
     * lastLocation.
     */
    @Override
    @SuppressLint({"MissingPermission"})
    public Location getLastLocation() {
        try {
            Object task = null;

            try {
                task = this.fusedClient.getLastLocation();
            } catch (IncompatibleClassChangeError e) {
                try {
                    Class<?> clientClass = this.fusedClient.getClass();
                    Method method = clientClass.getMethod("getLastLocation");
                    task = (Task)method.invoke(this.fusedClient);
                } catch (Exception reflectionError) {
                }
            }

            if (task == null) {
                return null;
            }

            CountDownLatch latch = new CountDownLatch(1);
            ((Task)task).addOnCompleteListener((completed) -> {
                this.onLastLocationTask(latch, completed);
            });
            // A timeout is not reported. The method returns whatever lastLocation holds, which may
            // be null or left from an earlier call.
            latch.await(3L, TimeUnit.SECONDS);
        } catch (Exception e) {
            Logger.getDefault().error(e);
        }
        return this.lastLocation;
    }

    /**
     * Removes updates only while requesting is true.
     */
    @Override
    public void stop() {
        this.stopUpdates();
    }

    /**
     * Set this before start. A location that arrives with no listener is dropped and does not
     * count as received.
     */
    @Override
    public void setListener(LocationReceiver listener) {
        this.listener = listener;
    }

    /**
     * Needs fine or coarse location permission; without either, nothing is requested. The method
     * returns at once, and updates begin after the asynchronous settings check.
     */
    @Override
    public void start() {
        if (CommonUtils.hasPermission(this.context, "android.permission.ACCESS_FINE_LOCATION") || CommonUtils.hasPermission(this.context, "android.permission.ACCESS_COARSE_LOCATION")) {
            this.requesting = true;
            this.checkSettings();
        }
    }
}
