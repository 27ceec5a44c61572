/*
 * Shows that peer equality depends on IP and port alone, while parametersEquals compares only the
 * parameter maps. It also checks that the socket address combines IP and port.
 */
package net.gotev.autodiscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.junit.Test;

public class AutoDiscoveryPeerTest {

    @Test
    public void peersAreIdentifiedByIpAndPort() {
        AutoDiscoveryPeer alpha = peer("10.0.0.1", 7456, "alpha");
        AutoDiscoveryPeer otherHost = peer("10.0.0.2", 7447, "alpha");
        AutoDiscoveryPeer renamed = peer("10.0.0.1", 7456, "beta");

        // These two differ in IP and port but share a hash code; equals still tells them apart,
        // which is all the hash contract needs for unequal objects.
        assertEquals(alpha.hashCode(), otherHost.hashCode());
        assertNotEquals(alpha, otherHost);
        assertEquals(alpha, renamed);
        // Same name, different host: the parameters match even though the peers are unequal.
        assertTrue(alpha.parametersEquals(otherHost));
        assertFalse(alpha.parametersEquals(renamed));
        assertEquals(new InetSocketAddress("10.0.0.1", 7456), alpha.getSocketAddress());
    }

    /**
     * Builds a peer through its setters with a single "name" parameter.
     */
    private static AutoDiscoveryPeer peer(String ip, int port, String name) {
        AutoDiscoveryPeer peer = new AutoDiscoveryPeer();
        peer.setIpAddress(ip);
        peer.setUdpPort(port);
        peer.setParameter("name", name);
        return peer;
    }
}
