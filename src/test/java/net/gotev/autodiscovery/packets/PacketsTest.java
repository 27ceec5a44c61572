/*
 * Checks packet serialization: each packet type survives a round trip through PacketFactory with
 * its class and parameters intact. A type byte followed by anything other than a string map must
 * be refused with InvalidClassException. The whole serialized datagram, overhead included, must
 * fit MAX_UDP_DATA_SIZE, and exceeding it by one byte fails serialize().
 */
package net.gotev.autodiscovery.packets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

import org.junit.Test;

public class PacketsTest {

    /** A HELLO BROADCAST type byte followed by a serialized Date instead of a string map. */
    public static byte[] helloCarryingADate() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The type byte goes out raw, before ObjectOutputStream writes its own stream header and
        // then the Date.
        out.write(new HelloBroadcastPacket().getType());
        ObjectOutputStream objects = new ObjectOutputStream(out);
        objects.writeObject(new Date());
        objects.close();
        return out.toByteArray();
    }

    @Test
    public void factoryTurnsSerializedPacketsBackIntoTheirClass() throws Exception {
        PacketFactory factory = new PacketFactory(null);
        for (AbstractPacket packet : new AbstractPacket[] {
                new HelloUnicastPacket(), new HelloBroadcastPacket(), new GoodbyePacket()}) {
            packet.getParameters().put("name", "alpha");
            ByteBuffer data = packet.serialize();
            // serialize() puts the type byte at index 0, and the factory uses that byte to choose
            // the class.
            assertEquals(packet.getType(), data.get(0));

            // The buffer comes straight from serialize(), whose position already marks the end of
            // the data.
            AbstractPacket decoded = factory.getPacket(data);
            assertEquals(packet.getClass(), decoded.getClass());
            assertEquals(packet.getParameters(), decoded.getParameters());
        }
    }

    @Test
    public void factoryRefusesContentThatIsNotAStringMap() throws Exception {
        // A full-size buffer, left with its position just after the written bytes as the factory
        // expects.
        ByteBuffer data = ByteBuffer.allocate(AbstractPacket.MAX_UDP_DATA_SIZE);
        data.put(helloCarryingADate());
        assertThrows(InvalidClassException.class, () -> new PacketFactory(null).getPacket(data));
    }

    @Test
    public void wholeDatagramMustFitTheUdpLimit() throws Exception {
        AbstractPacket packet = new HelloBroadcastPacket();
        packet.getParameters().put("key", "");
        // Overhead is the serialized size with an empty value: type byte, stream framing and the
        // key.
        int overhead = packet.serialize().position();
        // Filling the value with exactly MAX_UDP_DATA_SIZE minus overhead characters is expected
        // to land on 65507 bytes.
        packet.getParameters().put("key", repeat(AbstractPacket.MAX_UDP_DATA_SIZE - overhead));
        assertEquals(65507, packet.serialize().position());

        // One more character gives 65508 bytes, which serialize() refuses with an IOException
        // naming both sizes.
        packet.getParameters().put("key", repeat(AbstractPacket.MAX_UDP_DATA_SIZE - overhead + 1));
        IOException refused = assertThrows(IOException.class, packet::serialize);
        assertTrue(refused.getMessage(), refused.getMessage().endsWith("65507 bytes, while the current size in bytes is 65508"));
    }

    /**
     * Builds a string of 'x' of the given length; zero or a negative length gives an empty string.
     */
    private static String repeat(int length) {
        StringBuilder text = new StringBuilder();
        while (text.length() < length) {
            text.append('x');
        }
        return text.toString();
    }
}
