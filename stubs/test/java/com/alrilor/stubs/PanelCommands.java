package com.alrilor.stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Cipher;

/**
 * The reader stand-in's flash, buzzer and lights, keys and PIN pad (0500, 0501, 0100, 0101, 0200,
 * 0600 to 0602, C001 to C012): their state, and the commands that answer from it. A test presses
 * keys with {@link #press}; the pad hands them out in order. The PIN block is ISO 9564 format 0,
 * encrypted under the PIN work key (type {@link #PIN_KEY}) of the selected key group; a work key is
 * loaded encrypted under its group's master key.
 */
public final class PanelCommands {
    /** The stand-in's status when no key was pressed, or an entry was cancelled, before the timeout. */
    public static final String NO_KEY = "0602";
    /** The one algorithm code the stand-in knows: DES for an 8-byte key, triple DES for 16 or 24. */
    public static final String DES = "00";
    /** The work key type the PIN block is encrypted under. */
    public static final String PIN_KEY = "01";
    public static final char ENTER = '\r';
    public static final char CANCEL = '\u001B';
    private static final String[] LIGHTS = {"", "blue", "red", "orange", "green"};

    public volatile boolean buzzing;
    /** The last interval set with 0101. */
    public volatile long buzzInterval;
    /** The lights that are on, by colour. */
    public final Set<String> lightsOn = Collections.synchronizedSet(new TreeSet<>());
    /** True between C010 and C012; prompt is the text C010 shows. */
    public volatile boolean keyboardMode;
    public volatile String prompt = "";

    private final byte[] flash = new byte[0x10000];
    private final ArrayDeque<Character> keys = new ArrayDeque<>();
    private final Map<String, byte[]> masterKeys = new HashMap<>();
    private final Map<String, byte[]> workKeys = new HashMap<>();
    private String group = "00";

    PanelCommands(ReaderStandIn reader) {
        Arrays.fill(flash, (byte) 0xFF);
        reader.on("0100", this::buzz);
        reader.on("0101", data -> {
            if (data.isEmpty() || data.length() > 8) {
                return ReaderStandIn.ERROR;
            }
            buzzInterval = Long.parseLong(data, 16);
            return ReaderStandIn.OK;
        });
        reader.on("0200", this::light);
        reader.on("0500", this::readFlash);
        reader.on("0501", this::writeFlash);
        reader.on("0600", data -> data.length() != 2 ? ReaderStandIn.ERROR : keysPressed(1));
        reader.on("0601", data -> data.length() != 2 ? ReaderStandIn.ERROR
                : keysPressed(Integer.parseInt(data, 16)));
        reader.on("0602", data -> data.isEmpty() ? keysPressed(Integer.MAX_VALUE) : ReaderStandIn.ERROR);
        reader.on("C001", data -> {
            if (data.length() != 2) {
                return ReaderStandIn.ERROR;
            }
            group = data;
            return ReaderStandIn.OK;
        });
        reader.on("C002", this::masterKey);
        reader.on("C003", this::pinBlock);
        reader.on("C004", this::workKey);
        reader.on("C010", this::enterKeyboard);
        reader.on("C011", data -> keyboardMode && data.isEmpty() ? keysPressed(Integer.MAX_VALUE)
                : ReaderStandIn.ERROR);
        reader.on("C012", data -> {
            keyboardMode = false;
            prompt = "";
            return ReaderStandIn.OK;
        });
    }

    /** Presses keys in order: digits, {@link #ENTER}, {@link #CANCEL}. */
    public synchronized void press(String pressed) {
        for (char c : pressed.toCharArray()) {
            keys.add(c);
        }
    }

    @Override
    public String toString() {
        return "buzzer " + (buzzing ? "on" : "off") + ", interval " + buzzInterval + "; lights on: " + lightsOn
                + (keyboardMode ? "; PIN pad shows \"" + prompt + "\"" : "");
    }

    private String buzz(String data) {
        if (!data.equals("00") && !data.equals("01")) {
            return ReaderStandIn.ERROR;
        }
        buzzing = data.equals("00");
        return ReaderStandIn.OK;
    }

    /** Lamp byte (00 all, 01 to 04 one lamp), then 00 on or 01 off. */
    private String light(String data) {
        if (data.length() != 4) {
            return ReaderStandIn.ERROR;
        }
        int lamp = Integer.parseInt(data.substring(0, 2), 16);
        String state = data.substring(2);
        if (lamp >= LIGHTS.length || !state.equals("00") && !state.equals("01")) {
            return ReaderStandIn.ERROR;
        }
        for (int i = 1; i < LIGHTS.length; i++) {
            if (lamp == 0 || lamp == i) {
                if (state.equals("00")) {
                    lightsOn.add(LIGHTS[i]);
                } else {
                    lightsOn.remove(LIGHTS[i]);
                }
            }
        }
        return ReaderStandIn.OK;
    }

    /** Two-byte address, two-byte length. */
    private String readFlash(String data) {
        if (data.length() != 8) {
            return ReaderStandIn.ERROR;
        }
        int at = Integer.parseInt(data.substring(0, 4), 16);
        int len = Integer.parseInt(data.substring(4), 16);
        if (at + len > flash.length) {
            return ReaderStandIn.ERROR;
        }
        return ReaderStandIn.OK + ReaderStandIn.hex(Arrays.copyOfRange(flash, at, at + len));
    }

    /** Two-byte address, two-byte length, the bytes. */
    private String writeFlash(String data) {
        if (data.length() < 8) {
            return ReaderStandIn.ERROR;
        }
        int at = Integer.parseInt(data.substring(0, 4), 16);
        int len = Integer.parseInt(data.substring(4, 8), 16);
        if (data.length() != 8 + 2 * len || at + len > flash.length) {
            return ReaderStandIn.ERROR;
        }
        System.arraycopy(ReaderStandIn.bytes(data.substring(8)), 0, flash, at, len);
        return ReaderStandIn.OK;
    }

    /** Up to max keys as pressed, ending after an Enter or a Cancel; their ASCII codes. */
    private synchronized String keysPressed(int max) {
        StringBuilder pressed = new StringBuilder();
        while (pressed.length() < max && !keys.isEmpty()) {
            char c = keys.poll();
            pressed.append(c);
            if (c == ENTER || c == CANCEL) {
                break;
            }
        }
        return pressed.length() == 0 ? NO_KEY : ReaderStandIn.OK + ReaderStandIn.ascii(pressed.toString());
    }

    /** Group, algorithm, then a length byte and the key; group and algorithm alone clear the key. */
    private String masterKey(String data) {
        if (data.length() < 4 || !data.substring(2, 4).equals(DES)) {
            return ReaderStandIn.ERROR;
        }
        String keyGroup = data.substring(0, 2);
        if (data.length() == 4) {
            masterKeys.remove(keyGroup);
            return ReaderStandIn.OK;
        }
        String key = data.substring(6);
        int len = Integer.parseInt(data.substring(4, 6), 16);
        if (key.length() != 2 * len || len != 8 && len != 16 && len != 24) {
            return ReaderStandIn.ERROR;
        }
        masterKeys.put(keyGroup, ReaderStandIn.bytes(key));
        return ReaderStandIn.OK;
    }

    /** Group, key type, then the 8-byte work key encrypted under the group's master key. */
    private String workKey(String data) {
        byte[] master = data.length() == 20 ? masterKeys.get(data.substring(0, 2)) : null;
        if (master == null) {
            return ReaderStandIn.ERROR;
        }
        workKeys.put(data.substring(0, 4), ReaderStandIn.des(Cipher.DECRYPT_MODE, master, null, ReaderStandIn.bytes(data.substring(4))));
        return ReaderStandIn.OK;
    }

    /** PIN length, card number length, the card number in ASCII; the person types the PIN and Enter. */
    private String pinBlock(String data) {
        byte[] key = workKeys.get(group + PIN_KEY);
        if (data.length() < 4 || key == null) {
            return ReaderStandIn.ERROR;
        }
        int maxPin = Integer.parseInt(data.substring(0, 2), 16);
        String card = text(data.substring(4));
        if (card.length() != Integer.parseInt(data.substring(2, 4), 16) || !card.matches("[0-9]{2,}")) {
            return ReaderStandIn.ERROR;
        }
        String typed = keysPressed(Integer.MAX_VALUE);
        String pin = typed.equals(NO_KEY) ? "" : text(typed.substring(4));
        if (!pin.endsWith(String.valueOf(ENTER))) {
            return NO_KEY;
        }
        pin = pin.substring(0, pin.length() - 1);
        if (pin.length() < 4 || pin.length() > Math.min(12, maxPin) || !pin.matches("[0-9]+")) {
            return ReaderStandIn.ERROR;
        }
        String pinField = String.format("%-16s", String.format("%02X", pin.length()) + pin).replace(' ', 'F');
        String digits = "000000000000" + card.substring(0, card.length() - 1);
        byte[] block = ReaderStandIn.bytes(pinField);
        byte[] pan = ReaderStandIn.bytes("0000" + digits.substring(digits.length() - 12));
        for (int i = 0; i < 8; i++) {
            block[i] ^= pan[i];
        }
        return ReaderStandIn.OK + ReaderStandIn.hex(ReaderStandIn.des(Cipher.ENCRYPT_MODE, key, null, block));
    }

    /** Timeout byte, key type, prompt length, the prompt in ASCII. */
    private String enterKeyboard(String data) {
        if (data.length() < 6 || data.length() != 6 + 2 * Integer.parseInt(data.substring(4, 6), 16)) {
            return ReaderStandIn.ERROR;
        }
        keyboardMode = true;
        prompt = text(data.substring(6));
        return ReaderStandIn.OK;
    }

    private static String text(String hex) {
        return new String(ReaderStandIn.bytes(hex), StandardCharsets.ISO_8859_1);
    }
}
