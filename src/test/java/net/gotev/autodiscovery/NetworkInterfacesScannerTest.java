/*
 * Checks NetworkInterfacesScanner against a namespace with lan0 as its only non-loopback
 * interface. It expects lan0's address and its /24 broadcast address, null for loopback, and a
 * broadcast send that arrives at a local socket. It also checks that IpConfigParser reads IPv4
 * addresses and subnet masks from ipconfig-style text and derives a broadcast address for each
 * adapter.
 */
package net.gotev.autodiscovery;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

import org.junit.Test;

/** Runs inside the tests' network namespace (see .ci/test), where lan0 holds 198.18.0.1/24. */
public class NetworkInterfacesScannerTest {

    @Test
    public void scansEachUpInterfaceAndSendsToItsBroadcastAddress() throws Exception {
        NetworkInterfacesScanner scanner = new NetworkInterfacesScanner();
        InetAddress address = InetAddress.getByName("198.18.0.1");
        // The address with all host bits of the /24 set.
        InetAddress broadcast = InetAddress.getByName("198.18.0.255");

        // Single-element lists: loopback contributes neither an address nor a broadcast address.
        assertEquals(singletonList(address), scanner.getAllIPv4Addresses());
        assertEquals(singletonList(broadcast), scanner.getAllBroadcastAddresses());
        assertEquals(address, scanner.getIPv4Address(NetworkInterface.getByName("lan0")));
        assertEquals(broadcast, scanner.getBroadcastAddress(NetworkInterface.getByName("lan0")));
        // Loopback has no broadcast address, so null is expected.
        assertNull(scanner.getBroadcastAddress(NetworkInterface.getByName("lo")));

        try (DatagramSocket listener = new DatagramSocket(7449);
                DatagramChannel channel = DatagramChannel.open()) {
            listener.setSoTimeout(5000);
            // The buffer is passed unflipped, with position 3 marking the end of data; the
            // listener must get exactly those three bytes.
            scanner.sendToAllBroadcastAddresses(channel, ByteBuffer.allocate(3).put(new byte[] {7, 8, 9}), 7449);
            DatagramPacket received = new DatagramPacket(new byte[8], 8);
            listener.receive(received);
            assertEquals(3, received.getLength());
            assertEquals(7, received.getData()[0]);
        }
    }

    @Test
    public void ipConfigParserReadsEachAdapter() throws Exception {
        // Two adapters; the IPv6 line must be skipped, and the "(Preferred)" suffix must be
        // dropped from each address.
        String ipConfig = "Ethernet adapter Local Area Connection:\n"
                + "   Physical Address. . . . . . . . . : 00-1A-2B-3C-4D-5E\n"
                + "   IPv4 Address. . . . . . . . . . . : 192.0.2.10(Preferred)\n"
                + "   Subnet Mask . . . . . . . . . . . : 255.255.255.0\n"
                + "Wireless LAN adapter Wireless Network Connection:\n"
                + "   Link-local IPv6 Address . . . . . : fe80::1%11(Preferred)\n"
                + "   IPv4 Address. . . . . . . . . . . : 198.51.100.7(Preferred)\n"
                + "   Subnet Mask . . . . . . . . . . . : 255.255.0.0\n";
        IpConfigParser parser = new IpConfigParser(ipConfig);

        assertEquals(asList(InetAddress.getByName("192.0.2.10"), InetAddress.getByName("198.51.100.7")),
                parser.getIPv4Addresses());
        assertEquals(asList(InetAddress.getByName("255.255.255.0"), InetAddress.getByName("255.255.0.0")),
                parser.getNetmasks());
        assertEquals(asList(InetAddress.getByName("192.0.2.255"), InetAddress.getByName("198.51.255.255")),
                parser.getBroadcastAddresses());
    }
}
