/*
 * Holds a RADIUS packet as code, id, length, authenticator and an attribute map, and converts
 * between this form and wire bytes. One constructor starts an outgoing message, which subclasses
 * extend through addAttr, keeping length in step, before createPacket serialises it; the other
 * constructor parses received bytes.
 */
package se.fennevik.util.security.radius;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

abstract class RadiusMessage {

    protected enum Code {
        ACCESS_REQUEST(1), ACCESS_ACCEPT(2), ACCESS_REJECT(3);

        Code(int v) {
            val = (byte) v;
        }
        static Code valueOf(int i) {
            for (Code c : values()) {
                if (c.val == i) {
                    return c;
                }
            }
            return null;
        }
        final byte val;
    }

    protected enum Attr {
        USER_NAME(1), USER_PASSWORD(2), REPLY_MESSAGE(18);

        Attr(int v) {
            val = (byte) v;
        }
        static Attr valueOf(int i) {
            for (Attr t : values()) {
                if (t.val == i) {
                    return t;
                }
            }
            return null;
        }
        final byte val;
    }

    protected static final int LEN_AUTH = 16;

    protected RadiusMessage(Code code, byte id, byte[] auth) {
        this.code = code;
        this.id = id;
        this.auth = auth;
        // Header plus authenticator, for example 4 + 16 = 20 before any attribute is added.
        this.length = 4 + auth.length;
    }

    /**
     * The packet must hold at least four bytes, and the length is read big-endian. The
     * authenticator is read only when length is at least 20 and fits the buffer; otherwise auth
     * stays null. Attributes are read while two bytes remain before min(length, packet length),
     * and each length byte counts its own two header bytes. An entry of length 2 or less stores
     * nothing, and an entry running past the end stops parsing. An unknown type maps to a null
     * key, and a repeated type keeps its last value.
     */
    protected RadiusMessage(byte[] packet) {
        int ix = 0;
        code = Code.valueOf(packet[ix++]);
        id = packet[ix++];
        length = (packet[ix++] & 0xFF) << 8;
        length += (packet[ix++] & 0xFF);
        if (length >= 20 && length <= packet.length) {
            auth = new byte[LEN_AUTH];
            for (int i = 0; i < auth.length; i++) {
                auth[i] = packet[ix++];
            }
        }
        int end = Math.min(length, packet.length);
        while (ix + 2 <= end) {
            Attr avp = Attr.valueOf(packet[ix++]);
            int len = packet[ix++] & 0xFF;
            if (len > 2) {
                if (ix + len - 2 > end) {
                    break;
                }
                byte[] val =  new byte[len - 2];
                for (int i = 0; i < val.length; i++) {
                    val[i] = packet[ix++];
                }
                attr.put(avp, val);
            }
        }
    }

    public byte[] createPacket() {
        byte[] packet = new byte[length];
        int ix = 0;
        packet[ix++] = code.val;
        packet[ix++] = id;
        // Big-endian split, for example length 38 gives 0 then 38.
        packet[ix++] = (byte) (length >> 8);
        packet[ix++] = (byte) length;
        for (int i = 0; i < auth.length; i++) {
            packet[ix++] = auth[i];
        }
        for (Map.Entry<Attr, byte[]> entry : attr.entrySet()) {
            byte[] val = entry.getValue();
            packet[ix++] = entry.getKey().val;
            packet[ix++] = (byte) (val.length + 2);
            for (int i = 0; i < val.length; i++) {
                packet[ix++] = val[i];
            }
        }
        return packet;
    }

    /**
     * Counts the two type and length bytes plus the value, so a 5-byte user name adds 7.
     */
    protected final void addAttr(Attr key, byte[] value) {
        attr.put(key, value);
        length += 2 + value.length;
    }

    protected static MessageDigest getMD5() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("md5");
    }

    protected Code code;
    protected int length;
    protected byte id;
    protected byte[] auth;
    protected Map<Attr, byte[]> attr = new HashMap<>();
}
