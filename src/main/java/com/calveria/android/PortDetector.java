package com.calveria.android;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Whether the device listens on the loopback ports of screen mirroring, remote control, remote
 * debugging or an emulated device. The ports are checked once, when a flag is first read.
 */
public final class PortDetector {
    private static final int MIRRORING_PORT = 7236;
    private static final int REMOTE_CONTROL_PORT = 5900;
    private static final int REMOTE_DEBUG_PORT = 5555;
    private static final int VIRTUAL_ENVIRONMENT_PORT = 5554;

    public static final boolean mirroringPortOpen = isOpen(MIRRORING_PORT);
    public static final boolean remoteControlPortOpen = isOpen(REMOTE_CONTROL_PORT);
    public static final boolean remoteDebugPortOpen = isOpen(REMOTE_DEBUG_PORT);
    public static final boolean virtualEnvironmentPortOpen = isOpen(VIRTUAL_ENVIRONMENT_PORT);

    private PortDetector() {
    }

    private static boolean isOpen(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
