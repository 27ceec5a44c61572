/*
 * Holds one discovered peer's IP address, UDP port and parameter map. AutoDiscovery keys its peers
 * by getIpAddress, and stop() sends GOODBYE to getSocketAddress. equals and hashCode use only the
 * address and port, so two peers with different parameters are still equal; parametersEquals
 * compares the parameters on their own.
 */
package net.gotev.autodiscovery;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.gotev.autodiscovery.packets.AbstractPacket;

public class AutoDiscoveryPeer {
    private String ipAddress;
    private int udpPort;
    private final Map<String, String> params;

    public AutoDiscoveryPeer() {
        this.ipAddress = "0.0.0.0";
        this.udpPort = 0;
        this.params = new HashMap<String, String>();
    }

    /**
     * Stores the map that packet.getParameters() returns without copying it here, so setParameter
     * and setAllParameters write into that same map.
     */
    public AutoDiscoveryPeer(InetSocketAddress from, AbstractPacket packet) {
        this.ipAddress = from.getAddress().getHostAddress();
        this.udpPort = from.getPort();
        this.params = packet.getParameters();
    }

    public final String getIpAddress() {
        return this.ipAddress;
    }

    public final void setIpAddress(String newIp) {
        this.ipAddress = newIp;
    }

    public final int getUdpPort() {
        return this.udpPort;
    }

    public final void setUdpPort(int newPort) {
        this.udpPort = newPort;
    }

    /**
     * Builds a new InetSocketAddress on each call from the stored string and port.
     */
    public final SocketAddress getSocketAddress() {
        return new InetSocketAddress(this.ipAddress, this.udpPort);
    }

    public final void setParameter(String key, String value) {
        params.put(key, value);
    }

    /**
     * Merges into the existing map: keys in the argument overwrite values, and other keys are
     * kept.
     */
    public final void setAllParameters(Map<String,String> params) {
        this.params.putAll(params);
    }

    public final String getParameter(String key) {
        return params.get(key);
    }

    public final Set<String> getParameterKeys() {
        return params.keySet();
    }

    /**
     * Uses the same two fields as equals, so equal peers get equal hashes; with a null address the
     * result is 9 * 144 + udpPort, e.g. 1296 + 7447 = 8743.
     */
    @Override
    public final int hashCode() {
        return 9 * (144 + (((ipAddress == null) ? 0 : ipAddress.hashCode()))) + udpPort;
    }

    @Override
    public final boolean equals(Object object) {
        if(!(object instanceof AutoDiscoveryPeer)) {
            return false;
        } else {
            AutoDiscoveryPeer other = (AutoDiscoveryPeer)object;
            return Objects.equals(this.ipAddress, other.ipAddress) && this.udpPort == other.udpPort;
        }
    }

    public final boolean parametersEquals(AutoDiscoveryPeer other) {
        return params.equals(other.params);
    }
}
