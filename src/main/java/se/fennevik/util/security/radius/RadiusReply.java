package se.fennevik.util.security.radius;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A RADIUS response message.
 */
class RadiusReply extends RadiusMessage {

    public RadiusReply(byte[] packet) {
        super(packet);
        this.packet = packet;
    }

    /**
     * Get message id.
     *
     * @return message id
     */
    public byte getId() {
        return id;
    }

    /**
     * Check reply validity.
     *
     * @param reqId
     *            request id
     * @return <code>true</code> if the reply is valid and corresponds to the request
     */
    public boolean isValid(byte reqId) {
        return packet != null && auth != null && id == reqId;
    }

    /**
     * Check that the request was accepted and verify the reply authenticator.
     *
     * @param reqMsg
     *            request
     * @param shared
     *            shared secret
     * @return <code>true</code> if the request was accepted and the reply authenticator is correct
     * @throws NoSuchAlgorithmException
     *             if the Message Digest is not available
     */
    public boolean isAccepted(RadiusMessage reqMsg, byte[] shared) throws NoSuchAlgorithmException {
        return code == Code.ACCESS_ACCEPT && validateReplyAuth(reqMsg.auth, shared);
    }

    /**
     * Extract reply message from an Access Reject response. The caller must verify that the request
     * was rejected (isAccepted() returns <code>false</code>).
     *
     * @return reply message, or a default text if not present
     */
    public String getReplyMessage() {
        byte[] val = attr.get(Attr.REPLY_MESSAGE);
        if (val == null) {
            return "No reply message found";
        }
        return new String(val);
    }

    /**
     * Validate authenticator computed in reply. RFC-2865 section 3.
     *
     * @param requestAuth
     *            authenticator from request
     * @param shared
     *            shared secret
     * @return <code>true</code> if computed authenticator is correct
     * @throws NoSuchAlgorithmException
     */
    private boolean validateReplyAuth(byte[] requestAuth, byte[] shared) throws NoSuchAlgorithmException {
        byte[] exp = createExpectedReplyAuth(requestAuth, shared);
        for (int i = 0; i < LEN_AUTH; i++) {
            if (exp[i] != auth[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compute reply authenticator. RFC-2865 section 3.
     *
     * @param reqAuth
     *            authenticator from request
     * @param shared
     *            shared secret
     * @return computed reply authenticator
     * @throws NoSuchAlgorithmException
     */
    private byte[] createExpectedReplyAuth(byte[] reqAuth, byte[] shared) throws NoSuchAlgorithmException {
        MessageDigest md = getMD5();
        md.update(packet, 0, 4); // code, id, length
        md.update(reqAuth);
        int pos = 4 + reqAuth.length;
        int remain = length - pos;
        if (remain > 0) {
            md.update(packet, pos, remain);
        }
        return md.digest(shared);
    }

    private final byte[] packet;
}
