/*
 * Tests where ConfigFetcher sends a TokenRequest, its primary address or its backup, and which
 * error ends up on the request, using a LocalBackend on a loopback port. setUp builds a fresh
 * backend and fetcher for each test. It also finds an address that no server listens on. The run
 * helper submits a request and blocks until the fetcher reports FINISHED, so each assertion reads
 * a completed request.
 */
package com.calveria.android.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calveria.android.ShieldException;
import com.calveria.android.backend.LocalBackend;
import com.calveria.android.common.CommonUtils;
import com.calveria.android.data.ShieldOptions;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Where ConfigFetcher sends a request, and what reaches the request when it fails.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigFetcherTest {
    private LocalBackend backend;
    private ConfigFetcher fetcher;
    private String deadAddress;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and the site id and secret must match the
        // TokenRequest's for the backend's signature check to pass.
        backend = new LocalBackend("site-1", "secret-1", 0);
        fetcher = ConfigFetcher.create(new CommonUtils.NamedExecutor(1, "Test"), new ShieldOptions(backend.url()));
        // The socket binds a free port and closes at the end of the try, so nothing is listening
        // at deadAddress and connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadAddress = "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void run(BaseRequest request) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Only FINISHED releases the latch, and any other state passed to the callback is ignored.
        fetcher.execute(request, state -> {
            if (state == ConfigFetcher.FetchState.FINISHED) done.countDown();
        });
        // Fails the test after 30 seconds instead of hanging when FINISHED never arrives.
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    @Test
    public void anUnreachableFirstAddressGoesToTheBackup() throws Exception {
        TokenRequest request = new TokenRequest("site-1", "secret-1", "s1");
        request.setUrl(deadAddress);
        request.setBackupUrl(backend.url());
        run(request);
        assertNull(request.error);
        assertEquals(Boolean.TRUE, request.result);
        // Exactly one token request reached the backend, which shows the backup served the retry.
        assertEquals(1, backend.on("/shield-fp/v1/mobile/token").size());

        // Without a backup only the dead address remains, so the rerun ends with a NETWORK error
        // and sets the shared static configStatus.
        request.setBackupUrl("");
        run(request);
        assertEquals(ShieldException.Kind.NETWORK, request.error.kind);
        assertEquals("error", ConfigFetcher.configStatus);
    }

    @Test
    public void anHttpRefusalIsNotRetriedOnTheBackup() throws Exception {
        // The wrong secret makes the backend's HMAC check fail, so it answers 401.
        TokenRequest request = new TokenRequest("site-1", "wrong-secret", "s1");
        request.setUrl(backend.url());
        // Both addresses point at one backend, so any retry would show up as a second received
        // request.
        request.setBackupUrl(backend.url());
        run(request);
        assertEquals(ShieldException.Kind.HTTP, request.error.kind);
        assertEquals(401, request.error.code);
        // received records every path, so a count of one proves the 401 was not retried.
        assertEquals(1, backend.received.size());
    }
}
