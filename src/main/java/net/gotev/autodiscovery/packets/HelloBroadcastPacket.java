package net.gotev.autodiscovery.packets;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

import net.gotev.autodiscovery.AutoDiscoveryPeer;
import net.gotev.autodiscovery.Strings;

/**
 * This packet is used when a new peer connects and wants to be discovered
 * by the other peers in the LAN. It will respond by sending an hello unicast
 * packet in order to notify that it is online.
 */
public class HelloBroadcastPacket extends AbstractPacket {

    @Override
    public byte getType() {
        return 0x02;
    }

    @Override
    public void handleReceivedPacket(InetSocketAddress fromAddress, DatagramChannel udpChannel) throws IOException {

        // The sender is added before replying, so it is known even if the reply send fails.
        getAutoDiscoveryInstance().notifyDebugMessage(Strings.DEBUG_SEND_HELLO_UNICAST);
        AutoDiscoveryPeer peer = new AutoDiscoveryPeer(fromAddress, this);
        getAutoDiscoveryInstance().addPeer(peer);

        AbstractPacket packet = new HelloUnicastPacket();
        // The reply carries this side's own parameters, not the ones just received.
        packet.setParameters(getAutoDiscoveryInstance().getParameterMap());
        packet.setAutoDiscoveryInstance(getAutoDiscoveryInstance());
        ByteBuffer helloData = packet.serialize();
        // serialize() leaves the position at the end; without flip() nothing would be sent.
        helloData.flip();
        udpChannel.send(helloData, fromAddress);
    }
}
