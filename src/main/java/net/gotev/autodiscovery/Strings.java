/*
 * Message texts for the package. CANT_* and INVALID_SECONDS become IllegalArgumentException
 * messages in AutoDiscovery's setters, while DEBUG_* texts go through notifyDebugMessage, which
 * passes them to listeners only when debug is enabled. Some texts end mid-sentence so that a
 * caller can append a value.
 */
package net.gotev.autodiscovery;

public final class Strings {

    // autoDiscovery related
    public static final String INVALID_SECONDS = "Can't set a zero or negative value for " +
            "sendEvery parameter!";
    /**
     * Ends with "is " so that the current size in bytes can be appended; the 65507 here is plain
     * text, not read from AbstractPacket.MAX_UDP_DATA_SIZE, so changing one leaves the other as it
     * is.
     */
    public static final String EXCEEDED_UDP_SIZE = "Exceeded maximum allowable UDP packet data size. "
            + "Try removing some additional parameters. The maximum allowable size is " +
            "65507 bytes, while the current size in bytes is ";
    /**
     * Thrown by setUdpPort whenever isRunning() is true.
     */
    public static final String CANT_CHANGE_UDP_PORT = "Can't change the UDP port number while the " +
            "auto discoverythread is running! Invoke the stop() method, change the port number and " +
            "then invoke the start() method to start the auto discovery thread with the new port setting.";
    /**
     * setSendBroadcastEvery checks running before the range, so while running even a zero value
     * gets this message rather than INVALID_SECONDS.
     */
    public static final String CANT_CHANGE_SEND_EVERY = "Can't change how often to send a HELLO " +
            "BROADCAST message while the auto discovery thread is running! Invoke the stop() method," +
            " change the value and then invoke the start() method to start the auto discovery " +
            "thread with the new setting.";
    /**
     * Thrown by addParameter while running; PeriodicHello reads this same parameter map on every
     * period.
     */
    public static final String CANT_ADD_PARAMETER = "Can't add a parameter while the auto discovery " +
            "in running! Invoke the stop() method, add the parameter and then invoke the start() " +
            "method to start the auto discovery with the new parameter.";
    public static final String CANT_REMOVE_PARAMETER = "Can't remove a parameter while the auto " +
            "discovery in running! Invoke the stop() method, remove the parameter and then invoke" +
            " the start() method to start the auto discovery without the removed parameter.";

    // Discovery thread related
    public static final String DEBUG_NEW_LOOP = "AutoDiscovery thread main loop running. Waiting" +
            " for UDP packet.";
    /**
     * Used both when the receive loop ends on a closed channel and at the end of stop().
     */
    public static final String DEBUG_SOCKET_CLOSED = "UDP Socket closed";

    // HelloPacket related
    public static final String DEBUG_HELLO = "Handling HELLO message";
    public static final String DEBUG_SEND_HELLO_UNICAST = "New peer added. Sending a HELLO UNICAST " +
            "message back to him";

    // GoodbyePacket related
    public static final String DEBUG_GOODBYE = "Handling GOODBYE message";

    // AutoDiscovery related
    public static final String DEBUG_SENDING_GOODBYE = "Sending GOODBYE message to all known peers";
    /**
     * AutoDiscovery appends the port number to this text.
     */
    public static final String DEBUG_INIT_UDP_SOCKET = "Initializing UDP socket on port ";
    public static final String DEBUG_UDP_SOCKET_INITIALIZED = "UDP Socket initialized";

    // PeriodicHello related
    public static final String DEBUG_PERIODIC_HELLO = "Sending periodic HELLO BROADCAST message " +
            "to the following broadcast addresses:\n";
    /**
     * Sent only when the configured port differs from DEFAULT_UDP_PORT.
     */
    public static final String DEBUG_CUSTOM_UDP_HELLO = "Sending HELLO BROADCAST message to UDP " +
            "default port";

    // AutoDiscovery related
    public static final String DEBUG_CUSTOM_UDP_GOODBYE = "Sending broadcast GOODBYE message to " +
            "UDP default port";

    // AbstractPacket related
    public static final String DEBUG_UNKNOWN = "Received an unknown UDP packet. Skipping it.";

    /**
     * Private so that the class only holds constants and is never instantiated.
     */
    private Strings() {

    }
}
