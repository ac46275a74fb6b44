package com.alrilor.stubs;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Stand-in for a social-security card (contact CPU card, in the user card slot 00): its MF and the
 * application {@link #APPLICATION} ("sx1.sh." and 社会保障 in GBK) with the record files EF05
 * (records tagged 01 to 07) and EF06 (08 to 0D), each record tag, length, value; READ RECORD
 * (00B2) takes P1 as the record number (P2 04) or its tag (P2 00). INTERNAL AUTHENTICATE (0088)
 * answers {@link #authCode} of its 16 bytes under the card's key, which a {@link PsamCard} holding
 * the same key computes too. CHANGE PIN (805E: old PIN, FF, new PIN) in the application counts
 * down three tries (63Cx) and blocks at none (6983).
 */
public final class SocialSecurityCard extends Card {
    public static final String APPLICATION = "7378312E73682EC9E7BBE1B1A3D5CF";
    /** Record values (hex) by tag. */
    public final Map<Integer, String> records = new HashMap<>();
    /** The PIN (hex digits) and the tries it has left. */
    public String pin;
    public int tries = 3;
    private final String serial;
    private final byte[] key;
    private boolean inApplication;
    private String ef;

    /** A card with this serial number (16 hex digits, the end of its ATR), key (16 bytes, hex) and PIN. */
    public SocialSecurityCard(String serial, String key, String pin) {
        this.serial = serial;
        this.key = ReaderStandIn.bytes(key);
        this.pin = pin;
    }

    @Override
    public String atr() {
        inApplication = false;
        ef = null;
        return "3B6C0000" + "53534345" + serial;
    }

    @Override
    public String apdu(String command) {
        try {
            int p1 = Integer.parseInt(command.substring(4, 6), 16);
            int p2 = Integer.parseInt(command.substring(6, 8), 16);
            String data = command.length() > 10 ? command.substring(10) : "";
            int lc = command.length() > 10 ? Integer.parseInt(command.substring(8, 10), 16) : 0;
            if (data.length() != 2 * lc) {
                return "6700";
            }
            switch (command.substring(0, 4)) {
                case "00A4":
                    return select(p1, data);
                case "0084":
                    byte[] challenge = new byte[8];
                    new SecureRandom().nextBytes(challenge);
                    return ReaderStandIn.hex(challenge) + "9000";
                case "0088":
                    return ReaderStandIn.hex(authCode(key, ReaderStandIn.bytes(data))) + "9000";
                case "00B2":
                    return readRecord(p1, p2, Integer.parseInt(command.substring(8, 10), 16));
                case "805E":
                    return changePin(data);
                default:
                    return "6D00";
            }
        } catch (RuntimeException unreadable) {
            return "6700";
        }
    }

    private String select(int p1, String id) {
        if (p1 == 0x04 && id.equals(APPLICATION)) {
            inApplication = true;
            ef = null;
        } else if (p1 == 0x00 && id.equals("3F00")) {
            inApplication = false;
            ef = null;
        } else if ((p1 == 0x00 || p1 == 0x02) && inApplication && (id.equals("EF05") || id.equals("EF06"))) {
            ef = id;
        } else {
            return "6A82";
        }
        return "9000";
    }

    private String readRecord(int p1, int p2, int le) {
        if (ef == null) {
            return "6986";
        }
        int first = ef.equals("EF05") ? 0x01 : 0x08;
        int last = ef.equals("EF05") ? 0x07 : 0x0D;
        int tag = p2 == 0x04 ? first + p1 - 1 : p2 == 0x00 ? p1 : -1;
        String value = tag >= first && tag <= last ? records.get(tag) : null;
        if (value == null) {
            return tag < 0 ? "6A86" : "6A83";
        }
        String record = String.format("%02X%02X", tag, value.length() / 2) + value;
        if (le != 0 && le < record.length() / 2) {
            return String.format("6C%02X", record.length() / 2);
        }
        return record + "9000";
    }

    private String changePin(String data) {
        if (!inApplication) {
            return "6985";
        }
        if (tries == 0) {
            return "6983";
        }
        int separator = -1;
        for (int i = 0; i < data.length() && separator < 0; i += 2) {
            separator = data.startsWith("FF", i) ? i : -1;
        }
        if (separator < 0) {
            return "6A80";
        }
        if (!data.substring(0, separator).equals(pin)) {
            tries--;
            return tries == 0 ? "6983" : "63C" + tries;
        }
        pin = data.substring(separator + 2);
        tries = 3;
        return "9000";
    }

    /** The last block of the 3DES CBC (IV zero) of data under a 16-byte key: 8 bytes. */
    static byte[] authCode(byte[] key, byte[] data) {
        byte[] chain = ReaderStandIn.des(Cipher.ENCRYPT_MODE, key, new byte[8], data);
        return Arrays.copyOfRange(chain, chain.length - 8, chain.length);
    }
}
