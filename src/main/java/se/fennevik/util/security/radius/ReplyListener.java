package se.fennevik.util.security.radius;

/**
 * Interface for callback listener during login attempt.
 */
public interface ReplyListener {

    /**
     * Callback for an accepted login attempt.
     *
     * @param msgId
     *            message id
     */
    void accepted(byte msgId);

    /**
     * Callback for a rejected login attempt.
     *
     * @param msgId
     *            message id
     * @param replyMessage
     *            reply message from RADIUS server
     */
    void rejected(byte msgId, String replyMessage);

    /**
     * Callback delivered on a failed login attempt.
     *
     * @param msgId
     *            message id
     * @param cause
     *            failure description
     */
    void failed(byte msgId, String cause);
}
