package net.gotev.autodiscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InvalidClassException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.gotev.autodiscovery.packets.AbstractPacket;
import net.gotev.autodiscovery.packets.GoodbyePacket;
import net.gotev.autodiscovery.packets.HelloBroadcastPacket;
import net.gotev.autodiscovery.packets.HelloUnicastPacket;
import net.gotev.autodiscovery.packets.PacketFactory;
import net.gotev.autodiscovery.packets.PacketsTest;
import org.junit.After;
import org.junit.Test;

/**
 * Runs inside the tests' network namespace (see .ci/test): the instance holds 198.18.0.1 on lan0,
 * and sockets bound on 127.0.0.x play the other hosts.
 */
public class AutoDiscoveryTest {

    private static final int PORT = 7450;

    /**
     * JUnit 4 creates a fresh test object per test method, so these queues and lists start empty
     * in every test.
     */
    private final Events events = new Events();
    private final List<AutoDiscovery> instances = new ArrayList<AutoDiscovery>();
    private final List<DatagramSocket> sockets = new ArrayList<DatagramSocket>();

    /**
     * Runs after each test, passing or failing, so no instance or socket keeps PORT or the peer
     * addresses bound.
     */
    @After
    public void tearDown() throws Exception {
        for (AutoDiscovery instance : instances) {
            instance.stop();
        }
        for (DatagramSocket socket : sockets) {
            socket.close();
        }
    }

    @Test
    public void announcesToTheDefaultPortAtOnceAndPeriodically() throws Exception {
        // Bound before start() so that the first HELLO sent on start is captured as well as the
        // periodic ones.
        DatagramSocket defaultPort = open(new InetSocketAddress(AutoDiscovery.DEFAULT_UDP_PORT));
        AutoDiscovery discovery = discovery("alpha");
        // A one-second interval lets the second HELLO arrive well inside the socket's five-second
        // receive timeout.
        discovery.setSendBroadcastEvery(1);
        discovery.start();

        // Two receipts: the first is expected at once on start, the second from the periodic
        // sender.
        for (int hello = 0; hello < 2; hello++) {
            DatagramPacket received = receive(defaultPort);
            assertEquals(InetAddress.getByName("198.18.0.1"), received.getAddress());
            AbstractPacket packet = decode(received);
            assertTrue(packet instanceof HelloBroadcastPacket);
            assertEquals("alpha", packet.getParameters().get("name"));
        }
    }

    @Test
    public void discoversPeersAndAnswersTheirHello() throws Exception {
        AutoDiscovery discovery = discovery("alpha");
        discovery.start();
        // A socket on the instance's own address; its HELLO must not make a peer, since the first
        // newPeer event checked is beta's.
        DatagramSocket own = open(new InetSocketAddress("198.18.0.1", 0));
        DatagramSocket beta = open(new InetSocketAddress("127.0.0.2", 0));
        DatagramSocket gamma = open(new InetSocketAddress("127.0.0.3", 0));

        send(own, new HelloBroadcastPacket(), "own");
        send(beta, new HelloBroadcastPacket(), "beta");
        AutoDiscoveryPeer peer = next(events.newPeers);
        assertEquals("127.0.0.2", peer.getIpAddress());
        assertEquals("beta", peer.getParameter("name"));
        assertEquals(peer, discovery.getPeerByIP("127.0.0.2"));
        // Each HELLO BROADCAST is expected to be answered with a HELLO UNICAST carrying this
        // instance's parameters.
        AbstractPacket reply = decode(receive(beta));
        assertTrue(reply instanceof HelloUnicastPacket);
        assertEquals("alpha", reply.getParameters().get("name"));

        // A repeated HELLO from a known peer is still answered, but it raises no second newPeer
        // event: the next event in the queue must be gamma.
        send(beta, new HelloBroadcastPacket(), "beta");
        decode(receive(beta));
        // A HELLO UNICAST alone is also enough to register a peer.
        send(gamma, new HelloUnicastPacket(), "gamma");
        assertEquals("127.0.0.3", next(events.newPeers).getIpAddress());
        // Two peers (beta and gamma); the instance's own address is not counted.
        assertEquals(2, discovery.getDiscoveredPeers().size());
    }

    @Test
    public void peersCanBeReadWhilePeersComeAndGo() throws Exception {
        AutoDiscovery discovery = discovery("alpha");
        discovery.start();
        final List<DatagramSocket> hosts = new ArrayList<DatagramSocket>();
        for (int host = 2; host < 52; host++) {
            hosts.add(open(new InetSocketAddress("127.0.0." + host, 0)));
        }
        // Each of 200 rounds adds all fifty peers and then removes them all, so the peer list
        // keeps changing while the test thread iterates it.
        Thread comeAndGo = new Thread(() -> {
            try {
                for (int round = 0; round < 200; round++) {
                    for (DatagramSocket host : hosts) {
                        send(host, new HelloUnicastPacket(), "beta");
                    }
                    for (DatagramSocket host : hosts) {
                        send(host, new GoodbyePacket(), "beta");
                    }
                }
            } catch (IOException exc) {
                // Runnable cannot throw a checked exception, so the IOException is wrapped.
                throw new RuntimeException(exc);
            }
        });
        comeAndGo.start();
        // Reads the peer list in a busy loop for as long as the sender thread runs; an exception
        // thrown by the iteration would fail the test.
        while (comeAndGo.isAlive()) {
            for (AutoDiscoveryPeer peer : discovery.getDiscoveredPeers()) {
                assertNotNull(peer);
            }
        }
        assertTrue(events.errors.isEmpty());
    }

    @Test
    public void peersLeaveWithGoodbyeAndOnStop() throws Exception {
        AutoDiscovery discovery = discovery("alpha");
        discovery.start();
        DatagramSocket beta = open(new InetSocketAddress("127.0.0.2", 0));
        DatagramSocket gamma = open(new InetSocketAddress("127.0.0.3", 0));
        send(beta, new HelloUnicastPacket(), "beta");
        send(gamma, new HelloUnicastPacket(), "gamma");
        // Waits for both peers to be registered before sending any GOODBYE.
        next(events.newPeers);
        next(events.newPeers);

        send(beta, new GoodbyePacket(), "beta");
        assertEquals("127.0.0.2", next(events.removedPeers).getIpAddress());

        // stop() is expected to send a GOODBYE to every remaining peer and, by default, to clear
        // the list, reporting each cleared peer as removed.
        discovery.stop();
        assertTrue(decode(receive(gamma)) instanceof GoodbyePacket);
        assertEquals("127.0.0.3", next(events.removedPeers).getIpAddress());
        assertTrue(discovery.getDiscoveredPeers().isEmpty());

        // With clearing off, stop() still says GOODBYE, but the peer stays listed and no removal
        // is reported.
        discovery.setClearPeersOnStop(false);
        discovery.start();
        send(beta, new HelloUnicastPacket(), "beta");
        next(events.newPeers);
        discovery.stop();
        assertTrue(decode(receive(beta)) instanceof GoodbyePacket);
        assertNotNull(discovery.getPeerByIP("127.0.0.2"));
        // The queue is empty here because the two earlier removals were already taken by next().
        assertTrue(events.removedPeers.isEmpty());
    }

    @Test
    public void settersRefuseChangesWhileRunning() throws Exception {
        final AutoDiscovery discovery = discovery("alpha");
        discovery.start();
        assertTrue(discovery.isRunning());

        // Each setter must throw IllegalArgumentException whose message is exactly the matching
        // Strings constant.
        assertRefused(Strings.CANT_ADD_PARAMETER, () -> discovery.addParameter("key", "value"));
        assertRefused(Strings.CANT_REMOVE_PARAMETER, () -> discovery.removeParameter("name"));
        assertRefused(Strings.CANT_CHANGE_UDP_PORT, () -> discovery.setUdpPort(PORT + 1));
        assertRefused(Strings.CANT_CHANGE_SEND_EVERY, () -> discovery.setSendBroadcastEvery(5));
    }

    @Test
    public void zeroBroadcastIntervalIsRefused() {
        AutoDiscovery discovery = discovery("alpha");
        // Zero is refused even on an instance that has not been started.
        assertRefused(Strings.INVALID_SECONDS, () -> discovery.setSendBroadcastEvery(0));
    }

    @Test
    public void listenersGetEachEventOnceAndDebugOnlyWhenEnabled() throws Exception {
        AutoDiscovery discovery = discovery("alpha");
        // discovery() already registered events, so this adds the same listener a second time. The
        // ordered polls below would see a duplicate message if a listener added twice were called
        // twice.
        discovery.addListener(events);
        discovery.start();
        discovery.stop();
        // Debug output is off by default, so a start and stop produce nothing.
        assertTrue(events.debug.isEmpty());

        discovery.setDebugEnabled(true);
        discovery.start();
        assertEquals(Strings.DEBUG_INIT_UDP_SOCKET + PORT, events.debug.poll());
        assertEquals(Strings.DEBUG_UDP_SOCKET_INITIALIZED, events.debug.poll());
        discovery.stop();

        discovery.removeListener(events);
        // Drops any messages left over from the second run so the last check sees only the third
        // run.
        events.debug.clear();
        discovery.start();
        discovery.stop();
        assertTrue(events.debug.isEmpty());
    }

    @Test
    public void stopRightAfterStartFreesThePort() throws Exception {
        AutoDiscovery discovery = discovery("alpha");
        // repeated, as the first HELLO may still be on its way when stop() comes
        for (int run = 0; run < 50; run++) {
            discovery.start();
            discovery.stop();
        }
        // After the repeated start and stop pairs, the port must still be free to bind, with no
        // error reported.
        discovery.start();
        assertTrue(discovery.isRunning());
        assertTrue(events.errors.isEmpty());
    }

    @Test
    public void unknownPacketIsSkipped() throws Exception {
        AutoDiscovery discovery = discovery("alpha");
        discovery.start();
        DatagramSocket beta = open(new InetSocketAddress("127.0.0.2", 0));

        // A short datagram that the factory does not recognise as a packet.
        send(beta, new byte[] {9, 1, 2, 3});
        // The reply to this HELLO shows that the listener is still running after the unrecognised
        // datagram, and no error was reported.
        send(beta, new HelloBroadcastPacket(), "beta");
        assertTrue(decode(receive(beta)) instanceof HelloUnicastPacket);
        assertTrue(events.errors.isEmpty());
    }

    @Test
    public void refusedPacketIsReportedAndStopsTheInstance() throws Exception {
        AutoDiscovery discovery = discovery("alpha");
        discovery.start();
        DatagramSocket beta = open(new InetSocketAddress("127.0.0.2", 0));

        send(beta, PacketsTest.helloCarryingADate());
        // The refused content reaches errorOccurred as the factory's InvalidClassException, and
        // the instance is expected to stop.
        assertTrue(next(events.errors) instanceof InvalidClassException);
        assertFalse(discovery.isRunning());

        // The instance can be started again after that failure.
        discovery.start();
        assertTrue(discovery.isRunning());
    }

    /**
     * Every instance uses PORT, carries a "name" parameter and reports to events; it is recorded
     * so tearDown stops it.
     */
    private AutoDiscovery discovery(String name) {
        AutoDiscovery discovery = new AutoDiscovery(PORT);
        discovery.addParameter("name", name);
        discovery.addListener(events);
        instances.add(discovery);
        return discovery;
    }

    private DatagramSocket open(InetSocketAddress address) throws IOException {
        DatagramSocket socket = new DatagramSocket(address);
        // A five-second timeout makes a missing reply fail receive() instead of hanging the test.
        socket.setSoTimeout(5000);
        sockets.add(socket);
        return socket;
    }

    private static void send(DatagramSocket from, AbstractPacket packet, String name)
            throws IOException {
        // The name parameter lets assertions tell the simulated senders apart.
        packet.getParameters().put("name", name);
        send(from, packet.serialize().array());
    }

    private static void send(DatagramSocket from, byte[] data) throws IOException {
        // Every simulated host sends to PORT on 127.0.0.1.
        from.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", PORT)));
    }

    private static DatagramPacket receive(DatagramSocket socket) throws IOException {
        // The buffer is sized to the largest datagram a packet may serialize to.
        DatagramPacket packet = new DatagramPacket(new byte[AbstractPacket.MAX_UDP_DATA_SIZE],
                AbstractPacket.MAX_UDP_DATA_SIZE);
        socket.receive(packet);
        return packet;
    }

    private static AbstractPacket decode(DatagramPacket received) throws IOException {
        ByteBuffer data = ByteBuffer.wrap(received.getData());
        // PacketFactory reads a buffer whose position marks the end of the data, matching the
        // buffers that serialize() returns, so the position is set to the received length.
        data.position(received.getLength());
        return new PacketFactory(null).getPacket(data);
    }

    private static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        // poll returns null on timeout, which the assertion turns into a readable failure.
        T item = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull("no event within 5 seconds", item);
        return item;
    }

    private static void assertRefused(String message, Runnable change) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, change::run).getMessage());
    }

    /**
     * Blocking queues let the test thread wait for and take events added by whichever thread calls
     * the listener.
     */
    private static class Events implements AutoDiscoveryListener {
        final BlockingQueue<AutoDiscoveryPeer> newPeers = new LinkedBlockingQueue<AutoDiscoveryPeer>();
        final BlockingQueue<AutoDiscoveryPeer> removedPeers = new LinkedBlockingQueue<AutoDiscoveryPeer>();
        final BlockingQueue<String> debug = new LinkedBlockingQueue<String>();
        final BlockingQueue<Throwable> errors = new LinkedBlockingQueue<Throwable>();

        public void newPeer(AutoDiscoveryPeer newPeer) {
            newPeers.add(newPeer);
        }

        public void removedPeer(AutoDiscoveryPeer peerToRemove) {
            removedPeers.add(peerToRemove);
        }

        public void debug(String message) {
            debug.add(message);
        }

        public void errorOccurred(AutoDiscovery parent, Throwable throwable) {
            errors.add(throwable);
        }
    }
}
