package se.fennevik.util.security.radius;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RadiusAuthenticator {

    private static final Logger log = LoggerFactory.getLogger(RadiusAuthenticator.class.getName());

    public static final int STD_PORT = 1812;
    public static final int DEF_TIMEOUT_MS = 5000;
    public static final int DEF_RETRIES = 3;

    /**
     * Create an authenticator that uses port 1812.
     *
     * @param radiusHost
     *            RADIUS host name
     * @param sharedSecret
     *            shared secret
     * @param listener
     *            reply listener
     * @throws UnknownHostException
     *             if host cannot be resolved
     */
    public RadiusAuthenticator(String radiusHost, String sharedSecret, ReplyListener listener) throws UnknownHostException {
        this(radiusHost, STD_PORT, sharedSecret, listener);
    }

    /**
     * Create an authenticator that uses a non-standard port.
     *
     * @param radiusHost
     *            RADIUS host name
     * @param radiusPort
     *            RADIUS port
     * @param sharedSecret
     *            shared secret
     * @param listener
     *            reply listener
     * @throws UnknownHostException
     *             if host cannot be resolved
     */
    public RadiusAuthenticator(String radiusHost, int radiusPort, String sharedSecret, ReplyListener listener)
    throws UnknownHostException {
        this(radiusHost, radiusPort, sharedSecret, listener, DEF_TIMEOUT_MS, DEF_RETRIES);
    }

    /**
     * Create an authenticator that uses non-standard parameters.
     *
     * @param radiusHost
     *            RADIUS host name
     * @param radiusPort
     *            RADIUS port
     * @param sharedSecret
     *            shared secret
     * @param listener
     *            reply listener
     * @param timeout
     *            per transmission timeout in milliseconds
     * @param retries
     *            retries
     * @throws UnknownHostException
     *             if host cannot be resolved
     */
    public RadiusAuthenticator(String radiusHost, int radiusPort, String sharedSecret, ReplyListener listener,
            int timeout, int retries) throws UnknownHostException {
        this.address = InetAddress.getByName(radiusHost);
        this.port = radiusPort;
        this.secret = sharedSecret.getBytes();
        this.listener = listener;
        this.timeout = timeout;
        this.retries = retries;
    }

    /**
     * Get the Id of the RADIUS message used when starting the authentication.
     *
     * @return RADIUS message id, as received from ReplyListener.
     */
    public byte getId() {
        return id;
    }

    /**
     * Send an Access Request to the configured RADIUS server. The call returns immediately and the
     * result is reported to the listener.
     *
     * @param user
     *            username
     * @param pass
     *            password
     */
    public void login(String user, String pass) {
        new Thread(() -> accessRequest(user, pass)).start();
    }

    /**
     * The implementation for login which runs in a separate thread.
     *
     * @param user
     *            username
     * @param pass
     *            password
     */
    private void accessRequest(String user, String pass) {
        try {
            // Send request.
            RadiusAccessRequest request = new RadiusAccessRequest(id, user, pass, secret);
            byte[] response = send(request.createPacket());
            RadiusReply reply = response != null ? new RadiusReply(response) : null;

            // Process response (or timeout).
            if (reply != null && reply.isValid(id)) {
                if (reply.isAccepted(request, secret)) {
                    listener.accepted(id);
                }
                else {
                    listener.rejected(id, reply.getReplyMessage());
                }
            }
            else {
                log.error("non-valid reply");
                listener.failed(id, "No valid reply.");
            }
        }
        catch (IOException | NoSuchAlgorithmException e) {
            log.error("Send failed: " + e);
            listener.failed(id, "Send request failed: " + e);
        }
    }

    /**
     * Send a request as a UDP datagram and wait for a response.
     *
     * @param request
     *            request datagram
     * @return response datagram, or <code>null</code> if no matching reply was received
     * @throws IOException
     */
    private byte[] send(byte[] request) throws IOException {
        byte[] res = new byte[1024];
        DatagramPacket out = new DatagramPacket(request, request.length, address, port);
        DatagramPacket in = new DatagramPacket(res, res.length);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeout);
            boolean gotReply = false;
            for (int again = retries; !gotReply && again > 0; --again) {
                socket.send(out);
                log.trace("Waiting for reply (retries: " + again + ")");
                try {
                    socket.receive(in);
                    if (request[1] == res[1]) {
                        gotReply = true;
                    }
                    else {
                        log.trace("Ignored reply. Id: " + res[1] + " expected " + request[1]);
                    }
                }
                catch (SocketTimeoutException e) {
                    log.trace("Timeout waiting for reply. Id: " + request[1]);
                }
                catch (IOException e) {
                    log.debug("Receive failed: " + e + " at " + new Date());
                }
            }

            return gotReply ? res : null;
        }
    }

    /**
     * Get the next RADIUS message Id.
     *
     * @return next Id
     */
    private static synchronized byte nextId() {
        return ++idSequence;
    }

    private static byte idSequence = 0;

    private final byte id = nextId();

    private InetAddress address;
    private int port;
    private byte[] secret;
    private ReplyListener listener;
    private int timeout;
    private int retries;
}
