package net.gotev.autodiscovery;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * This class scans and maps all the available network interfaces of an host. It also provides useful
 * methods to get the broadcast address and the IPv4 address relative to an abstract NetworkInterface
 * object.
 *
 */
public class NetworkInterfacesScanner {

    /**
     * The three lists run in parallel; index i of each refers to the same interface.
     */
    private transient List<NetworkInterface> ifacesList;
    private transient List<InetAddress> broadcastAddrs;
    private transient List<InetAddress> ipAddrs;

    /**
     * Performs a scan of all the available active NICs on the host.
     * @throws java.io.IOException if an error occurs
     */
    public NetworkInterfacesScanner()
            throws IOException {
        reload();
    }

    /**
     * Takes the first address that has a broadcast; it returns null if none has one.
     */
    private InetAddress getBroadcastAddressFromList(List<InterfaceAddress> list) {
        InetAddress broadcast = null;
        for(InterfaceAddress address : list) {
            if(address == null) {
                continue;
            }
            InetAddress temp = address.getBroadcast();
            if(temp != null) {
                broadcast = temp;
                break;
            }
        }
        return broadcast;
    }

    /**
     * Takes the first IPv4 address, skipping IPv6 entries.
     */
    private InetAddress getIPv4AddressFromList(List<InterfaceAddress> list) {
        InetAddress ipAddress = null;
        for(InterfaceAddress address : list) {
            if(address == null) {
                continue;
            }
            InetAddress temp = address.getAddress();
            if(temp instanceof Inet4Address) {
                ipAddress = temp;
                break;
            }
        }
        return ipAddress;
    }

    /**
     * Gets the broadcast address relative to the specified network interface or null, if the
     * broadcast address for the specified interface doesn't exist
     * @return the broadcast address
     */
    public final InetAddress getBroadcastAddress(NetworkInterface iface) {
        // Returns null for an interface not in the scan, including one filtered out as loopback,
        // down or without IPv4/broadcast.
        int index = ifacesList.indexOf(iface);
        if(index < 0) {
            return null;
        } else {
            return broadcastAddrs.get(index);
        }
    }

    /**
     * Gets the IPv4 address relative to the specified network interface or null, if the
     * IPv4 address for the specified interface doesn't exist
     * @return the IPv4 address
     */
    public final InetAddress getIPv4Address(NetworkInterface iface) {
        int index = ifacesList.indexOf(iface);
        if(index < 0) {
            return null;
        } else {
            return ipAddrs.get(index);
        }
    }

    /**
     * Gets a list of broadcast addresses for the current host
     * @return a list of addresses
     */
    public final List<InetAddress> getAllBroadcastAddresses() {
        return broadcastAddrs;
    }

    /**
     * Gets a list of IPv4 addresses for the current host
     * @return a list of addresses
     */
    public final List<InetAddress> getAllIPv4Addresses() {
        return ipAddrs;
    }

    /**
     * Rescans the network interfaces
     * @throws java.io.IOException if an error occurs
     */
    public final void reload()
            throws IOException {
        // get list of nics
        if (isRunningOnWindows7()) {
            reloadUsingWindowsIpConfig();
        } else {
            reloadUsingJavaAPI();
        }
    }

    private void reloadUsingWindowsIpConfig()
            throws IOException {
        try {
            IpConfigParser ipConfig = new IpConfigParser();
            ipAddrs = ipConfig.getIPv4Addresses();
            broadcastAddrs = ipConfig.getBroadcastAddresses();
            // the interface holding each address, so the three lists stay parallel
            ifacesList = new ArrayList<NetworkInterface>();
            for(InetAddress address : ipAddrs) {
                ifacesList.add(NetworkInterface.getByInetAddress(address));
            }
        } catch (InterruptedException exc) {
            throw new IOException(exc);
        }
    }

    private void reloadUsingJavaAPI()
            throws SocketException {
        List<NetworkInterface> niList = new ArrayList<NetworkInterface>();
        // broadcast address for the relative NIC
        List<InetAddress> bcastList = new ArrayList<InetAddress>();
        // IPv4 address of the nic
        List<InetAddress> ipList = new ArrayList<InetAddress>();

        Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
        while (ifaces.hasMoreElements()) {
            NetworkInterface iface = ifaces.nextElement();
            // Loopback and down interfaces are left out, so broadcasts go only to active external
            // networks.
            if (iface == null || iface.isLoopback() || !iface.isUp()) {
                continue;
            }
            List<InterfaceAddress> list = iface.getInterfaceAddresses();
            InetAddress bcast = getBroadcastAddressFromList(list);
            InetAddress ipAddr = getIPv4AddressFromList(list);

            // An interface needs both addresses, which keeps the three lists the same length.
            if (bcast != null && ipAddr != null) {
                niList.add(iface);
                bcastList.add(bcast);
                ipList.add(ipAddr);
            }
        }

        this.broadcastAddrs = bcastList;
        this.ifacesList = niList;
        this.ipAddrs = ipList;
    }

    /**
     * Sends the specified ByteBuffer to each broadcast address.
     * @param channel the UDP channel to use to send the packet
     * @param packetData the data to send
     * @param port the port to which send the data to
     * @throws java.io.IOException if something goes wrong while sending the packet
     */
    public final void sendToAllBroadcastAddresses(DatagramChannel channel, ByteBuffer packetData,
                                                  int port)
            throws IOException {
        // SO_BROADCAST must be on, or sends to broadcast addresses fail.
        channel.socket().setBroadcast(true);
        for(InetAddress address : broadcastAddrs) {
            // Rewinds the same buffer before each address, so one serialization serves every send.
            packetData.flip();
            channel.send(packetData, new InetSocketAddress(address, port));
        }
    }

    /* On Windows 7 the interfaces are read by parsing the output of the ipconfig /all command */
    private boolean isRunningOnWindows7() {
        // Exact match on the os.name value, so every other Windows version uses the Java API path.
        return System.getProperty("os.name","").equals("Windows 7");
    }
}
