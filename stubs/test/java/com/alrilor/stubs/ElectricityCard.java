/*
 * Each APDU is turned into bytes, checked against its Lc, then routed by CLA and INS. The
 * selection, the seed and the keys passed carry over between commands until atr() resets them. A
 * pending FCI lasts only until the next command whose Lc checks out.
 */
package com.alrilor.stubs;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

/**
 * Stand-in for a prepaid electricity user card (contact CPU card): the MF 3F00 holds the user
 * information file 001F, and DF01 under it the binary files 0001 to 0005; a file's short id is its
 * id's low five bits. The ATR ends with the eight-byte user number. GET CHALLENGE (0084) gives the
 * seed; EXTERNAL AUTHENTICATE (0082, P2 the key id 03 or 04) takes the seed enciphered with that
 * key (3DES ECB); UPDATE BINARY (04D6) needs both keys passed and ends with a MAC, the first four
 * bytes of the last block of the 3DES CBC over the command (padded 80 00..) with key 04, the seed
 * its IV. A reset forgets the selection, the seed and the keys passed. With
 * {@link #fciByGetResponse} a select answers 61xx, as a T=0 card does, and GET RESPONSE (00C0) next
 * gives the file's FCI (6F, its id under tag 83).
 */
public final class ElectricityCard extends Card {
    /** File contents by DF and id: "3F00/001F", "DF01/0001" to "DF01/0005". */
    public final Map<String, byte[]> files = new HashMap<>();
    /** Whether a select leaves its FCI for GET RESPONSE and answers 61xx. */
    public boolean fciByGetResponse;
    private final String userNumber;
    private final Map<String, byte[]> keys = new HashMap<>();
    private final Set<String> passed = new HashSet<>();
    private String df = "3F00";
    private String ef;
    private byte[] seed;
    /** The FCI a GET RESPONSE would give now (hex); null: none. */
    private String response;

    /** A card with this user number (16 hex digits) and the two 16-byte keys (hex), files zero. */
    public ElectricityCard(String userNumber, String key03, String key04) {
        this.userNumber = userNumber;
        keys.put("03", ReaderStandIn.bytes(key03));
        keys.put("04", ReaderStandIn.bytes(key04));
        files.put("3F00/001F", new byte[256]);
        int[] lengths = {45, 8, 258, 258, 49};
        for (int i = 0; i < lengths.length; i++) {
            files.put("DF01/000" + (i + 1), new byte[lengths[i]]);
        }
    }

    @Override
    public String atr() {
        df = "3F00";
        ef = null;
        seed = null;
        passed.clear();
        response = null;
        return "3B680000" + userNumber;
    }

    @Override
    public String apdu(String command) {
        try {
            byte[] c = ReaderStandIn.bytes(command);
            byte[] data = c.length > 5 ? Arrays.copyOfRange(c, 5, c.length) : new byte[0];
            if (c.length > 5 && data.length != (c[4] & 0xFF)) {
                return "6700";
            }
            int p1 = c[2] & 0xFF;
            int p2 = c[3] & 0xFF;
            String waiting = response;
            response = null;
            switch (command.substring(0, 4)) {
                case "00A4":
                    return select(ReaderStandIn.hex(data));
                case "00C0":
                    return waiting == null ? "6985" : (c[4] & 0xFF) != waiting.length() / 2
                            ? String.format("6C%02X", waiting.length() / 2) : waiting + "9000";
                case "0084":
                    seed = new byte[c[4] & 0xFF];
                    new SecureRandom().nextBytes(seed);
                    return ReaderStandIn.hex(seed) + "9000";
                case "0082":
                    return authenticate(String.format("%02X", p2), data);
                case "00B0":
                    String read = (p1 & 0x80) != 0 ? shortId(p1) : ef;
                    int offset = (p1 & 0x80) != 0 ? p2 : p1 << 8 | p2;
                    // An Le of 00 reads zero bytes here, where ISO 7816-4 takes it as 256.
                    return read == null ? "6986" : read(read, offset, c[4] & 0xFF);
                case "04D6":
                    return write(c, data);
                default:
                    return "6D00";
            }
        } catch (RuntimeException unreadable) {
            return "6700";
        }
    }

    private String select(String id) {
        if (id.equals("3F00") || id.equals("DF01") && df.equals("3F00")) {
            df = id;
            ef = null;
        } else if (files.containsKey(df + "/" + id)) {
            ef = id;
        } else {
            return "6A82";
        }
        if (fciByGetResponse) {
            response = "6F048302" + id;
            return String.format("61%02X", response.length() / 2);
        }
        return "9000";
    }

    private String authenticate(String keyId, byte[] code) {
        byte[] key = keys.get(keyId);
        if (key == null) {
            return "6A88";
        }
        if (seed == null || seed.length != 8) {
            return "6984";
        }
        if (!Arrays.equals(code, ReaderStandIn.des(Cipher.ENCRYPT_MODE, key, null, seed))) {
            return "6300";
        }
        passed.add(keyId);
        return "9000";
    }

    /** The file of the current DF whose short id is P1's low five bits, null: none. */
    private String shortId(int p1) {
        for (String path : files.keySet()) {
            if (path.startsWith(df + "/") && (Integer.parseInt(path.substring(5), 16) == (p1 & 0x1F))) {
                return path.substring(5);
            }
        }
        return null;
    }

    private String read(String id, int offset, int length) {
        byte[] file = files.get(df + "/" + id);
        if (offset + length > file.length) {
            return "6B00";
        }
        ef = id;
        return ReaderStandIn.hex(Arrays.copyOfRange(file, offset, offset + length)) + "9000";
    }

    private String write(byte[] command, byte[] data) {
        int p1 = command[2] & 0xFF;
        String id = (p1 & 0x80) != 0 ? shortId(p1) : ef;
        if (id == null) {
            return "6986";
        }
        if (!passed.containsAll(keys.keySet())) {
            return "6982";
        }
        byte[] body = Arrays.copyOf(data, data.length - 4);
        byte[] signed = Arrays.copyOf(command, command.length - 4);
        byte[] padded = Arrays.copyOf(signed, (signed.length / 8 + 1) * 8);
        padded[signed.length] = (byte) 0x80;
        byte[] chain = ReaderStandIn.des(Cipher.ENCRYPT_MODE, keys.get("04"), seed, padded);
        if (!Arrays.equals(Arrays.copyOfRange(data, body.length, data.length),
                Arrays.copyOfRange(chain, chain.length - 8, chain.length - 4))) {
            return "6988";
        }
        byte[] file = files.get(df + "/" + id);
        int offset = (p1 & 0x80) != 0 ? command[3] & 0xFF : p1 << 8 | command[3] & 0xFF;
        if (offset + body.length > file.length) {
            return "6B00";
        }
        System.arraycopy(body, 0, file, offset, body.length);
        return "9000";
    }
}
