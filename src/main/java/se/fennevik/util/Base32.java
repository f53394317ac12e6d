package se.fennevik.util;

/**
 * Base32 helps to encode a long number into a string while trying to make it
 * human readable.
 */
public class Base32 {
    private static final char[] base32Chars = "0123456789ABCDEFGHJKLMNPQRSTUVXY".toCharArray(); // No I, O, W, Z

    public static StringBuilder encode(long value, StringBuilder str) {
        long val;
        // special case to handle zero
        if (value == 0) {
            return str.append(base32Chars[0]);
        }
        // determine where to start based on last index of 1 bit
        for (int shift = 60; shift >= 0; shift -= 5) {
            val = value >>> shift;

            // skip if equal to 0
            if (val == 0) {
                continue;
            }

            str.append(base32Chars[(int) (val & 31)]);
        }

        return str;
    }

    public static String encode(long value) {
        return encode(value, new StringBuilder(13)).toString();
    }

    /**
     * Decode a string into a long.
     *
     * @param str - human readable string
     * @return long
     * @throws IllegalArgumentException if invalid character found
     */
    public static long decode(CharSequence str) throws IllegalArgumentException {
        if (str == null) {
            throw new NullPointerException("str");
        }

        long value = 0;
        final int len = str.length();
        if (len == 0)
            throw new IllegalArgumentException("Empty string");
        else if (len > 13)
            throw new IllegalArgumentException("Too many characters: " + len);

        for (int i = 0; i < len; i++) {
            final char ch = str.charAt(i);

            int charValue = 0;
            for (char ch2 : base32Chars) {
                if (ch2 == ch) break;
                charValue++;
            }

            if (charValue == 32) throw new IllegalArgumentException("Illegal character: " + ch);

            value = value << 5 | charValue;
        }

        return value;
    }

}
