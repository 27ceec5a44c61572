package net.gotev.autodiscovery.packets;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

import net.gotev.autodiscovery.AutoDiscoveryPeer;
import net.gotev.autodiscovery.Strings;

/**
 * This packet is sent when a new peer connects, in unicast (one-to-one),
 * in order to share parameters which identify the peer.
 */
public class HelloUnicastPacket extends AbstractPacket {

    @Override
    public byte getType() {
        // Must be unique among the types registered in PacketFactory, since it is the map key.
        return 0x01;
    }

    @Override
    public void handleReceivedPacket(InetSocketAddress fromAddress, DatagramChannel udpChannel) throws IOException {
        // Receiving this reply adds the responder as a peer; the parameters it carries come with
        // this packet.
        AutoDiscoveryPeer peer = new AutoDiscoveryPeer(fromAddress, this);
        getAutoDiscoveryInstance().notifyDebugMessage(Strings.DEBUG_HELLO);
        getAutoDiscoveryInstance().addPeer(peer);
    }
}
