package se.fennevik.cf.fms.common;

/**
 * FMS Client connection status
 */
public enum ConnectionState {
    /**
     * Connection terminated.
     */
    OFFLINE,
    /**
     * Blindly trying to establish connection to server. Retry if failing.
     */
    CONNECTING,
    /**
     * Connection failed. Waiting to re-try connection
     */
    WAITING_FOR_RETRY,
    /**
     * Connected and authenticated
     */
    ONLINE,
    /**
     * Disconnecting
     */
    DISCONNECTING;

}
