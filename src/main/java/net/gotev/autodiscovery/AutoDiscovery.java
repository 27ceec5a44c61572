package net.gotev.autodiscovery;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.gotev.autodiscovery.packets.AbstractPacket;
import net.gotev.autodiscovery.packets.GoodbyePacket;
import net.gotev.autodiscovery.packets.PacketFactory;

/**
 * Peer discovery over UDP broadcast. Peers are keyed by IP address only, so two instances on one
 * host share a single entry. Settings that go into packets or the socket can only change while
 * stopped.
 */
public class AutoDiscovery {

    public static final String VERSION = "1.0.1";
    public static final int DEFAULT_UDP_PORT = 7447;

    private final List<AutoDiscoveryListener> listenersList;
    private int udpPort;
    private final Map<String, String> parameters;
    private final Map<String, AutoDiscoveryPeer> discoveredPeers;
    private boolean clearPeersOnStop;
    private DatagramChannel udpChannel;
    private AutoDiscoveryThread udpThread;
    private Thread udpRunningThread;
    private boolean debugEnabled;
    private int sendBroadcastEvery;
    private ScheduledExecutorService periodicHelloTask;

    /**
     * Initializes a new UDP autoDiscovery instance with a UDP socket on the specified port.
     * The new instance is not running until the start() method is invoked.
     * @param udpPort the port on which to open the socket
     */
    public AutoDiscovery(int udpPort) {
        this.udpPort = udpPort;
        this.listenersList = new ArrayList<AutoDiscoveryListener>();
        this.parameters = new HashMap<String, String>();
        // synchronized, as the receive thread changes it while callers read it
        this.discoveredPeers = Collections.synchronizedMap(new HashMap<String, AutoDiscoveryPeer>());
        this.clearPeersOnStop = true;
        this.debugEnabled = false;
        // Seconds; start() schedules a HELLO every sendBroadcastEvery seconds.
        this.sendBroadcastEvery = 30; // default every 30 seconds
    }

    /**
     * Tells if the debug facilities are enabled or not. Debug messages are delivered to the listeners
     * @return true if debug is enabled, false otherwise
     */
    public final boolean isDebugEnabled() {
        return this.debugEnabled;
    }

    /**
     * Enables / disables debug messages delivered to the listeners
     * @param debugEnabled true to enable debug, false otherwise
     */
    public final void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    /**
     * Returns every how many seconds the net.gotev.autodiscovery sends a HELLO BROADCAST packet to notify
     * his presence on the network.
     * @return time in seconds, specified as an int
     */
    public final int getSendBroadcastEvery() {
        return sendBroadcastEvery;
    }

    /**
     * Sets every how many seconds the net.gotev.autodiscovery sends a HELLO BROADCAST packet to notify
     * his presence on the network.
     * @param sendEvery time in seconds, specified as an int
     */
    public final void setSendBroadcastEvery(final int sendEvery) {
        // The value is read only in start(), so a change while running would have no effect until
        // restart; that is why it is rejected here.
        if(isRunning()) {
            throw new IllegalArgumentException(Strings.CANT_CHANGE_SEND_EVERY);
        } else if(sendEvery <= 0) {
            throw new IllegalArgumentException(Strings.INVALID_SECONDS);
        } else {
            this.sendBroadcastEvery = sendEvery;
        }
    }

    /**
     * Sets whether the list of the discovered peers for this instance should be cleared when
     * calling the stop() method. By default, this setting is true.
     * @param clear the boolean indicating to clear the list when the stop() method is invoked
     */
    public final void setClearPeersOnStop(boolean clear) {
        this.clearPeersOnStop = clear;
    }

    /**
     * Tells whether the list of the discovered peers for this instance should be cleared when
     * calling the stop() method. By default, this setting is true.
     * @return true if the list is cleared, false otherwise
     */
    public final boolean isClearPeersOnStop() {
        return this.clearPeersOnStop;
    }

    /**
     * The UDP port on which this net.gotev.autodiscovery instance opens its UDP socket.
     * @return the port number
     */
    public final int getUdpPort() {
        return this.udpPort;
    }

    /**
     * Sets a new UDP port number on which to wait for packets
     * @param newPort the new port number to use
     */
    public final void setUdpPort(int newPort) {
        // The socket is bound to the port in initializeUdpSocket(), so a new port only takes
        // effect on the next start().
        if(isRunning()) {
            throw new IllegalArgumentException(Strings.CANT_CHANGE_UDP_PORT);
        } else {
            this.udpPort = newPort;
        }
    }

    /**
     * Allows to add a listener to listen to important events for this net.gotev.autodiscovery instance
     * @param listener the instance of the listener which will react to events relative to
     * this net.gotev.autodiscovery instance
     * @see AutoDiscoveryListener
     */
    public final void addListener(AutoDiscoveryListener listener) {
        // Duplicate registrations are ignored, so each listener gets every event once.
        if(!this.listenersList.contains(listener)) {
            this.listenersList.add(listener);
        }
    }

    /**
     * Removes an attached listener from this net.gotev.autodiscovery instance
     * @param listener the listener to remove
     */
    public final void removeListener(AutoDiscoveryListener listener) {
        if(this.listenersList.contains(listener)) {
            this.listenersList.remove(listener);
        }
    }

    /**
     * Adds a parameter to be sent during Hello UDP discovery and during answer. A parameter can
     * only be added while this UDP discoveryThread is not running.
     * @param key the parameter key
     * @param value the parameter value
     */
    public final void addParameter(String key, String value) {
        // Parameters are serialized into every HELLO and GOODBYE, and getParameterMap() hands out
        // this live map, so edits are only allowed while stopped.
        if(isRunning()) {
            throw new IllegalArgumentException(Strings.CANT_ADD_PARAMETER);
        } else {
            this.parameters.put(key, value);
        }
    }

    /**
     * Removes an element from this net.gotev.autodiscovery instance parameters. A parameter can only be
     * removed while the UDP net.gotev.autodiscovery is not running.
     * @param key the key of the element to remove
     */
    public final void removeParameter(String key) {
        if(isRunning()) {
            throw new IllegalArgumentException(Strings.CANT_REMOVE_PARAMETER);
        } else {
            this.parameters.remove(key);
        }
    }

    /**
     * Gets a parameter having the specified key.
     * @param key the key of the parameter to get
     * @return the value of the parameter to get
     */
    public final String getParameter(String key) {
        return this.parameters.get(key);
    }

    /**
     * Returns all the memory map holding all the parameters for this net.gotev.autodiscovery session
     * @return the parameters map
     */
    public final Map<String, String> getParameterMap() {
        // Returns the live map, not a copy; PeriodicHello serializes it on every tick.
        return this.parameters;
    }

    /**
     * Gets all the peers which this net.gotev.autodiscovery instance has discovered so far.
     * @return a new list containing the discovered peers
     */
    public final List<AutoDiscoveryPeer> getDiscoveredPeers() {
        // A snapshot, so callers can iterate while the receive thread adds or removes peers.
        return new ArrayList<AutoDiscoveryPeer>(this.discoveredPeers.values());
    }

    /**
     * Tries to get a peer which has the specified IP. In case no peer has been found, null will be
     * returned.
     * @param ipAddress the IP address to be matched
     * @return the matching peer or null in case no peer with the specified IP has been found
     */
    public final AutoDiscoveryPeer getPeerByIP(final String ipAddress) {
        return this.discoveredPeers.get(ipAddress);
    }

    /**
     * Adds a peer to the list of discovered peers and notifies listeners, only if the peer hasn't
     * been already added
     * @param newPeer the new peer instance to be added
     */
    public final void addPeer(AutoDiscoveryPeer newPeer) {
        // A peer already known by IP is neither replaced nor announced again, even if its port or
        // parameters changed.
        if(!this.discoveredPeers.containsKey(newPeer.getIpAddress())) {
            this.discoveredPeers.put(newPeer.getIpAddress(), newPeer);
            for(AutoDiscoveryListener listener : listenersList) {
                listener.newPeer(newPeer);
            }
        }
    }

    /**
     * Removes a peer from the list of discovered peers and notifies listeners
     * @param peerToRemove the peer to be removed
     */
    public final void removePeer(AutoDiscoveryPeer peerToRemove) {
        if(this.discoveredPeers.containsKey(peerToRemove.getIpAddress())) {
            this.discoveredPeers.remove(peerToRemove.getIpAddress());
            for(AutoDiscoveryListener listener : listenersList) {
                listener.removedPeer(peerToRemove);
            }
        }
    }

    /**
     * This method is invoked when an error occurs. It clears the discovered peers (if enabled)
     * and notifies all listeners about the exception which caused the error.
     * @param e the exception which caused the error
     */
    protected final void notifyError(Throwable e) {
        // Peers are dropped before listeners hear of the error, and only if clearPeersOnStop is
        // set.
        doClearPeers();
        for(AutoDiscoveryListener listener : listenersList) {
            listener.errorOccurred(this, e);
        }
    }

    /**
     * Used to print debug messages related about the execution of this UDP discovery
     * @param message the message to print
     */
    public final void notifyDebugMessage(String message) {
        if(!this.debugEnabled) {
            return;
        } else {
            for(AutoDiscoveryListener listener : listenersList) {
                listener.debug(message);
            }
        }
    }

    /**
     * Tells whether UDP discovery is running or is stopped
     * @return true if running, false otherwise
     */
    public final boolean isRunning() {
        // Before the first start() udpThread is null; the NullPointerException is caught here and
        // counts as not running.
        try {
            return this.udpThread.isRunning();
        } catch (Exception exc) {
            return false;
        }
    }

    /**
     * Starts UDP discovery, by initializing the UDP broadcast and sending/receiving packets
     * @throws java.io.IOException if an error occurs while starting the UDP discovery
     */
    public final void start()
            throws IOException {
        // The socket must be open before PeriodicHello and the receive thread are built, because
        // both take this channel.
        initializeUdpSocket();

        // create a new scanner and get the IP addresses / broadcast addresses of the host
        NetworkInterfacesScanner scanner = new NetworkInterfacesScanner();

        // start a task to send periodic hello packets
        PeriodicHello periodicHello = new PeriodicHello(this, scanner, this.udpChannel,
                this.udpPort);
        periodicHelloTask = Executors.newSingleThreadScheduledExecutor();
        // Initial delay 0, so the first HELLO goes out straight away. The period is positive, as
        // setSendBroadcastEvery refuses anything else.
        periodicHelloTask.scheduleAtFixedRate(periodicHello, 0,
                this.sendBroadcastEvery, TimeUnit.SECONDS);

        // start listening thread
        this.udpThread = new AutoDiscoveryThread(this, udpChannel,
                new PacketFactory(this),
                scanner.getAllIPv4Addresses());
        this.udpRunningThread = new Thread(udpThread);
        udpRunningThread.start();
    }

    /**
     * Stops UDP discovery blocking until UDP broadcast is stopped
     * @throws InterruptedException in case an error occurs while waiting for UDP broadcast to stop
     * @throws java.io.IOException in case an error occurs writing to the socket to notify all
     * known peers that this host is going offline.
     */
    public final void stop()
            throws InterruptedException, IOException {
        // Calling stop() when not running does nothing, so repeat calls are harmless. The timer is
        // cancelled only on this running branch.
        if(!isRunning()) {
            return;
        } else if(periodicHelloTask != null) {
            periodicHelloTask.shutdown();
            // waits for a HELLO still being sent, so the channel is closed with no send on it
            periodicHelloTask.awaitTermination(1, TimeUnit.MINUTES);
        }

        udpThread.stop();
        // Closing the channel unblocks receive() in the listening thread with
        // AsynchronousCloseException; without it join() below would wait for a packet that may
        // never come.
        udpChannel.close();

        // waits for the UDP thread to terminate, unless the UDP thread itself is stopping
        if(Thread.currentThread() != udpRunningThread) {
            udpRunningThread.join();
        }

        // The old channel is closed, so a fresh one is bound on the same port just to send the
        // GOODBYEs.
        initializeUdpSocket();

        // send GoodbyePacket to all known peers
        AbstractPacket goodbye = new GoodbyePacket();
        goodbye.setAutoDiscoveryInstance(this);
        goodbye.setParameters(this.parameters);
        ByteBuffer goodbyeData = goodbye.serialize();

        notifyDebugMessage(Strings.DEBUG_SENDING_GOODBYE);

        try {
            for(AutoDiscoveryPeer peer : discoveredPeers.values()) {
                notifyDebugMessage("Notifying " + peer.getIpAddress() + " on port " +
                        peer.getUdpPort() + " that I'm going offline.");
                // flip() rewinds the buffer before each send. This relies on serialize() leaving
                // the position at the end of the data and each send moving it back there.
                goodbyeData.flip();
                udpChannel.send(goodbyeData, peer.getSocketAddress());
            }
        } finally {
            // closes UDP socket, also when a GOODBYE can't be sent
            udpChannel.close();
        }

        // Peers are cleared only after the GOODBYEs, since the loop above needs their addresses.
        doClearPeers();

        notifyDebugMessage(Strings.DEBUG_SOCKET_CLOSED);
    }

    /**
     * When clearPeersOnStop is false, listeners get no removal events and peers stay known across
     * restarts.
     */
    private void doClearPeers() {
        // tells all listeners that all peers are removed
        if(clearPeersOnStop) {
            for(AutoDiscoveryListener listener : listenersList) {
                for(AutoDiscoveryPeer peer: discoveredPeers.values()) {
                    listener.removedPeer(peer);
                }
            }
            // clear the map with all the peers
            discoveredPeers.clear();
        }
    }

    /**
     * Initializes a blocking UDP datagram channel
     * @throws java.io.IOException if an error occurs while trying to initialize the UDP socket
     */
    private void initializeUdpSocket()
            throws java.io.IOException {
        // Initialize UDP socket
        notifyDebugMessage(Strings.DEBUG_INIT_UDP_SOCKET + udpPort);
        DatagramChannel channel = DatagramChannel.open();
        try {
            channel.configureBlocking(true);
            // Binds to the wildcard address on udpPort; if another socket holds the port this
            // throws and start() fails.
            channel.socket().bind(new InetSocketAddress(udpPort));
        } catch (IOException exc) {
            // the new channel is closed, and the one in use, if any, is kept
            channel.close();
            throw exc;
        }
        udpChannel = channel;
        notifyDebugMessage(Strings.DEBUG_UDP_SOCKET_INITIALIZED);
    }
}
