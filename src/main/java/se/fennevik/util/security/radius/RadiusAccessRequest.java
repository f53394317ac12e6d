package se.fennevik.util.security.radius;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

/**
 * A RADIUS Access Request message.
 */
class RadiusAccessRequest extends RadiusMessage {

    /**
     * Create a default Request.
     *
     * @param id
     *            reqest id
     * @param user
     *            user name
     * @param pass
     *            plaintext password
     * @param shared
     *            shared secret
     * @throws NoSuchAlgorithmException
     *             if MessageDigest creation fails
     */
    RadiusAccessRequest(byte id, String user, String pass, byte[] shared) throws NoSuchAlgorithmException {
        super(Code.ACCESS_REQUEST, id, createAuth());
        addAttr(Attr.USER_NAME, user.getBytes());
        addAttr(Attr.USER_PASSWORD, encode(pass.getBytes(), auth, shared));
    }

    /**
     * Create a request authenticator.
     *
     * @return 16-byte random number
     */
    private static synchronized byte[] createAuth() {
        byte[] res = new byte[LEN_AUTH];
        rnd.nextBytes(res);
        return res;
    }

    /**
     * Encode a password as specified in RFC_2865 section 5.2. Only the first 16 bytes of the
     * password are encoded.
     *
     * @param password
     *            password
     * @param auth
     *            request authenticator
     * @param shared
     *            shared secret
     * @return encoded password
     * @throws NoSuchAlgorithmException
     *             if MD5 creation fails
     */
    private static byte[] encode(byte[] password, byte[] auth, byte[] shared) throws NoSuchAlgorithmException {
        MessageDigest md = getMD5();
        md.update(shared);
        byte[] iv = md.digest(auth);
        byte[] res = new byte[LEN_AUTH];
        for (int i = 0; i < LEN_AUTH; i++) {
            byte pwb = i < password.length ? password[i] : 0;
            res[i] = (byte) (pwb ^ iv[i]);
        }
        return res;
    }

    private static final Random rnd = new SecureRandom();
}
