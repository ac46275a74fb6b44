/*
 * Keeps the card's 64 blocks as bytes, builds block 0 and the default trailers at construction,
 * and checks keys and the value-block layout straight from those bytes.
 */
package com.alrilor.stubs;

/**
 * Stand-in for an M1 (MIFARE Classic 1K) card in the reader's field: 16 sectors of four 16-byte
 * blocks. Block 0 holds the UID and is read-only; the last block of each sector is its trailer,
 * key A, access bits and key B, so writing a trailer changes the sector's keys and reading one
 * hides key A. Wallets are value blocks in the card's own layout (value, its inverse, value,
 * address bytes). The reader stand-in (CardCommands) keeps the selection and the key that passed.
 */
public final class M1Card {
    static final int BLOCKS = 64;
    /** Select acknowledge of a MIFARE Classic 1K. */
    public static final String SAK = "08";

    public final String uid;
    private final byte[][] blocks = new byte[BLOCKS][16];

    /** A card with this UID (hex), every sector's keys A and B FFFFFFFFFFFF, data blocks zero. */
    public M1Card(String uid) {
        this.uid = uid.toUpperCase();
        byte[] id = ReaderStandIn.bytes(this.uid);
        byte bcc = 0;
        for (byte b : id) {
            bcc ^= b;
        }
        String head = this.uid + String.format("%02X", bcc) + SAK + "0400";
        blocks[0] = ReaderStandIn.bytes((head + "0".repeat(32)).substring(0, 32));
        for (int sector = 0; sector < BLOCKS / 4; sector++) {
            blocks[sector * 4 + 3] = ReaderStandIn.bytes("FFFFFFFFFFFF" + "FF078069" + "FFFFFFFFFFFF");
        }
    }

    static boolean isTrailer(int block) {
        return block % 4 == 3;
    }

    /** Whether key (hex) is the sector's key A ("60") or key B ("61"). */
    boolean keyMatches(int sector, String keyType, String key) {
        // The access bits are never consulted, so either key passes for any sector, unlike a real
        // MIFARE Classic, which enforces them.
        String trailer = ReaderStandIn.hex(blocks[sector * 4 + 3]);
        String stored = "60".equals(keyType) ? trailer.substring(0, 12)
                : "61".equals(keyType) ? trailer.substring(20) : null;
        return key.equalsIgnoreCase(stored);
    }

    /** The block as read: a trailer's key A reads as zeros. */
    String read(int block) {
        String hex = ReaderStandIn.hex(blocks[block]);
        return isTrailer(block) ? "000000000000" + hex.substring(12) : hex;
    }

    /** Writes 16 bytes; false for block 0 or data of another size. */
    boolean write(int block, String data) {
        if (block == 0 || data.length() != 32) {
            return false;
        }
        // Writes are likewise not gated by access bits.
        blocks[block] = ReaderStandIn.bytes(data);
        return true;
    }

    /** Makes a data block a value block holding value. */
    boolean initValue(int block, int value) {
        if (block == 0 || isTrailer(block)) {
            return false;
        }
        String v = le(value);
        String inv = le(~value);
        String a = String.format("%02X", block);
        String na = String.format("%02X", ~block & 0xFF);
        blocks[block] = ReaderStandIn.bytes(v + inv + v + a + na + a + na);
        return true;
    }

    /** The value of a value block, or null when the block isn't one. */
    Integer value(int block) {
        byte[] b = blocks[block];
        if (isTrailer(block) || block == 0) {
            return null;
        }
        for (int i = 0; i < 4; i++) {
            if (b[i] != b[i + 8] || b[i] != (byte) ~b[i + 4]) {
                return null;
            }
        }
        if (b[12] != b[14] || b[12] != (byte) ~b[13] || b[13] != b[15]) {
            return null;
        }
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }

    private static String le(int value) {
        return String.format("%02X%02X%02X%02X", value & 0xFF, (value >> 8) & 0xFF,
                (value >> 16) & 0xFF, (value >>> 24) & 0xFF);
    }
}
