/*
 * Keeps the current DF and selected file between APDUs and answers record reads from the records
 * map.
 */
package com.alrilor.stubs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a resident health card, a CPU card for a contact slot or the contactless field
 * (its ATR is then its ATS): MF 3F00, the application DF DDF1 under it, and in DDF1 record files
 * (EF05 the card's own data, EF06 the holder's) read by record number (00B2, P2 04). A reset
 * forgets the selection.
 */
public final class HealthCard extends Card {
    /** Records (hex) of each file in DDF1, record 1 first. */
    public final Map<String, List<String>> records = new HashMap<>();
    private final String atr;
    private boolean inDdf1;
    private String ef;

    public HealthCard(String atr) {
        this.atr = atr;
    }

    @Override
    public String atr() {
        inDdf1 = false;
        ef = null;
        return atr;
    }

    @Override
    public String apdu(String command) {
        try {
            String ins = command.substring(0, 4);
            if (ins.equals("00A4") && command.startsWith("0000", 4) && command.length() == 14) {
                String id = command.substring(10);
                if (id.equals("3F00") || id.equals("DDF1")) {
                    inDdf1 = id.equals("DDF1");
                    ef = null;
                } else if (inDdf1 && records.containsKey(id)) {
                    ef = id;
                } else {
                    return "6A82";
                }
                return "9000";
            }
            if (!ins.equals("00B2")) {
                return "6D00";
            }
            if (ef == null) {
                return "6986";
            }
            int number = Integer.parseInt(command.substring(4, 6), 16);
            int le = Integer.parseInt(command.substring(8, 10), 16);
            // Only a P2 of exactly 04 is read; ISO 7816-4's other P2 forms, such as a short file
            // id in its high bits, answer 6A86.
            if (!command.startsWith("04", 6) || command.length() != 10) {
                return "6A86";
            }
            if (number < 1 || number > records.get(ef).size()) {
                return "6A83";
            }
            String record = records.get(ef).get(number - 1);
            if (le != 0 && le < record.length() / 2) {
                return String.format("6C%02X", record.length() / 2);
            }
            return record + "9000";
        } catch (RuntimeException unreadable) {
            return "6700";
        }
    }
}
