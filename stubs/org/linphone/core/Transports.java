// Stands in for the Linphone SDK's Transports: the local ports the core listens on.
package org.linphone.core;

/**
 * Keeps only a UDP port, never read; Linphone's Transports also has TCP and TLS ports.
 */
public final class Transports {
    private int udpPort;

    Transports() {
    }

    public void setUdpPort(int udpPort) {
        this.udpPort = udpPort;
    }
}
