/*
 * Drops a peer that announces it is leaving: the sender's address becomes a peer that is removed
 * from the AutoDiscovery instance set by PacketFactory.
 */
package net.gotev.autodiscovery.packets;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

import net.gotev.autodiscovery.AutoDiscoveryPeer;
import net.gotev.autodiscovery.Strings;

public class GoodbyePacket extends AbstractPacket {

    @Override
    public byte getType() {
        // PacketFactory registers this byte, so incoming datagrams starting with 0x03 map back to
        // this class.
        return 0x03;
    }

    @Override
    public void handleReceivedPacket(InetSocketAddress fromAddress, DatagramChannel udpChannel) throws IOException {
        AutoDiscoveryPeer peer = new AutoDiscoveryPeer(fromAddress, this);
        getAutoDiscoveryInstance().notifyDebugMessage(Strings.DEBUG_GOODBYE);
        // Fails if no AutoDiscovery instance was set beforehand.
        getAutoDiscoveryInstance().removePeer(peer);
    }
}
