/*
 * Stand-in for androidx.ads:ads-identifier, which no registry here serves. It answers that no
 * advertising-id provider is available; an app brings the real library.
 */
package androidx.ads.identifier;

import android.content.Context;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public final class AdvertisingIdClient {
    private AdvertisingIdClient() {
    }

    public static boolean isAdvertisingIdProviderAvailable(Context context) {
        return false;
    }

    public static Future<AdvertisingIdInfo> getAdvertisingIdInfo(Context context) {
        CompletableFuture<AdvertisingIdInfo> future = new CompletableFuture<>();
        future.completeExceptionally(new IllegalStateException("No advertising id provider available"));
        return future;
    }
}
