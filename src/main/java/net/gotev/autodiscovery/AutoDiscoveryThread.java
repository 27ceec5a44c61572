/*
 * Receive loop run on its own thread. It reads datagrams from the blocking channel shared with
 * AutoDiscovery, drops those sent from this host's own IPv4 addresses, and hands the rest to the
 * packet object PacketFactory builds. The loop tests running only between receives, so
 * AutoDiscovery.stop() calls stop() and then closes the channel; the close wakes the blocked
 * receive with AsynchronousCloseException.
 */
package net.gotev.autodiscovery;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.DatagramChannel;
import java.util.List;

import net.gotev.autodiscovery.packets.AbstractPacket;
import net.gotev.autodiscovery.packets.PacketFactory;

public class AutoDiscoveryThread implements Runnable {

    private final DatagramChannel udpChannel;
    private final AutoDiscovery autoDiscovery;
    /**
     * Volatile because stop() writes it from another thread while the loop reads it.
     */
    private volatile boolean running;
    /**
     * One buffer reused for every datagram; after receive its position equals the bytes read, and
     * any bytes beyond its capacity are dropped by DatagramChannel.
     */
    private final ByteBuffer data;
    private final List<InetAddress> localIpAddresses;
    private final PacketFactory packetFactory;

    public AutoDiscoveryThread(AutoDiscovery instance, DatagramChannel udpChannel,
                               PacketFactory packetFactory, List<InetAddress> ipAddresses) {
        this.autoDiscovery = instance;
        this.udpChannel = udpChannel;
        this.packetFactory = packetFactory;
        // maximum UDP payload size
        data = ByteBuffer.allocate(AbstractPacket.MAX_UDP_DATA_SIZE);
        localIpAddresses = ipAddresses;
        // running from construction, so the instance counts as running once start() returns
        running = true;
    }

    @Override
    public final void run() {
        InetSocketAddress from;

        try {
            while(running) {
                debug(Strings.DEBUG_NEW_LOOP);
                data.clear();
                from = (InetSocketAddress)udpChannel.receive(data);

                // packets sent from this host's own addresses are ignored
                if(from != null && !localIpAddresses.contains(from.getAddress())) {
                    debug("Received a packet from: " + from.getAddress().getHostAddress() +
                            " from port: " + from.getPort() + " with size (in bytes): " + data.position());

                    // get the appropriate AbstractPacket handler and handle the packet
                    AbstractPacket receivedPacket = packetFactory.getPacket(data);
                    // The handler gets the same channel, so any reply goes out from the socket
                    // bound to the discovery port.
                    receivedPacket.handleReceivedPacket(from, udpChannel);
                }
            }
        } catch(AsynchronousCloseException exc) {
            // Normal exit path when stop() closes the channel under a blocked receive.
            running = false;
            debug(Strings.DEBUG_SOCKET_CLOSED);
        } catch (Exception e) {
            // running is still true here, so stop() passes its isRunning check and sends GOODBYEs.
            // Its failures are swallowed so the original error still reaches the listeners.
            try { autoDiscovery.stop(); }
            catch(Exception exc) {}
            running = false;
            autoDiscovery.notifyError(e);
        }
    }

    /* Wrapper to avoid redundant call to the autoDiscovery instance delegate */
    private void debug(String message) {
        autoDiscovery.notifyDebugMessage(message);
    }

    /**
     * Only clears the flag; a thread blocked in receive keeps waiting until a datagram arrives or
     * the channel is closed.
     */
    public final void stop() {
        running = false;
    }

    public final boolean isRunning() {
        return running;
    }

}
