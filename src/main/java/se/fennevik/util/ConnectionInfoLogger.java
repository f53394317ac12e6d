/*
 * Writes INFO log lines about outgoing connection attempts and about accepted or established
 * SocketChannel connections, giving each end as address:port. logAccepted and logConnected share
 * one private log method that checks its arguments, returns early when INFO is off, and builds the
 * local and remote parts with getHostPortStringFromSocketChannel. That helper puts placeholder
 * strings in place of any end it cannot read, whether the channel, its socket or an address is
 * missing.
 */
package se.fennevik.util;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;

public class ConnectionInfoLogger {


    // Used for local and remote host:port when the channel or its socket is unavailable.
    public static final String HOST_PORT_STR_INIT = "0.0.0.0:0";

    // Used for local and remote host:port when the socket address is not an InetSocketAddress.
    public static final String HOST_PORT_STR_ERROR = "?.?.?.?:?";

    // Without SocketChannel
    public static void logConnecting(Logger log, String logPrefix, SocketAddress endpoint) {
        // Checked first so no message string is built when INFO is disabled.
        if (!log.isInfoEnabled()) {
            return;
        }
        // instanceof is also false for null, so a null endpoint takes the unknown-address branch.
        if (!(endpoint instanceof InetSocketAddress)) {
            log.info(logPrefix + "Connecting to [unknown address] (endpoint not a InetSocketAddress)");
        } else {
            InetSocketAddress inetEndpoint = (InetSocketAddress)endpoint;
            log.info(logPrefix + "Connecting to " + inetEndpoint.getAddress() + ":" + inetEndpoint.getPort() + "...");
        }
    }


    public static void logAccepted(Logger log,  final String logPrefix, SocketChannel channel) {
        log(log, logPrefix, channel, true);
    }


    public static void logConnected(Logger log,  final String logPrefix, SocketChannel channel) {
        log(log, logPrefix, channel, false);
    }

    /**
     * @param log logger
     * @param isAccepted If true log "accepted". If false log "connected".
     */
    private static void log(Logger log,  final String logPrefix, SocketChannel channel, boolean isAccepted) {
        // Arguments are checked before the log level, so null input fails even when nothing would
        // be logged.
        if (log==null) {
            throw new IllegalArgumentException("log==null");
        }
        if (logPrefix==null) {
            throw new IllegalArgumentException("logPrefix==null");
        }
        if (channel==null) {
            throw new IllegalArgumentException("channel==null");
        }
        if (!log.isInfoEnabled()) {
            return;
        }
        // With no socket there is no address to read, so one line notes the missing socket and the
        // method stops.
        if (channel.socket()==null) {
            log.info(logPrefix + "Could not log connection info; channel.socket()=" + channel.socket());
            return;
        }
        // An accepted connection names the local end first and the peer second; an outgoing one
        // names the remote end first.
        if (isAccepted) {
            log.info(logPrefix + "Accepted connection on " + getHostPortStringFromSocketChannel(channel, true, false) + " from " + getHostPortStringFromSocketChannel(channel, false, true));
        } else {
            log.info(logPrefix + "Connected to " + getHostPortStringFromSocketChannel(channel, false, true) + " from " + getHostPortStringFromSocketChannel(channel, true, false));
        }
    }


    public static String getHostPortStringFromSocketChannel(SocketChannel channel, boolean isLocal, boolean isRemote) {

        StringBuilder localAddressSB = new StringBuilder();
        StringBuilder remoteAddressSB = new StringBuilder();

        // A missing channel or socket puts HOST_PORT_STR_INIT in both builders; since they are
        // then non-empty, both lookup blocks below are skipped and channel is never dereferenced.
        if (channel == null || channel.socket() == null) {
            localAddressSB.append(HOST_PORT_STR_INIT);
            remoteAddressSB.append(HOST_PORT_STR_INIT);
        }

        // Runs only when the local part is wanted and no placeholder is set yet; an unbound socket
        // gives a null local address, and a null or non-inet address gives HOST_PORT_STR_ERROR.
        if (isLocal && localAddressSB.length()==0) {
            final SocketAddress localAddressTmp = channel.socket().getLocalSocketAddress();
            InetSocketAddress localAddress = null;
            if (localAddressTmp instanceof InetSocketAddress) {
                localAddress = (InetSocketAddress) localAddressTmp;
            }
            if (localAddress == null) {
                localAddressSB.append(HOST_PORT_STR_ERROR);
            } else {
                // getAddress() rather than getHostName(), so no name lookup is done.
                localAddressSB
                        .append(localAddress.getAddress())
                        .append(":")
                        .append(localAddress.getPort())
                ;
            }

        }

        // Same as the local part; a socket that is not connected gives a null remote address and
        // so HOST_PORT_STR_ERROR.
        if (isRemote && remoteAddressSB.length()==0) {
            final SocketAddress remoteAddressTmp = channel.socket().getRemoteSocketAddress();
            InetSocketAddress remoteAddress = null;
            if (remoteAddressTmp instanceof InetSocketAddress) {
                remoteAddress = (InetSocketAddress) remoteAddressTmp;
            }
            if (remoteAddress == null) {
                remoteAddressSB.append(HOST_PORT_STR_ERROR);
            } else {
                // getAddress() rather than getHostName(), so no name lookup is done.
                remoteAddressSB
                        .append(remoteAddress.getAddress())
                        .append(":")
                        .append(remoteAddress.getPort())
                ;
            }
        }


        // Joins the requested parts: both flags give local->remote, one flag gives that end alone,
        // and neither gives an empty string.
        StringBuilder sb = new StringBuilder();
        if (isLocal) {
            sb.append(localAddressSB);
        }
        if (isLocal && isRemote) {
            sb.append("->");
        }
        if (isRemote) {
            sb.append(remoteAddressSB);
        }
        return sb.toString();
    }


}
