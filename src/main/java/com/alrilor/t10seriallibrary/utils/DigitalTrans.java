/*
 * Converts between ints, longs, text and hex strings in the forms the reader's frames use. Hex
 * output always comes from algorismLongToHEXString, which pads but never shortens. Text is coded
 * either as one byte a character (the ASCII helpers) or as two bytes, low byte first (the unicode
 * helpers). Parsing relies on Integer.parseInt, so non-hex input throws everywhere except in
 * parseToInt.
 */
package com.alrilor.t10seriallibrary.utils;

/**
 * Conversions between numbers, text and the hex strings that the reader's frames carry.
 */
public final class DigitalTrans {

    /**
     * Hex to a number: "0A" gives 10.
     */
    public static int hexStringToAlgorism(String hex) {
        // Throws NumberFormatException on non-hex text and on values past Integer.MAX_VALUE, so
        // "FFFFFFFF" fails.
        return Integer.parseInt(hex, 16);
    }

    /**
     * The number in str read in radix, or defaultValue when str is not one.
     */
    public static int parseToInt(String str, int defaultValue, int radix) {
        try {
            return Integer.parseInt(str, radix);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * A number as upper-case hex, left-padded with zeros to maxLength digits: (13, 2) gives "0D".
     */
    public static String algorismToHEXString(int algorism, int maxLength) {
        return algorismLongToHEXString(algorism, maxLength);
    }

    public static String algorismLongToHEXString(long algorism, int maxLength) {
        // Nothing is cut: (300, 2) gives "12C". A negative int widens to a negative long, so -1
        // gives sixteen F digits.
        StringBuilder result = new StringBuilder(Long.toHexString(algorism).toUpperCase());
        while (result.length() < maxLength) {
            result.insert(0, '0');
        }
        return result.toString();
    }

    /**
     * Reads hex as characters of len hex digits each, low byte first (UTF-16LE for len 4):
     * "41004200" gives "AB". Zero characters, the padding of a fixed-size field, are dropped.
     */
    public static String hexStringToStringOfLowBefore(String hex, int len) {
        StringBuilder result = new StringBuilder();
        // Digits left over after the last whole group of len are ignored, so "410042" with len 4
        // gives "A".
        for (int i = 0; i + len <= hex.length(); i += len) {
            int value = 0;
            // Walks the group from its last byte back to its first and shifts each byte into
            // value. For group "4100" it reads 0x00, then 0x41, so value is 0x0041.
            for (int j = len - 2; j >= 0; j -= 2) {
                value = (value << 8) | Integer.parseInt(hex.substring(i + j, i + j + 2), 16);
            }
            if (value != 0) {
                result.append((char) value);
            }
        }
        return result.toString();
    }

    /**
     * The reverse of hexStringToStringOfLowBefore(hex, 4): each character as four hex digits, low
     * byte first, right-padded with zeros to len digits. ("AB", 32) gives "41004200" and 24 zeros.
     */
    public static String string2unicode(String str, int len) {
        StringBuilder result = new StringBuilder();
        for (char c : str.toCharArray()) {
            // c & 0xFF is the low byte and c >> 8 the high byte, so 'A' gives "41" and then "00".
            result.append(algorismToHEXString(c & 0xFF, 2)).append(algorismToHEXString(c >> 8, 2));
        }
        // A result already longer than len is kept whole; len only pads.
        while (result.length() < len) {
            result.append('0');
        }
        return result.toString();
    }

    /**
     * Each character as the two hex digits of its ASCII code: "12" gives "3132".
     */
    public static String StringToAsciiString(String content) {
        StringBuilder result = new StringBuilder();
        for (char c : content.toCharArray()) {
            // A char above 0xFF gives more than two digits: 0x100 gives "100".
            result.append(algorismToHEXString(c, 2));
        }
        return result.toString();
    }

    /**
     * Each two hex digits as the ASCII character they code: "3132" gives "12".
     */
    public static String AsciiStringToString(String content) {
        StringBuilder result = new StringBuilder();
        // A trailing odd digit is ignored: "313" gives "1".
        for (int i = 0; i + 2 <= content.length(); i += 2) {
            result.append((char) Integer.parseInt(content.substring(i, i + 2), 16));
        }
        return result.toString();
    }

    /**
     * Hex text as the bytes it codes.
     */
    public static byte[] hexStringToByteReal(String hex) {
        return HexDump.hexStringToByteArray(hex);
    }
}
