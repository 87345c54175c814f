/*
 * Binds to the advertising-id service, waits for its binder, makes one raw binder call that reads
 * the id as a string, and then unbinds. The ServiceConnection callback hands the binder to the
 * calling thread through a one-slot queue, and the caller blocks in poll until it arrives. Android
 * delivers onServiceConnected on the main thread, so a call from the main thread would wait on
 * itself until the timeout.
 */
package com.calveria.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the device's advertising id from the system's advertising-id service over its binder.
 * Throws when the service is missing or doesn't answer; must not run on the main thread.
 */
public final class AdvertisingIdClient {
    private static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String SERVICE_PACKAGE = "com.google.android.gms";
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private AdvertisingIdClient() {
    }

    public static final class AdInfo {
        private final String id;

        AdInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static AdInfo getAdInfo(Context context) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        // Capacity 1 keeps only the first binder; a later offer on a full queue returns false and
        // is dropped.
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binders.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(ACTION).setPackage(SERVICE_PACKAGE);
        // A false return means no connection was made, so this throws before the try and
        // unbindService is never reached.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Advertising id service not available");
        }
        try {
            // Waits at most 2 seconds; poll returns null on timeout.
            IBinder binder = binders.poll(2, TimeUnit.SECONDS);
            if (binder == null) {
                throw new IOException("Advertising id service did not connect");
            }
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // The interface token has to come first; the service checks it against DESCRIPTOR
                // before reading any arguments.
                data.writeInterfaceToken(DESCRIPTOR);
                // FIRST_CALL_TRANSACTION selects the service's first method, and flags 0 make the
                // call synchronous, so reply is filled when transact returns.
                binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                // Rethrows an exception the service wrote into the reply; the id string follows
                // this header.
                reply.readException();
                return new AdInfo(reply.readString());
            } finally {
                // Both parcels are recycled whether transact succeeds or throws.
                reply.recycle();
                data.recycle();
            }
        } finally {
            // Unbinds after every outcome once the bind succeeded, timeout included.
            context.unbindService(connection);
        }
    }
}
