/*
 * Walks the device's network interfaces and reports whether any non-loopback one is up; no
 * connection is tried, so true does not prove a server can be reached.
 */
package com.telsara.music.KoffiOlomide;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network to download from.
 */
public final class NetworkChecker {
    private NetworkChecker() {
    }

    /**
     * True when a network interface that is not loopback is up.
     */
    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can give null when there are none, which this test turns into
            // false.
            while ((interfaces != null) && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        }
        catch (SocketException ex) {
            // No interface can be read: no network.
        }
        return false;
    }
}
