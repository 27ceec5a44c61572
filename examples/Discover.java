/*
 * Starts a discovery instance on the default UDP port and advertises each command-line argument as
 * a parameter. It prints every peer that arrives or leaves and every reported error, and stops
 * once standard input yields a byte or ends.
 */
import net.gotev.autodiscovery.AutoDiscovery;
import net.gotev.autodiscovery.AutoDiscoveryListener;
import net.gotev.autodiscovery.AutoDiscoveryPeer;

/**
 * Finds peers on the LAN until Enter or the end of standard input.
 * Run against the built classes: java -cp target/classes examples/Discover.java name=alpha
 */
public class Discover {

    public static void main(String[] args) throws Exception {
        AutoDiscovery discovery = new AutoDiscovery(AutoDiscovery.DEFAULT_UDP_PORT);
        for (String arg : args) {
            // The limit of 2 keeps any further '=' in the value, so "a=b=c" gives key "a" and
            // value "b=c"; an argument with no '=' gets an empty value.
            String[] pair = arg.split("=", 2);
            discovery.addParameter(pair[0], pair.length > 1 ? pair[1] : "");
        }

        discovery.addListener(new AutoDiscoveryListener() {
            public void newPeer(AutoDiscoveryPeer peer) {
                System.out.println("new peer " + describe(peer));
            }

            public void removedPeer(AutoDiscoveryPeer peer) {
                System.out.println("removed peer " + describe(peer));
            }

            // Debug messages are discarded here.
            public void debug(String message) {
            }

            public void errorOccurred(AutoDiscovery parent, Throwable throwable) {
                System.out.println("error " + throwable);
            }
        });

        discovery.start();
        // read() blocks until one byte arrives or the stream ends (returning -1); either case
        // leads straight to stop().
        System.in.read();
        discovery.stop();
    }

    private static String describe(AutoDiscoveryPeer peer) {
        StringBuilder text = new StringBuilder(peer.getIpAddress() + ":" + peer.getUdpPort());
        for (String key : peer.getParameterKeys()) {
            text.append(' ').append(key).append('=').append(peer.getParameter(key));
        }
        return text.toString();
    }
}
