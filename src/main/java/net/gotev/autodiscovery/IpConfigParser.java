package net.gotev.autodiscovery;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads IPv4 addresses and subnet masks from ipconfig-style text and derives each broadcast
 * address.
 */
public class IpConfigParser {

    private List<InetAddress> ipAddressList;
    private List<InetAddress> netmaskList;
    private List<InetAddress> broadcastList;

    public IpConfigParser() throws IOException, InterruptedException {
        initializeLists();
        String ipConfigOutput = executeIpConfig();
        parseOutput(ipConfigOutput);
    }

    public IpConfigParser(final String ipConfigOutput) throws IOException {
        initializeLists();
        parseOutput(ipConfigOutput);
    }

    private void initializeLists() {
        ipAddressList = new ArrayList<InetAddress>();
        netmaskList = new ArrayList<InetAddress>();
        broadcastList = new ArrayList<InetAddress>();
    }

    private void parseOutput(final String output) throws IOException {
        // Lines are matched by the text "IPv4" or "Subnet"; lines with neither are skipped.
        String[] lines = output.split("\n");
        for(int i = 0; i < lines.length; i++) {
            if(lines[i].contains("IPv4")) {
                ipAddressList.add(InetAddress.getByName(getIP(lines[i])));
            } else if(lines[i].contains("Subnet")) {
                netmaskList.add(InetAddress.getByName(getIP(lines[i])));
            }
        }
        calculateBroadcastAddresses();
    }

    private void calculateBroadcastAddresses() throws UnknownHostException {
        // Pairs address i with mask i by position, so it assumes both lines appear once per
        // adapter and in the same order.
        for(int i = 0; i < ipAddressList.size(); i++) {
            InetAddress broadcast = getBroadcastFromIPv4andNetmask(ipAddressList.get(i),
                    netmaskList.get(i));
            broadcastList.add(broadcast);
        }
    }

    private String getIP(final String ipConfigLine) {
        return ipConfigLine.split(":")[1].replaceAll("[^0-9\\.]","");
    }

    /**
     * Calculates the broadcast address given a IPv4 address and a netmask
     * @param ipAddress the IPv4 address in dotted decimal notation
     * @param netmask the netmask for the given IPv4 address in dotted decimal notation
     * @return the broadcast address of the IPv4 address and netmask
     * @throws UnknownHostException if there is a problem parsing the IP addresses or the netmask
     */
    public static InetAddress getBroadcastFromIPv4andNetmask(final String ipAddress,
                                                             final String netmask)
            throws UnknownHostException {
        InetAddress address = InetAddress.getByName(ipAddress);
        InetAddress netmaskAddr = InetAddress.getByName(netmask);
        return getBroadcastFromIPv4andNetmask(address, netmaskAddr);
    }

    /**
     * Calculates the broadcast address given a IPv4 address object and a netmask object
     * @param ipAddress the IPv4 address object
     * @param netmask the netmask object
     * @return the broadcast address of the IPv4 address object and netmask object
     * @throws UnknownHostException if there is a problem parsing the IP addresses or the netmask
     */
    public static InetAddress getBroadcastFromIPv4andNetmask(final InetAddress ipAddress,
                                                             final InetAddress netmask)
            throws UnknownHostException {
        byte[] addrBytes = ipAddress.getAddress();
        byte[] netmaskBytes = netmask.getAddress();
        int addrInt = ByteBuffer.wrap(addrBytes).getInt();
        int netmaskInt = ByteBuffer.wrap(netmaskBytes).getInt();
        int bcastInt = addrInt | ~netmaskInt;
        byte[] bcastBytes = ByteBuffer.allocate(4).putInt(bcastInt).array();
        return InetAddress.getByAddress(bcastBytes);
    }

    public final List<InetAddress> getIPv4Addresses() {
        return ipAddressList;
    }

    public final List<InetAddress> getNetmasks() {
        return netmaskList;
    }

    public final List<InetAddress> getBroadcastAddresses() {
        return broadcastList;
    }

    private String executeIpConfig() throws IOException, InterruptedException {
        // Each line is rejoined with "\n", which is the separator parseOutput splits on.
        StringBuilder output = new StringBuilder("");
        Process process = null;
        InputStreamReader inputStream = null;
        BufferedReader processStream = null;
        try {
            process = Runtime.getRuntime().exec("ipconfig /all");
            inputStream = new InputStreamReader(process.getInputStream());
            processStream = new BufferedReader(inputStream);
            String buffer;
            while ((buffer = processStream.readLine()) != null) {
                output.append(buffer).append("\n");
            }
            process.waitFor();
        } finally {
            // Close failures are ignored so they cannot hide an exception thrown by the try block.
            // If exec failed, processStream is null; the resulting NullPointerException is caught
            // here too.
            try {
                processStream.close();
                inputStream.close();
                process.getInputStream().close();
                process.getOutputStream().close();
                process.getErrorStream().close();
            } catch (Exception exc) {
            }
        }
        return output.toString();
    }
}
