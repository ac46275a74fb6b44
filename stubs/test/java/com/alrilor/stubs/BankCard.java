package com.alrilor.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Stand-in for a bank (PBOC debit) card, in a contact slot or in the contactless field. It holds
 * its card number, track 2 equivalent, PAN sequence number, transaction log, application
 * transaction counter and a 16-byte key, and answers the APDUs the dc_pboc stand-in sends:
 * SELECT of its application, READ RECORD (SFI 1 record 1: 57, 5A, 5F34; SFI 11: the log),
 * GET PROCESSING OPTIONS (with PDOL data it acts as a qPBOC card and gives a cryptogram at once),
 * GENERATE AC, EXTERNAL AUTHENTICATE and, from an issuer script, PUT DATA of 9F79. Each cryptogram
 * is a 3DES CBC-MAC under its key over the terminal's data and the counter, which every first
 * cryptogram moves on; the ARPC it accepts is 3DES of the ARQC XOR the response code. A reset
 * (atr) drops the selection and an unfinished transaction.
 */
public class BankCard extends Card {
    /** The PBOC debit application. */
    public static final String AID = "A000000333010101";
    private static final String AIP = "7C00";
    private static final int LOG_SFI = 11;

    private final String number;
    private final String track2;
    private final String sequence = "01";
    /** Log records (hex), oldest first. */
    public final List<String> log = new ArrayList<>();
    /** Application transaction counter. */
    public int counter;
    /** Electronic cash balance (9F79, 12 digits), set by issuer scripts. */
    public String ecBalance = "000000000000";
    private final byte[] key;

    private boolean selected;
    private String arqc;
    private String approvedCode;

    /** A card with this number, track 2 equivalent (digits, "D" as separator) and 3DES key (hex). */
    public BankCard(String number, String track2, String key) {
        this.number = number;
        this.track2 = track2;
        this.key = ReaderStandIn.bytes(key + key.substring(0, 16));
    }

    @Override
    public String atr() {
        selected = false;
        arqc = null;
        return "3B6800000073C84013009000";
    }

    @Override
    public String apdu(String command) {
        if (command.length() < 8 || command.length() % 2 != 0) {
            return "6700";
        }
        String data = "";
        if (command.length() > 10) {
            int lc = Integer.parseInt(command.substring(8, 10), 16);
            if (command.length() < 10 + 2 * lc) {
                return "6700";
            }
            data = command.substring(10, 10 + 2 * lc);
        }
        int p1 = Integer.parseInt(command.substring(4, 6), 16);
        int p2 = Integer.parseInt(command.substring(6, 8), 16);
        String ins = command.substring(0, 4);
        if (ins.equals("00A4")) {
            selected = p1 == 4 && data.equals(AID);
            return selected ? tlv("6F", tlv("84", AID) + tlv("A5", tlv("BF0C",
                    tlv("9F4D", String.format("%02X%02X", LOG_SFI, 10))))) + "9000" : "6A82";
        }
        if (!selected) {
            return ins.equals("00B2") || ins.equals("80A8") || ins.equals("80AE")
                    || ins.equals("0082") || ins.equals("04DA") ? "6985" : "6D00";
        }
        switch (ins) {
            case "00B2":
                // The SFI comes from P2's upper five bits and the low three are ignored here,
                // while under ISO 7816-4 a card reads P1 as a record number only when those bits
                // are 100.
                if (p2 >> 3 == 1 && p1 == 1) {
                    return tlv("70", tlv("57", padded(track2)) + tlv("5A", padded(number))
                            + tlv("5F34", sequence)) + "9000";
                }
                return p2 >> 3 == LOG_SFI && p1 >= 1 && p1 <= log.size() ? log.get(p1 - 1) + "9000" : "6A83";
            case "80A8":
                if (data.length() < 4) {
                    return "6700";
                }
                // The first two bytes are skipped unchecked; EMV sends the PDOL data inside a tag
                // 83 template, and this card never checks for it.
                String pdol = data.substring(4);
                if (pdol.isEmpty()) {
                    return tlv("77", tlv("82", AIP) + tlv("94", "08010100")) + "9000";
                }
                counter++;
                return tlv("77", tlv("82", AIP) + tlv("9F36", atc()) + tlv("9F27", "80")
                        + tlv("9F26", mac(pdol + AIP + atc())) + tlv("57", padded(track2))) + "9000";
            case "80AE":
                if ((p1 & 0xC0) == 0x80) {
                    counter++;
                    arqc = mac(data + atc());
                    approvedCode = null;
                    return tlv("77", tlv("9F27", "80") + tlv("9F36", atc()) + tlv("9F26", arqc)) + "9000";
                }
                if (arqc == null) {
                    return "6985";
                }
                boolean approve = (p1 & 0xC0) == 0x40 && "3030".equals(approvedCode);
                arqc = null;
                return tlv("77", tlv("9F27", approve ? "40" : "00") + tlv("9F36", atc())
                        + tlv("9F26", mac(data + atc()))) + "9000";
            case "0082":
                if (arqc == null) {
                    return "6985";
                }
                if (data.length() != 20) {
                    return "6700";
                }
                boolean good = data.substring(0, 16).equals(arpc(arqc, data.substring(16)));
                approvedCode = good ? data.substring(16) : null;
                return good ? "9000" : "6300";
            case "04DA":
                if (p1 != 0x9F || p2 != 0x79 || data.length() != 12) {
                    return "6A88";
                }
                ecBalance = data;
                return "9000";
            default:
                return "6D00";
        }
    }

    /** The ARPC the issuer sends for this ARQC and response code (hex), under the card's key. */
    public String arpc(String arqc, String responseCode) {
        byte[] block = ReaderStandIn.bytes(arqc);
        byte[] code = ReaderStandIn.bytes(responseCode);
        for (int i = 0; i < code.length; i++) {
            block[i] ^= code[i];
        }
        return ReaderStandIn.hex(ReaderStandIn.des(Cipher.ENCRYPT_MODE, key, null, block));
    }

    private String mac(String data) {
        StringBuilder padded = new StringBuilder(data).append("80");
        while (padded.length() % 16 != 0) {
            padded.append("00");
        }
        String chain = ReaderStandIn.hex(ReaderStandIn.des(Cipher.ENCRYPT_MODE, key, new byte[8],
                ReaderStandIn.bytes(padded.toString())));
        return chain.substring(chain.length() - 16);
    }

    private String atc() {
        return String.format("%04X", counter & 0xFFFF);
    }

    private static String padded(String digits) {
        return digits.length() % 2 == 0 ? digits : digits + "F";
    }

    static String tlv(String tag, String value) {
        int n = value.length() / 2;
        return tag + (n < 0x80 ? String.format("%02X", n) : String.format("81%02X", n)) + value;
    }
}
