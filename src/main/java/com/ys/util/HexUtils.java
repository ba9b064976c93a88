/*
 * Converts bytes to lowercase hex text, two digits per byte, so an empty array gives "".
 */
package com.ys.util;

public class HexUtils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private HexUtils(){}

    /**
     * @param bytes the bytes to convert
     * @return the bytes as lowercase hex, two digits a byte
     */
    public static String cvtHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops the sign bits that >> copies in. Byte -1 (0xff) >> 4 is -1, and & 0xf
            // makes it 15, giving 'f'.
            hex[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0xf];
            hex[2 * i + 1] = HEX_DIGITS[bytes[i] & 0xf];
        }
        return new String(hex);
    }
}
