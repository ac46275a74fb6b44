/*
 * Serves APDUs from the files map, remembering the selected id for later reads and updates.
 */
package com.alrilor.stubs;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a plain CPU (ISO 7816-4) card with transparent files, for a contact slot or the
 * contactless field: SELECT (00A4) by file id or name, READ BINARY (00B0) and UPDATE BINARY (00D6)
 * of the selected file. Anything else answers 6D00; a command it can't read, 6700.
 */
public final class CpuTestCard extends Card {
    private final String atr;
    /** File contents (hex) by file id or name (hex). */
    public final Map<String, String> files = new HashMap<>();
    private String selected;

    public CpuTestCard(String atr) {
        this.atr = atr;
    }

    @Override
    public String atr() {
        return atr;
    }

    @Override
    public String apdu(String command) {
        try {
            String ins = command.substring(2, 4);
            int p1p2 = Integer.parseInt(command.substring(4, 8), 16);
            if (ins.equals("A4")) {
                int lc = Integer.parseInt(command.substring(8, 10), 16);
                String id = command.substring(10, 10 + 2 * lc);
                if (!files.containsKey(id)) {
                    return "6A82";
                }
                selected = id;
                return "9000";
            }
            if (!ins.equals("B0") && !ins.equals("D6")) {
                return "6D00";
            }
            if (selected == null) {
                return "6986";
            }
            String file = files.get(selected);
            // Unlike ISO 7816-4, P1's high bit never marks a short file id, and an Le of 00 reads
            // nothing rather than 256 bytes.
            int length = Integer.parseInt(command.substring(8, 10), 16);
            if (2 * (p1p2 + length) > file.length()) {
                return "6B00";
            }
            if (ins.equals("B0")) {
                return file.substring(2 * p1p2, 2 * (p1p2 + length)) + "9000";
            }
            String data = command.substring(10, 10 + 2 * length);
            files.put(selected, file.substring(0, 2 * p1p2) + data + file.substring(2 * (p1p2 + length)));
            return "9000";
        } catch (RuntimeException unreadable) {
            return "6700";
        }
    }
}
