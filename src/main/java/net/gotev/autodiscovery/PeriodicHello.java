/*
 * Task run by AutoDiscovery's scheduled executor once per period. It serializes a HELLO with the
 * instance's parameter map and sends it to each broadcast address the scanner found, on the
 * configured port and also on the default port when they differ. IOException is reported through
 * notifyError rather than thrown, because a task under scheduleAtFixedRate that throws has its
 * later runs suppressed.
 */
package net.gotev.autodiscovery;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.TimerTask;

import net.gotev.autodiscovery.packets.AbstractPacket;
import net.gotev.autodiscovery.packets.HelloBroadcastPacket;

public class PeriodicHello extends TimerTask {

    private final DatagramChannel channel;
    private final NetworkInterfacesScanner scanner;
    private final AutoDiscovery autoDiscovery;
    private final int port;

    public PeriodicHello(AutoDiscovery instance, NetworkInterfacesScanner ifacesScanner,
                         DatagramChannel udpChannel, int udpPort) {
        super();
        autoDiscovery = instance;
        scanner = ifacesScanner;
        channel = udpChannel;
        port = udpPort;
    }

    @Override
    public void run() {
        try {
            autoDiscovery.notifyDebugMessage(Strings.DEBUG_PERIODIC_HELLO +
                    scanner.getAllBroadcastAddresses());

            AbstractPacket hello = new HelloBroadcastPacket();
            hello.setAutoDiscoveryInstance(autoDiscovery);
            hello.setParameters(autoDiscovery.getParameterMap());
            // One buffer serves both ports; each send is preceded by a flip, which after a full
            // send resets position to 0 and keeps the same limit.
            ByteBuffer helloData = hello.serialize();
            scanner.sendToAllBroadcastAddresses(channel, helloData, port);

            // With port 7447 one round of broadcasts goes out; with 5000, a second round goes to
            // 7447 so peers on the default port still hear it.
            if(port != AutoDiscovery.DEFAULT_UDP_PORT) {
                autoDiscovery.notifyDebugMessage(Strings.DEBUG_CUSTOM_UDP_HELLO);
                scanner.sendToAllBroadcastAddresses(channel, helloData,
                        AutoDiscovery.DEFAULT_UDP_PORT);
            }

        } catch (IOException exc) {
            autoDiscovery.notifyError(exc);
        }
    }
}
