package com.alrilor.stubs;

/**
 * Stand-in for the PSAM (in the SAM slot 02) that checks a {@link SocialSecurityCard} is genuine:
 * MF 3F00 and DF01; in DF01 an initialisation (BFDE, 32 bytes: the card's serial, its area code and
 * fixed text, ending in the terminal's random number B) and then a computation (80FA) over random
 * number A, answering {@link SocialSecurityCard#authCode} of B and A under the PSAM's key: what a
 * card holding the same key answers to INTERNAL AUTHENTICATE over B and A. A reset forgets both.
 */
public final class PsamCard extends Card {
    private final byte[] key;
    private boolean inDf01;
    private String randomB;

    /** A PSAM holding this 16-byte key (hex). */
    public PsamCard(String key) {
        this.key = ReaderStandIn.bytes(key);
    }

    @Override
    public String atr() {
        inDf01 = false;
        randomB = null;
        return "3B6900005053414D00000001";
    }

    @Override
    public String apdu(String command) {
        try {
            String data = command.length() > 10 ? command.substring(10) : "";
            if (data.length() != 2 * Integer.parseInt(command.substring(8, 10), 16)) {
                return "6700";
            }
            switch (command.substring(0, 4)) {
                case "00A4":
                    if (!data.equals("3F00") && !data.equals("DF01")) {
                        return "6A82";
                    }
                    inDf01 = data.equals("DF01");
                    randomB = null;
                    return "9000";
                case "BFDE":
                    if (!inDf01) {
                        return "6985";
                    }
                    if (data.length() != 64) {
                        return "6700";
                    }
                    randomB = data.substring(48);
                    return "9000";
                case "80FA":
                    if (randomB == null) {
                        return "6985";
                    }
                    byte[] code = SocialSecurityCard.authCode(key, ReaderStandIn.bytes(randomB + data));
                    return ReaderStandIn.hex(code) + "9000";
                default:
                    return "6D00";
            }
        } catch (RuntimeException unreadable) {
            return "6700";
        }
    }
}
