package net.gotev.autodiscovery.packets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.gotev.autodiscovery.AutoDiscovery;
import net.gotev.autodiscovery.Strings;

public abstract class AbstractPacket {

    /**
     * Largest UDP payload over IPv4: 65535 minus 20 bytes of IP header and 8 of UDP header.
     * Checked against the whole datagram: the type byte and the serialized map.
     */
    public static final int MAX_UDP_DATA_SIZE = 65507;

    /**
     * Map of parameters to be sent in the packet
     */
    private Map<String, String> parameters = new HashMap<>();

    /**
     * Instance of the main AutoDiscovery service. This will be used by
     * individual packets handlers to send/receive parameters, peers and
     * notifications.
     */
    private AutoDiscovery autoDiscovery;

    public AbstractPacket() {
    }

    /**
     * Set the instance of AutoDiscovery. This is required by the
     * individual packet types in order to be able to communicate
     * with AutoDiscovery in order to send/receive parameters,
     * peers and notifications.
     */
    public final void setAutoDiscoveryInstance(AutoDiscovery autoDiscovery) {
        this.autoDiscovery = autoDiscovery;
    }

    public final AutoDiscovery getAutoDiscoveryInstance() {
        return autoDiscovery;
    }

    public final Map<String, String> getParameters() {
        return parameters;
    }

    public final void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns the byte identifier of the packet
     */
    public abstract byte getType();

    /**
     * Instructions to execute when this packet should be handled
     */
    public abstract void handleReceivedPacket(InetSocketAddress fromAddress, DatagramChannel udpChannel) throws IOException;

    /**
     * Loads up parameters from the given bytebuffer. The buffer content depends
     * on the type of packet.
     *
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public void deserializeParameters(ByteBuffer dataBuffer) throws IOException, ClassNotFoundException {
        // Skips byte 0, the packet type written by serialize(), and reads up to the buffer's
        // position, so the buffer must be left positioned after the received data and be backed by
        // an accessible array.
        byte[] udpData = Arrays.copyOfRange(dataBuffer.array(), 1, dataBuffer.position());
        ByteArrayInputStream in = new ByteArrayInputStream(udpData);
        ObjectInputStream objStream = new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                // Only HashMap and String may be resolved, so a packet can carry nothing but a
                // string map; any other class in the stream fails with InvalidClassException
                // before it is loaded.
                if (!HashMap.class.getName().equals(name) && !String.class.getName().equals(name)) {
                    throw new InvalidClassException(name, "Unsupported parameter type");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                // Dynamic proxies are always rejected for the same reason.
                throw new InvalidClassException("Unsupported parameter type");
            }
        };
        // Replaces the whole map; a stream holding a String instead of a map fails here with
        // ClassCastException.
        parameters = (HashMap<String, String>) objStream.readObject();
    }

    /**
     * Serializes parameters in bytes, in order to be sent along as UDP packet
     * data in the way of a ByteBuffer.
     *
     * @return a ByteBuffer with the UDP packet data
     * @throws IOException
     */
    public final ByteBuffer serialize() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream objStream = new ObjectOutputStream(out);
        objStream.writeObject(parameters);
        objStream.close();

        byte[] udpData = out.toByteArray();

        // Fails before allocating, so an oversize map never produces a truncated datagram.
        if (1 + udpData.length > MAX_UDP_DATA_SIZE) {
            throw new IOException(Strings.EXCEEDED_UDP_SIZE + (1 + udpData.length));
        }

        // allocating byte array to hold 1 byte which represents the packet type
        // + udp data
        ByteBuffer data = ByteBuffer.allocate(1 + udpData.length);
        // The type must come first: PacketFactory reads byte 0 to choose the class and
        // deserializeParameters skips it.
        data.put(getType());
        data.put(udpData);
        // Returned with position at the end; callers must flip() before sending.
        return data;
    }
}
