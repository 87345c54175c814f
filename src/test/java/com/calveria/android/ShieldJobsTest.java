package com.calveria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;

import androidx.preference.PreferenceManager;

import com.calveria.android.backend.LocalBackend;
import com.calveria.android.common.ShieldConfig;
import com.calveria.android.config.ShieldController;
import com.calveria.android.data.ShieldOptions;
import com.calveria.android.internal.NativeUtils;

import java.lang.ref.WeakReference;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each job called the way an app calls it, through Shield, against the local backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShieldJobsTest {
    private static final String SITE = "site-1";
    private static final String SECRET = "secret-1";

    private LocalBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new LocalBackend(SITE, SECRET, 0);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private ShieldController shield(String secret) {
        return new Shield.Builder(RuntimeEnvironment.getApplication(), SITE, secret)
                .setSessionId("session-1")
                .setOptions(new ShieldOptions(backend.url()))
                .build();
    }

    /** Waits, running what the main thread was handed, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 40_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Collects the one outcome of a callback. */
    static final class Outcome<T> implements ShieldCallback<T> {
        final AtomicReference<Object> value = new AtomicReference<>();

        @Override
        public void onSuccess(T data) {
            value.set(data == null ? "null" : data);
        }

        @Override
        public void onFailure(ShieldException error) {
            value.set(error);
        }

        Object await() throws InterruptedException {
            waitFor(() -> value.get() != null);
            return value.get();
        }
    }

    private JSONObject lastPayload(String path) throws InterruptedException {
        waitFor(() -> !backend.on(path).isEmpty());
        List<LocalBackend.Received> list = backend.on(path);
        return list.get(list.size() - 1).payload();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sendFingerprintCarriesContextsAndGetsTheResult() throws Exception {
        ShieldController controller = shield(SECRET);
        HashMap<String, String> values = new HashMap<>();
        values.put("user", "u1");
        Outcome<Pair<ShieldConfig, JSONObject>> outcome = new Outcome<>();
        controller.sendFingerprint("login", values, outcome);
        Pair<ShieldConfig, JSONObject> pair = (Pair<ShieldConfig, JSONObject>) outcome.await();
        assertEquals("login", pair.second.getString("screen_name"));
        assertEquals("session-1", pair.second.getString("session_id"));
        assertNotNull(pair.first);
        JSONObject sent = lastPayload("/device/v2/mobile");
        assertEquals("login", sent.getString("SCREEN_NAME"));
        assertEquals("u1", sent.getString("user"));
        assertTrue(sent.has("installed_apps") && sent.has("hardware") && sent.has("account_types"));

        Outcome<Pair<ShieldConfig, JSONObject>> remote = new Outcome<>();
        controller.sendFingerprintWithRemoteSettings("checkout", null, remote);
        pair = (Pair<ShieldConfig, JSONObject>) remote.await();
        assertEquals("checkout", pair.second.getString("screen_name"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void fingerprintsSentTogetherKeepTheirOwnDataAndResult() throws Exception {
        ShieldController controller = shield(SECRET);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        controller.preloadSettings();
        waitFor(() -> prefs.contains("fpConfigTimestampKey"));
        Outcome<Pair<ShieldConfig, JSONObject>> first = new Outcome<>();
        Outcome<Pair<ShieldConfig, JSONObject>> second = new Outcome<>();
        controller.sendFingerprint("first", null, first);
        controller.sendFingerprint("second", null, second);
        // The results are posted to this main thread; both requests finish before it reads them.
        for (int i = 0; i < 2000 && backend.on("/device/v2/mobile").size() < 2; i++) Thread.sleep(20);
        Thread.sleep(500);
        assertEquals("first", ((Pair<ShieldConfig, JSONObject>) first.await()).second.getString("screen_name"));
        assertEquals("second", ((Pair<ShieldConfig, JSONObject>) second.await()).second.getString("screen_name"));
        assertEquals("first", backend.on("/device/v2/mobile").get(0).payload().getString("SCREEN_NAME"));
    }

    @Test
    public void sendDeviceAttributesSendsTheDevice() throws Exception {
        ShieldController controller = shield(SECRET);
        Outcome<Boolean> outcome = new Outcome<>();
        controller.sendDeviceAttributesWithCallback(true, outcome);
        assertEquals(true, outcome.await());
        JSONObject sent = lastPayload("/shield-fp/v1/mobile/device-attributes");
        assertEquals("true", sent.getString("is_manual"));
        assertEquals("session-1", sent.getString("session_id"));
        assertTrue(sent.has("model"));

        controller.sendDeviceAttributes(false);
        waitFor(() -> backend.on("/shield-fp/v1/mobile/device-attributes").size() == 2);
        assertEquals("false", lastPayload("/shield-fp/v1/mobile/device-attributes").getString("is_manual"));
    }

    @Test
    public void sendCustomAttributesLowerCasesKeys() throws Exception {
        ShieldController controller = shield(SECRET);
        HashMap<String, String> values = new HashMap<>();
        values.put("Plan", "gold");
        Outcome<Boolean> outcome = new Outcome<>();
        controller.sendCustomAttributesWithCallback("cart", values, outcome);
        assertEquals(true, outcome.await());
        JSONObject sent = lastPayload("/shield-fp/v1/mobile/screen");
        assertEquals("gold", sent.getString("plan"));
        assertEquals("cart", sent.getString("screen_name"));

        controller.sendCustomAttributes("home", null);
        waitFor(() -> backend.on("/shield-fp/v1/mobile/screen").size() == 2);
        assertEquals("home", lastPayload("/shield-fp/v1/mobile/screen").getString("screen_name"));
    }

    @Test
    public void screensSentTogetherKeepTheirOwnNames() throws Exception {
        ShieldController controller = shield(SECRET);
        for (String name : new String[] {"a", "b", "c"}) controller.sendCustomAttributes(name, null);
        waitFor(() -> backend.on("/shield-fp/v1/mobile/screen").size() == 3);
        Set<String> names = new HashSet<>();
        for (LocalBackend.Received r : backend.on("/shield-fp/v1/mobile/screen")) names.add(r.payload().getString("screen_name"));
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), names);
    }

    @Test
    public void updateFlagSendsTheFlag() throws Exception {
        shield(SECRET).updateFlag(true);
        JSONObject sent = lastPayload("/shield-fp/v1/mobile/flag");
        assertTrue(sent.getBoolean("enabled"));
        assertEquals("session-1", sent.getString("session_id"));
    }

    @Test
    public void sendTamperedPayloadSendsIt() throws Exception {
        ShieldController controller = shield(SECRET);
        Outcome<Boolean> outcome = new Outcome<>();
        controller.sendTamperedPayloadWithCallback(outcome, "changed");
        assertEquals(true, outcome.await());
        assertEquals("changed", lastPayload("/shield-fp/v1/api/intelligence/action/payload-tampered").getString("its"));

        controller.sendTamperedPayload("again");
        waitFor(() -> backend.on("/shield-fp/v1/api/intelligence/action/payload-tampered").size() == 2);
        assertEquals("again", lastPayload("/shield-fp/v1/api/intelligence/action/payload-tampered").getString("its"));
    }

    @Test
    public void sendTokenSendsTheSession() throws Exception {
        ShieldController controller = shield(SECRET);
        Outcome<Boolean> outcome = new Outcome<>();
        controller.sendTokenWithCallback(outcome);
        assertEquals(true, outcome.await());
        controller.sendToken();
        waitFor(() -> backend.on("/shield-fp/v1/mobile/token").size() == 2);
        assertEquals("session-1", lastPayload("/shield-fp/v1/mobile/token").getString("session_id"));
    }

    @Test
    public void aFailedSettingsLoadStillSendsTheToken() throws Exception {
        backend.settings.remove("ENCRYPTED_PAYLOAD");
        ShieldController controller = shield(SECRET);
        controller.sendToken();
        waitFor(() -> backend.on("/shield-fp/v1/mobile/token").size() == 1);
        Outcome<Boolean> outcome = new Outcome<>();
        controller.sendTokenWithCallback(outcome);
        assertEquals(true, outcome.await());
    }

    /** A module that records its start and reports one value. */
    static final class RecordingModule implements ShieldModule {
        final String name;
        final String baseUrl;
        final List<Activity> started = new ArrayList<>();

        RecordingModule(String name, String baseUrl) {
            this.name = name;
            this.baseUrl = baseUrl;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getBaseUrl() {
            return baseUrl;
        }

        @Override
        public void start(Activity activity, Callback callback) {
            started.add(activity);
            Map<String, Object> values = new HashMap<>();
            values.put("module", name);
            callback.onData(values);
        }
    }

    @Test
    public void registerModuleStartsAllButTheDisabled() throws Exception {
        backend.settings.put("OFF_MODULE", 0);
        ShieldController controller = shield(SECRET);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordingModule on = new RecordingModule("ON_MODULE", backend.url());
        RecordingModule off = new RecordingModule("OFF_MODULE", backend.url());
        controller.registerModule(new WeakReference<>(activity), on);
        controller.registerModule(new WeakReference<>(activity), off);
        waitFor(() -> !backend.on("/shield-fp/v1/mobile/custom-attributes").isEmpty());
        assertEquals(1, on.started.size());
        assertTrue(off.started.isEmpty());
        assertEquals("1", backend.on("/shield-fp/v1/mobile/custom-attributes").get(0).headers.get("x-fp-setting-version"));
    }

    /** The absent native library, seeing Frida from the second poll on. */
    @Implements(NativeUtils.class)
    public static class FridaOnSecondPoll {
        static final AtomicInteger polls = new AtomicInteger();

        @Implementation
        protected boolean isLoaded() {
            return true;
        }

        @Implementation
        protected boolean listenForFrida() {
            return polls.incrementAndGet() >= 2;
        }
    }

    @Test
    @Config(shadows = FridaOnSecondPoll.class, instrumentedPackages = "com.calveria.android.internal")
    public void attachListenerTellsOfFridaOnceAndFlushStopsTheWatch() throws Exception {
        ShieldController watched = shield(SECRET);
        ShieldController flushed = shield(SECRET);
        AtomicInteger detected = new AtomicInteger();
        AtomicInteger detectedAfterFlush = new AtomicInteger();
        watched.attachListener(detected::incrementAndGet);
        flushed.attachListener(detectedAfterFlush::incrementAndGet);
        Thread.sleep(1000);
        flushed.flush();
        // Each watch polls every 7 s; Frida shows at the second poll.
        waitFor(() -> detected.get() > 0);
        // Past the next 7 s: the watch that saw Frida stopped and the flushed one never polled.
        Thread.sleep(7500);
        assertEquals(1, detected.get());
        assertEquals(0, detectedAfterFlush.get());
        assertEquals(2, FridaOnSecondPoll.polls.get());
    }

    /** The native library, loaded, naming each key by its code; its checks find nothing. */
    @Implements(NativeUtils.class)
    public static class LoadedLibrary {
        @Implementation
        protected boolean isLoaded() {
            return true;
        }

        @Implementation
        protected String getKeyValue(String code) {
            return code;
        }
    }

    @Test
    @Config(shadows = LoadedLibrary.class, instrumentedPackages = "com.calveria.android.internal")
    public void withTheLibraryLoadedTheFingerprintReportsTheDeviceAsItIs() throws Exception {
        // A device without the advertising-id service.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Global.putInt(resolver, "auto_time", 1);
        Settings.Global.putInt(resolver, "auto_time_zone", 0);
        Outcome<Pair<ShieldConfig, JSONObject>> outcome = new Outcome<>();
        shield(SECRET).sendFingerprint("login", null, outcome);
        outcome.await();
        JSONObject sent = lastPayload("/device/v2/mobile");
        assertEquals("fraud", sent.getString("cx"));
        JSONObject settings = new JSONObject(sent.getString("bc"));
        assertEquals("1", settings.getString("bp"));
        assertEquals("0", settings.getString("bq"));
        // The tunnel interface is named only when this machine has one up.
        String tunnel = "";
        for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (tunnel.isEmpty() && n.isUp() && (n.getName().contains("tun") || n.getName().contains("ppp"))) tunnel = n.getName();
        }
        assertEquals(tunnel, new JSONObject(sent.getString("L")).getString("U"));
    }

    @Test
    public void preloadSettingsStoresThemAndServesTheCache() throws Exception {
        backend.settings.put("FP_SETTING_CACHE", 600);
        ShieldController controller = shield(SECRET);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        controller.preloadSettings();
        waitFor(() -> prefs.contains("fpConfigTimestampKey"));
        assertEquals(600_000, prefs.getInt("fpSettingCache", 0));
        assertFalse(prefs.getBoolean("encPL", true));
        assertEquals(backend.url(), prefs.getString("endpoint", ""));

        Outcome<Boolean> token = new Outcome<>();
        controller.sendTokenWithCallback(token);
        assertEquals(true, token.await());
        assertEquals(1, backend.on("/shield-fp/v1/mobile/fp-data-configs").size());
        assertEquals(1, backend.on("/shield-fp/v1/mobile/endpoint").size());

        controller.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains("encPL"));
        assertFalse(prefs.contains("fpConfigTimestampKey"));
    }

    @Test
    public void aRefusedSignatureReachesOnFailure() throws Exception {
        Outcome<Pair<ShieldConfig, JSONObject>> outcome = new Outcome<>();
        shield("wrong-secret").sendFingerprint("login", null, outcome);
        Object result = outcome.await();
        assertTrue(result instanceof ShieldException);
        assertTrue(((ShieldException) result).message.startsWith("401"));
        assertEquals(401, backend.received.get(0).status);

        Outcome<Boolean> token = new Outcome<>();
        shield("wrong-secret").sendTokenWithCallback(token);
        assertTrue(((ShieldException) token.await()).message.startsWith("401"));
        Outcome<Boolean> tampered = new Outcome<>();
        shield("wrong-secret").sendTamperedPayloadWithCallback(tampered, "changed");
        assertTrue(((ShieldException) tampered.await()).message.startsWith("401"));
        Outcome<Boolean> attributes = new Outcome<>();
        shield("wrong-secret").sendDeviceAttributesWithCallback(true, attributes);
        assertTrue(((ShieldException) attributes.await()).message.startsWith("401"));
    }

    @Test
    public void anEncryptedPayloadIsUnreadableToTheStandIn() throws Exception {
        backend.settings.put("ENCRYPTED_PAYLOAD", 1);
        Outcome<Pair<ShieldConfig, JSONObject>> outcome = new Outcome<>();
        shield(SECRET).sendFingerprint("login", null, outcome);
        Object result = outcome.await();
        assertTrue(result instanceof ShieldException);
        assertEquals("payload can't be read", ((ShieldException) result).message);
        String body = backend.on("/device/v2/mobile").get(0).body;
        assertFalse(body.contains("login"));
    }
}
