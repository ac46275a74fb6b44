/*
 * Turns bytes into hex text through one private loop, toHex, which every printing method calls
 * with either the upper-case or the lower-case digit table. Hex is parsed back into bytes two
 * digits at a time.
 */
package com.alrilor.t10seriallibrary.utils;

/**
 * Hex text and bytes. Output is upper case, except encodeHex, which is lower case; input may be
 * either case.
 */
public final class HexDump {
    private static final char[] HEX_UPPER = "0123456789ABCDEF".toCharArray();
    private static final char[] HEX_LOWER = "0123456789abcdef".toCharArray();

    public static String toHexString(byte[] array) {
        return toHexString(array, 0, array.length);
    }

    public static String toHexString(byte[] array, int offset, int length) {
        return toHex(array, offset, length, HEX_UPPER);
    }

    public static String toHexString(byte b) {
        return toHexString(new byte[]{b});
    }

    public static String byteToHex(byte b) {
        return toHexString(b);
    }

    public static String encodeHex(byte[] array) {
        return toHex(array, 0, array.length, HEX_LOWER);
    }

    /**
     * A number as four hex digits, two bytes big-endian: 1500 gives "05DC".
     */
    public static String num2HexString(int num) {
        // Four digits is a minimum, not a limit: 70000 gives "11170".
        return DigitalTrans.algorismToHEXString(num, 4);
    }

    /**
     * Two hex digits a byte, either case; "0a1B" gives {0x0A, 0x1B}.
     */
    public static byte[] hexStringToByteArray(String hex) {
        // An odd length drops the last digit, so "0A1" gives one byte; a pair that isn't hex
        // throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    private static String toHex(byte[] array, int offset, int length, char[] digits) {
        char[] buf = new char[length * 2];
        for (int i = 0; i < length; i++) {
            byte b = array[offset + i];
            // Masking after the shift undoes sign extension: byte 0xFF is -1, and (-1 >> 4) & 0x0F
            // is 15, which gives 'F'.
            buf[i * 2] = digits[(b >> 4) & 0x0F];
            buf[i * 2 + 1] = digits[b & 0x0F];
        }
        return new String(buf);
    }
}
