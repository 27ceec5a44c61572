package net.gotev.autodiscovery.packets;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

import net.gotev.autodiscovery.Strings;

/**
 * Default packet used when the received packet type is not recognized
 * or its class cannot be instantiated.
 */
public class UnknownPacket extends AbstractPacket {

    @Override
    public byte getType() {
        // Never registered, so no received type byte maps to this class.
        return -1;
    }

    @Override
    public void handleReceivedPacket(InetSocketAddress fromAddress, DatagramChannel udpChannel) throws IOException {
        // Relies on an AutoDiscovery instance having been set.
        getAutoDiscoveryInstance().notifyDebugMessage(Strings.DEBUG_UNKNOWN);
    }
}
