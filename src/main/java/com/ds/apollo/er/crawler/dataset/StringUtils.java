/*
 * Renders byte arrays as lower-case hexadecimal text.
 */
package com.ds.apollo.er.crawler.dataset;

class StringUtils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private StringUtils() {}

    /**
     * Lower-case hexadecimal, two digits a byte.
     */
    public static final String bytesToHex(byte[] bytes) {
        char[] res = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops the sign bits that >> copies in for a negative byte, so byte -1
            // (0xff) gives index 15, 'f', not a negative index.
            res[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            res[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(res);
    }
}
