package net.gotev.autodiscovery.packets;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import net.gotev.autodiscovery.AutoDiscovery;

public class PacketFactory {

    /**
     * Instance of the main AutoDiscovery service. This will be used by
     * individual packets handlers to send/receive parameters, peers and
     * notifications.
     */
    private final AutoDiscovery autoDiscovery;

    public PacketFactory(AutoDiscovery autoDiscovery) {
        this.autoDiscovery = autoDiscovery;
        registerSupportedPacketTypes();
    }

    /**
     * Keys are the type bytes from getType(); a duplicate type would silently replace the earlier
     * class.
     */
    private final Map<Byte, String> packetTypes = new HashMap<>();

    /**
     * Map which maps packet byte identifiers with packet classes. For each
     * newly created packet class, remember to register it here in order
     * to add a byte identifier for it.
     */
    private void registerSupportedPacketTypes() {
        packetTypes.put(new HelloUnicastPacket().getType(), HelloUnicastPacket.class.getName());
        packetTypes.put(new HelloBroadcastPacket().getType(), HelloBroadcastPacket.class.getName());
        packetTypes.put(new GoodbyePacket().getType(), GoodbyePacket.class.getName());
    }

    /**
     * Decodes the given byte array and returns the corresponding
     * Packet instance.
     *
     * @return The corresponding Packet instance or UnknownPacket if none found.
     */
    public final AbstractPacket getPacket(ByteBuffer dataBuffer) throws IOException {

        AbstractPacket out;

        try {
            // Reads the type absolutely, without moving the position that deserializeParameters
            // relies on.
            byte type = dataBuffer.get(0);
            String className = packetTypes.get(type);

            if (className == null) {
                out = new UnknownPacket();
            } else {
                // Needs a public no-argument constructor; otherwise it falls back to
                // UnknownPacket.
                out = (AbstractPacket) Class.forName(className).newInstance();
                // IOException from bad or disallowed content is not caught here and reaches the
                // caller.
                out.deserializeParameters(dataBuffer);
            }

        } catch (ClassNotFoundException exc) {
            out = new UnknownPacket();

        } catch (InstantiationException exc) {
            out = new UnknownPacket();

        } catch (IllegalAccessException exc) {
            out = new UnknownPacket();
        }

        // every packet returned, UnknownPacket included, gets the instance its handler uses
        out.setAutoDiscoveryInstance(autoDiscovery);
        return out;
    }
}
