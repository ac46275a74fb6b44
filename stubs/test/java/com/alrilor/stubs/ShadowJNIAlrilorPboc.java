package com.alrilor.stubs;

import com.alrilor.pboc.JNIAlrilorPboc;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the vendor's dc_pboc native library behind JNIAlrilorPboc's native methods. No EMV
 * kernel: each method reaches the card only through JNIAlrilorPboc's own calls (CheckIc, SetCpu
 * and Cpuapdu for a contact card in slot 00, else FindCard, CardReset and CardApdu for a
 * contactless one), sends the few APDUs its outputs need, fills the caller's buffers from the
 * replies and returns 0; with no card it returns -1, with a card or reader that refuses -2, with
 * input it can't read -3, and ErrMsg says why.
 * <p>
 * Inputs: GetICCardInfo takes an AID and the tags (hex) whose TLVs AppData gets; GetTxDetail an
 * AID; GenARQC TxData, fields of a letter, a three-digit length and the value (P amount, Q other
 * amount, R currency, S date yyMMdd, T transaction type, others ignored), then an AID; an AID left
 * empty means the PBOC debit application. ARPCExeICScript takes the issuer's field 55 (91 issuer
 * authentication data, 71 and 72 scripts of 9F18 and 86 commands) and reads none of its next four;
 * it talks, without a reset, to the card in slot 00, else to the one in the field. QpbocDebit
 * reads the amount, not the cashback flag. Outputs: ICType "contact" or "contactless", numbers
 * without their F padding, ARQC and TC as field 55 TLV, log records joined by "|", per script 20
 * (or 1n, n the failing command) and its 9F18 id.
 */
@Implements(JNIAlrilorPboc.class)
public class ShadowJNIAlrilorPboc {
    private static final Random RANDOM = new Random();

    @RealObject
    private JNIAlrilorPboc pboc;
    private boolean contactless;

    /** Why a call fails: the return code and the text for ErrMsg. */
    private static final class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    @Implementation
    protected int jniDcGetICCardInfo(char[] aid, char[] tags, char[] cardInfo, char[] icType,
            char[] appData, char[] errMsg) {
        try {
            Map<String, String> card = readCard(icType, text(aid));
            StringBuilder data = new StringBuilder();
            String list = text(tags);
            for (int at = 0; at < list.length(); ) {
                int end = tagEnd(list, at);
                String tag = list.substring(at, end);
                if (card.containsKey(tag)) {
                    data.append(BankCard.tlv(tag, card.get(tag)));
                }
                at = end;
            }
            put(cardInfo, unpadded(card, "5A"));
            put(appData, data.toString());
            return 0;
        } catch (Refused e) {
            return fail(e, errMsg);
        }
    }

    @Implementation
    protected int jniDcGetTxDetail(char[] aid, char[] txDetail, char[] icType, char[] errMsg) {
        try {
            open(icType);
            String logEntry = tlvs(send(select(text(aid)))).get("9F4D");
            if (logEntry == null || logEntry.length() != 4) {
                throw new Refused(-2, "the card keeps no transaction log");
            }
            int sfi = Integer.parseInt(logEntry.substring(0, 2), 16);
            int count = Integer.parseInt(logEntry.substring(2), 16);
            List<String> records = new ArrayList<>();
            for (int n = 1; n <= count; n++) {
                String reply = exchange(String.format("00B2%02X%02X00", n, sfi << 3 | 4));
                if (reply.endsWith("6A83")) {
                    break;
                }
                records.add(data(reply, "the log"));
            }
            put(txDetail, String.join("|", records));
            return 0;
        } catch (Refused e) {
            return fail(e, errMsg);
        }
    }

    @Implementation
    protected int jniDcGenARQC(char[] txData, char[] aid, char[] arqc, char[] arqcLen, char[] cardNum,
            char[] cardNumLen, char[] twoTrack, char[] twoTrackLen, char[] appNum, char[] appNumLen,
            char[] icType, char[] errMsg) {
        try {
            Map<String, String> terminal = terminalData(text(txData));
            Map<String, String> card = readCard(icType, text(aid));
            String cdol = String.join("", terminal.values());
            String field55 = cryptogram(tlvs(send("80AE8000" + lc(cdol) + cdol + "00"))) + tlvString(terminal);
            put(arqc, field55);
            put(arqcLen, String.valueOf(field55.length() / 2));
            putCard(card, cardNum, cardNumLen, twoTrack, twoTrackLen, appNum, appNumLen);
            return 0;
        } catch (Refused e) {
            return fail(e, errMsg);
        }
    }

    @Implementation
    protected int jniDcARPCExeICScript(char[] issuerData, char[] notRead1, char[] notRead2,
            char[] notRead3, char[] notRead4, char[] tc, char[] scriptResult, char[] errMsg) {
        StringBuilder results = new StringBuilder();
        try {
            int contact = pboc.CheckIc();
            if (contact != 0 && contact != 1) {
                throw new Refused(-2, "the reader did not answer the card check (" + contact + ")");
            }
            contactless = contact == 1;
            String arc = "5A33";
            String tvr = "0000000000";
            List<String> before = new ArrayList<>();
            List<String> after = new ArrayList<>();
            for (String[] item : items(text(issuerData))) {
                if (item[0].equals("91")) {
                    if (item[1].length() != 20) {
                        throw new Refused(-3, "issuer authentication data must be 10 bytes");
                    }
                    arc = item[1].substring(16);
                    if (!exchange("00820000" + lc(item[1]) + item[1]).endsWith("9000")) {
                        tvr = "0000000040";
                    }
                } else if (item[0].equals("71")) {
                    before.add(item[1]);
                } else if (item[0].equals("72")) {
                    after.add(item[1]);
                }
            }
            for (String script : before) {
                results.append(runScript(script));
            }
            String cdol2 = arc + tvr + String.format("%08X", RANDOM.nextInt());
            put(tc, cryptogram(tlvs(send("80AE4000" + lc(cdol2) + cdol2 + "00"))));
            for (String script : after) {
                results.append(runScript(script));
            }
            put(scriptResult, results.toString());
            return 0;
        } catch (Refused e) {
            put(scriptResult, results.toString());
            return fail(e, errMsg);
        }
    }

    @Implementation
    protected int jniDcQpbocDebit(char[] cashbackFlag, char[] amount, char[] arqc, char[] cardNum,
            char[] cardNumLen, char[] twoTrack, char[] twoTrackLen, char[] appNum, char[] appNumLen,
            char[] icType, char[] errMsg) {
        try {
            String amountText = text(amount);
            Map<String, String> terminal = terminalData("P" + String.format("%03d", amountText.length()) + amountText);
            String pdol = String.join("", terminal.values());
            open(icType);
            send(select(""));
            String gpo = "83" + lc(pdol) + pdol;
            Map<String, String> ac = tlvs(send("80A80000" + lc(gpo) + gpo + "00"));
            Map<String, String> card = tlvs(send("00B2010C00"));
            put(arqc, cryptogram(ac) + tlvString(terminal));
            putCard(card, cardNum, cardNumLen, twoTrack, twoTrackLen, appNum, appNumLen);
            return 0;
        } catch (Refused e) {
            return fail(e, errMsg);
        }
    }

    /** Powers up the card: contact slot 00 if it holds one, else the contactless field. */
    private void open(char[] icType) throws Refused {
        int contact = pboc.CheckIc();
        if (contact == 0) {
            if (pboc.SetCpu("") != 0) {
                throw new Refused(-2, "the contact card did not answer reset");
            }
        } else if (contact != 1) {
            throw new Refused(-2, "the reader did not answer the card check (" + contact + ")");
        } else if (pboc.FindCard() != 0) {
            throw new Refused(-1, "no card");
        } else if (!pboc.CardReset().startsWith("0000")) {
            throw new Refused(-2, "the contactless card did not answer reset");
        }
        contactless = contact != 0;
        put(icType, contactless ? "contactless" : "contact");
    }

    /** Selects the application and reads record 1 of SFI 1: the card's data by tag. */
    private Map<String, String> readCard(char[] icType, String aid) throws Refused {
        open(icType);
        Map<String, String> card = tlvs(send(select(aid)));
        card.putAll(tlvs(send("00B2010C00")));
        return card;
    }

    /** One APDU to the card: its response data and status word, or a reader refusal. */
    private String exchange(String apdu) throws Refused {
        String reply = contactless ? pboc.CardApdu(apdu) : pboc.Cpuapdu(apdu);
        int gap = reply.indexOf("  ");
        String status = gap < 0 ? "no reply" : reply.substring(0, gap);
        if (!status.equals("0000")) {
            throw new Refused(status.equals("0302") || status.equals("0402") ? -1 : -2,
                    "the reader answered " + status);
        }
        String data = reply.substring(gap + 2).trim();
        if (data.length() < 4) {
            throw new Refused(-2, "the card gave no status word");
        }
        return data;
    }

    /** One APDU that must succeed: its response data. */
    private String send(String apdu) throws Refused {
        return data(exchange(apdu), "command " + apdu.substring(0, 4));
    }

    private static String data(String reply, String what) throws Refused {
        String sw = reply.substring(reply.length() - 4);
        if (!sw.equals("9000")) {
            throw new Refused(-2, "the card refused " + what + " with " + sw);
        }
        return reply.substring(0, reply.length() - 4);
    }

    /** Runs one issuer script: its result byte and 9F18 id. */
    private String runScript(String script) throws Refused {
        String id = "00000000";
        String status = "20";
        int n = 0;
        for (String[] item : items(script)) {
            if (item[0].equals("9F18")) {
                id = item[1];
            } else if (item[0].equals("86") && status.equals("20")) {
                n++;
                String sw = exchange(item[1]);
                sw = sw.substring(sw.length() - 4);
                if (!sw.equals("9000") && !sw.startsWith("62") && !sw.startsWith("63")) {
                    status = String.format("1%X", Math.min(n, 15));
                }
            }
        }
        return status + id;
    }

    /** The terminal's data by tag, in the order the card's CDOL1 and PDOL take it. */
    private static Map<String, String> terminalData(String txData) throws Refused {
        Map<String, String> fields = new LinkedHashMap<>();
        for (int at = 0; at < txData.length(); ) {
            int len;
            try {
                len = Integer.parseInt(txData.substring(at + 1, at + 4));
            } catch (RuntimeException e) {
                throw new Refused(-3, "unreadable transaction data at " + at);
            }
            if (at + 4 + len > txData.length()) {
                throw new Refused(-3, "transaction data cut short at " + at);
            }
            fields.put(txData.substring(at, at + 1), txData.substring(at + 4, at + 4 + len));
            at += 4 + len;
        }
        Map<String, String> data = new LinkedHashMap<>();
        data.put("9F02", number(fields.getOrDefault("P", "0"), 12));
        data.put("9F03", number(fields.getOrDefault("Q", "0"), 12));
        data.put("9F1A", "0156");
        data.put("95", "0000000000");
        data.put("5F2A", number(fields.getOrDefault("R", "156"), 4));
        data.put("9A", number(fields.getOrDefault("S", new SimpleDateFormat("yyMMdd").format(new Date())), 6));
        data.put("9C", number(fields.getOrDefault("T", "0"), 2));
        data.put("9F37", String.format("%08X", RANDOM.nextInt()));
        return data;
    }

    private static String number(String digits, int width) throws Refused {
        if (!digits.matches("[0-9]+") || digits.length() > width) {
            throw new Refused(-3, "not a number of at most " + width + " digits: " + digits);
        }
        return "0".repeat(width - digits.length()) + digits;
    }

    private static void putCard(Map<String, String> card, char[] cardNum, char[] cardNumLen,
            char[] twoTrack, char[] twoTrackLen, char[] appNum, char[] appNumLen) throws Refused {
        String number = unpadded(card, "5A");
        String track = unpadded(card, "57");
        String sequence = unpadded(card, "5F34");
        put(cardNum, number);
        put(cardNumLen, String.valueOf(number.length()));
        put(twoTrack, track);
        put(twoTrackLen, String.valueOf(track.length()));
        put(appNum, sequence);
        put(appNumLen, String.valueOf(sequence.length()));
    }

    private static String unpadded(Map<String, String> card, String tag) throws Refused {
        String value = card.get(tag);
        if (value == null) {
            throw new Refused(-2, "the card has no " + tag);
        }
        return value.replaceAll("F+$", "");
    }

    private static String cryptogram(Map<String, String> reply) throws Refused {
        if (!reply.containsKey("9F26") || !reply.containsKey("9F27") || !reply.containsKey("9F36")) {
            throw new Refused(-2, "the card gave no cryptogram");
        }
        return BankCard.tlv("9F26", reply.get("9F26")) + BankCard.tlv("9F27", reply.get("9F27"))
                + BankCard.tlv("9F36", reply.get("9F36"));
    }

    private static String tlvString(Map<String, String> data) {
        StringBuilder out = new StringBuilder();
        data.forEach((tag, value) -> out.append(BankCard.tlv(tag, value)));
        return out.toString();
    }

    /** Every tag in the TLV text with its value, those inside constructed ones too. */
    private static Map<String, String> tlvs(String hex) throws Refused {
        Map<String, String> found = new LinkedHashMap<>();
        for (String[] item : items(hex)) {
            found.put(item[0], item[1]);
            if ((Integer.parseInt(item[0].substring(0, 2), 16) & 0x20) != 0) {
                found.putAll(tlvs(item[1]));
            }
        }
        return found;
    }

    /** The top-level tag and value pairs of TLV text. */
    private static List<String[]> items(String hex) throws Refused {
        List<String[]> items = new ArrayList<>();
        try {
            for (int at = 0; at < hex.length(); ) {
                int end = tagEnd(hex, at);
                String tag = hex.substring(at, end);
                int len = Integer.parseInt(hex.substring(end, end + 2), 16);
                end += 2;
                if (len > 0x80) {
                    int bytes = len - 0x80;
                    len = Integer.parseInt(hex.substring(end, end + 2 * bytes), 16);
                    end += 2 * bytes;
                }
                items.add(new String[] {tag, hex.substring(end, end + 2 * len)});
                at = end + 2 * len;
            }
        } catch (RuntimeException e) {
            throw new Refused(-3, "unreadable TLV data: " + hex);
        }
        return items;
    }

    /** Where the tag starting at at ends: after a second (or later) byte when the first says so. */
    private static int tagEnd(String hex, int at) {
        int end = at + 2;
        if ((Integer.parseInt(hex.substring(at, end), 16) & 0x1F) == 0x1F) {
            while ((Integer.parseInt(hex.substring(end, end + 2), 16) & 0x80) != 0) {
                end += 2;
            }
            end += 2;
        }
        return end;
    }

    private static String select(String aid) {
        String app = aid.isEmpty() ? BankCard.AID : aid;
        return "00A40400" + lc(app) + app + "00";
    }

    private static String lc(String hex) {
        return String.format("%02X", hex.length() / 2);
    }

    /** A caller's input buffer as text, up to its first NUL. */
    private static String text(char[] buffer) {
        String text = String.valueOf(buffer);
        int nul = text.indexOf('\0');
        return (nul < 0 ? text : text.substring(0, nul)).trim().toUpperCase();
    }

    /** Fills a caller's output buffer, as much as it holds. */
    private static void put(char[] buffer, String value) {
        Arrays.fill(buffer, '\0');
        value.getChars(0, Math.min(value.length(), buffer.length), buffer, 0);
    }

    private static int fail(Refused e, char[] errMsg) {
        put(errMsg, e.getMessage());
        return e.code;
    }
}
