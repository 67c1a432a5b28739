/*
 * Static helper that decides whether the device is online from its network interfaces alone,
 * without contacting any host.
 */
package com.nordeto.taeyeonmusicofalbum;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Online means that some network interface other than loopback is up.
 */
final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    static boolean isOnline() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // The first interface that is up and not loopback ends the search, whether or not
                // it can reach the internet.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interfaces could be listed.
        }
        return false;
    }
}
