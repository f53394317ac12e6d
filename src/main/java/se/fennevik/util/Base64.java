package se.fennevik.util;

public class Base64 {

    // Characters are listed in ASCII order.
    private static final char[] base64Chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ\\_abcdefghijklmnopqrstuvwxyz".toCharArray();

    public static StringBuilder encode(long value, StringBuilder str) {
        long val;
        // special case to handle zero
        if (value == 0) {
            return str.append(base64Chars[0]);
        }
        // determine where to start based on last index of 1 bit
        for (int shift = 60; shift >= 0; shift -= 6) {
            val = value >>> shift;

            // skip if equal to 0
            if (val == 0) {
                continue;
            }

            str.append(base64Chars[(int) (val & 63)]);
        }

        return str;
    }

    public static String encode(long value) {
        return encode(value, new StringBuilder(11)).toString();
    }

    /**
     * Decode a string into a long.
     *
     * @param str - human readable string
     * @return long
     * @throws IllegalArgumentException if invalid character found
     */
    public static long decode(CharSequence str) throws IllegalArgumentException {
        long value = 0;
        final int len = str.length();
        if (len == 0)
            throw new IllegalArgumentException("Empty string");
        else if (len > 11)
            throw new IllegalArgumentException("Too many characters: " + len);

        for (int i = 0; i < len; i++) {
            final char ch = str.charAt(i);

            int charValue = 0;
            for (char ch2 : base64Chars) {
                if (ch2 == ch) break;
                charValue++;
            }

            if (charValue == 64) throw new IllegalArgumentException("Illegal character: " + ch);

            value = value << 6 | charValue;
        }

        return value;
    }
}
