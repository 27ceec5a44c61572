package net.gotev.autodiscovery;

/**
 * Represents a generic listener for events notified from a UDP net.gotev.autodiscovery instance.
 *
 * @see net.gotev.autodiscovery.AutoDiscovery
 *
 */
public interface AutoDiscoveryListener {

    /**
     * This method is invoked when a new peer has been discovered by the UDP autoDiscovery.
     * @param newPeer the new discovered peer instance
     * @see AutoDiscoveryPeer
     */
    void newPeer(AutoDiscoveryPeer newPeer);

    /**
     * This method is invoked when a known peer is not visible anymore by the UDP autoDiscovery.
     * @param peerToRemove the peer which is not visible anymore
     * @see AutoDiscoveryPeer
     */
    void removedPeer(AutoDiscoveryPeer peerToRemove);

    /**
     * This method is invoked when a debug message is printed out by the UDP autoDiscovery.
     * @param message the message text
     */
    void debug(String message);

    /**
     * This method is invoked when an error occurs in the UDP autoDiscovery.
     * @param parent the instance of the UDP autoDiscovery which invoked this method
     * @param throwable the cause of the error
     * @see AutoDiscovery
     */
    public void errorOccurred(final AutoDiscovery parent, final Throwable throwable);
}
