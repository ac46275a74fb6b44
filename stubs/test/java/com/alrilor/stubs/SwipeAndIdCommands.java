package com.alrilor.stubs;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

/**
 * The reader stand-in's magnetic stripe and ID card (0700 to 0707, 0420 to 0422): their state, and
 * the commands that answer from it.
 * <p>
 * Stripe: {@link #swipe} puts one swiped card in, which the next read takes. A read's data is
 * three fields, each a length byte and the track's ASCII bytes. 0700 reads at once; 0701 starts a
 * read, 0703 asks for its data and 0702 stops it. Keys: 0705 loads the master key, 0706 loads a work
 * key in plain and answers it encrypted under the master key, 0707 loads a work key so encrypted;
 * 0704 reads a swipe and answers track 2's length and track 2 encrypted under the work key
 * (DES/3DES, ECB, zero-padded to 8 bytes).
 * <p>
 * ID card: {@link #idCard} is the card in the field. 0420 and 0421 answer a 9-byte head (zeros),
 * the 256-byte text (UCS-2, low byte first, each field padded with spaces) and the photo; 0422
 * answers one field, as its two-byte length and its bytes, or with "00" all of 0420's data.
 */
public final class SwipeAndIdCommands {
    /** 0703 while no read is started: before 0701, or after a read ended it. */
    public static final String NOT_READING = "0703";
    /** A swipe with no track data; the read ends. */
    public static final String BAD_SWIPE = "0704";
    /** No card swiped. */
    public static final String NO_SWIPE = "0705";
    /** No card in the field, as for 0401. */
    public static final String NO_ID_CARD = "0402";

    /** Field widths in bytes, codes 01 to 09 of 0422, then 36 reserved bytes: 256 in all. */
    private static final int[] WIDTHS = {30, 2, 4, 16, 70, 36, 30, 16, 16, 36};
    private static final String OK = ReaderStandIn.OK;
    private static final String ERROR = ReaderStandIn.ERROR;

    /** The master key (hex), from 0705; null until one is loaded. */
    public volatile String masterKey;
    /** The work key (hex, plain), from 0706 or 0707; null until one is loaded. */
    public volatile String workKey;
    /** The ID card in the field, or null. */
    public volatile IdCard idCard;

    private String[] swiped;
    private boolean reading;

    SwipeAndIdCommands(ReaderStandIn reader) {
        reader.on("0700", data -> data.length() == 2 ? take() : ERROR);
        reader.on("0701", data -> setReading(true));
        reader.on("0702", data -> setReading(false));
        reader.on("0703", data -> readStarted());
        reader.on("0704", data -> data.length() == 2 ? encryptedTrack2() : ERROR);
        reader.on("0705", data -> {
            String key = key(data);
            masterKey = key == null ? masterKey : key;
            return key == null ? ERROR : OK;
        });
        reader.on("0706", data -> {
            String key = key(data);
            if (key == null || masterKey == null) {
                return ERROR;
            }
            workKey = key;
            String cipher = crypt(Cipher.ENCRYPT_MODE, masterKey, key);
            return OK + String.format("%02X", cipher.length() / 2) + cipher;
        });
        reader.on("0707", data -> {
            String cipher = field(data);
            String key = cipher == null || masterKey == null || cipher.length() % 16 != 0
                    ? null : crypt(Cipher.DECRYPT_MODE, masterKey, cipher);
            workKey = key == null || !isKey(key) ? workKey : key;
            return key == null || !isKey(key) ? ERROR : OK;
        });
        reader.on("0420", data -> data.isEmpty() ? idData() : ERROR);
        reader.on("0421", data -> data.isEmpty() ? idData() : ERROR);
        reader.on("0422", this::idField);
    }

    /** A card is swiped with these tracks (text; null or "" for a track it lacks). */
    public synchronized void swipe(String track1, String track2, String track3) {
        swiped = new String[] {track1, track2, track3};
    }

    private synchronized String setReading(boolean on) {
        reading = on;
        return OK;
    }

    private synchronized String readStarted() {
        if (!reading) {
            return NOT_READING;
        }
        String answer = take();
        reading = answer.equals(NO_SWIPE);
        return answer;
    }

    /** The swiped card's tracks, taking the card; a status when there is none or it reads empty. */
    private synchronized String take() {
        if (swiped == null) {
            return NO_SWIPE;
        }
        StringBuilder data = new StringBuilder();
        for (String track : swiped) {
            String text = track == null ? "" : track;
            data.append(String.format("%02X", text.length())).append(ReaderStandIn.ascii(text));
        }
        swiped = null;
        return data.toString().equals("000000") ? BAD_SWIPE : OK + data;
    }

    private synchronized String encryptedTrack2() {
        if (workKey == null) {
            return ERROR;
        }
        if (swiped == null) {
            return NO_SWIPE;
        }
        String track2 = swiped[1] == null ? "" : ReaderStandIn.ascii(swiped[1]);
        swiped = null;
        String padded = track2 + "0".repeat((16 - track2.length() % 16) % 16);
        String cipher = track2.isEmpty() ? "" : crypt(Cipher.ENCRYPT_MODE, workKey, padded);
        return OK + String.format("%02X", track2.length() / 2) + cipher;
    }

    /** The data after a one-byte length that counts it exactly, or null. */
    private static String field(String data) {
        if (data.length() < 2 || data.length() != 2 + 2 * Integer.parseInt(data.substring(0, 2), 16)) {
            return null;
        }
        return data.substring(2);
    }

    /** A key after its length byte, when it is 8, 16 or 24 bytes; else null. */
    private static String key(String data) {
        String key = field(data);
        return key != null && isKey(key) ? key : null;
    }

    private static boolean isKey(String key) {
        return key.length() == 16 || key.length() == 32 || key.length() == 48;
    }

    /** DES / 3DES in ECB on whole 8-byte blocks, key and data in hex. */
    private static String crypt(int mode, String key, String data) {
        return ReaderStandIn.hex(ReaderStandIn.des(mode, ReaderStandIn.bytes(key), null, ReaderStandIn.bytes(data)));
    }

    private String idData() {
        IdCard card = idCard;
        if (card == null) {
            return NO_ID_CARD;
        }
        StringBuilder data = new StringBuilder("00".repeat(9));
        String[] fields = fields(card);
        for (int i = 0; i < WIDTHS.length; i++) {
            data.append(ucs2(fields[i], WIDTHS[i]));
        }
        return OK + data + (card.photo == null ? "" : ReaderStandIn.hex(card.photo));
    }

    private String idField(String data) {
        IdCard card = idCard;
        if (card == null) {
            return NO_ID_CARD;
        }
        if (data.equals("00")) {
            return idData();
        }
        int code = data.length() == 2 ? Integer.parseInt(data, 16) : -1;
        String field;
        if (code >= 1 && code <= 9) {
            field = ucs2(fields(card)[code - 1], WIDTHS[code - 1]);
        } else if (code == 10) {
            field = card.photo == null ? "" : ReaderStandIn.hex(card.photo);
        } else {
            return ERROR;
        }
        return OK + String.format("%04X", field.length() / 2) + field;
    }

    private static String[] fields(IdCard card) {
        return new String[] {card.name, card.sex, card.nation, card.birthday, card.address, card.number,
                card.issuer, card.validFrom, card.validTo, ""};
    }

    /** Text as UCS-2, low byte first, padded with spaces (or cut) to width bytes. */
    private static String ucs2(String text, int width) {
        StringBuilder out = new StringBuilder();
        byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.UTF_16LE);
        for (int i = 0; i < width; i += 2) {
            out.append(i < bytes.length ? String.format("%02X%02X", bytes[i], bytes[i + 1]) : "2000");
        }
        return out.toString();
    }
}
