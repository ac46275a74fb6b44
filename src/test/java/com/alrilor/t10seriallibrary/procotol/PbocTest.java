/*
 * Runs bank-card jobs against a BankCard placed in contact slot "00", in slot "02" or as
 * reader.cards.rfCard, in two ways: through PbocPro, whose JSON reply arrives through its
 * listener, and through JNIAlrilorPboc's direct calls. The GenARQC test feeds the card's own ARPC
 * back in the issuer data, so the second job can finish the transaction and run the scripts. The
 * failure test covers an empty reader, a card that refuses SELECT and transaction data that can't
 * be parsed. JUnit makes a new instance for each test, so card always starts with counter 0 and an
 * empty log.
 */
package com.alrilor.t10seriallibrary.procotol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alrilor.pboc.JNIAlrilorPboc;
import com.alrilor.stubs.BankCard;
import com.alrilor.stubs.Card;
import com.alrilor.t10seriallibrary.ReaderTestBase;

import org.json.JSONObject;
import org.junit.Test;

/** Bank card (PBOC) jobs through PbocPro, the dc_pboc stand-in and a bank card in the reader stand-in. */
public class PbocTest extends ReaderTestBase {
    /**
     * Nineteen digits is an odd count, so BankCard pads tag 5A with F, which is the F expected in
     * AppData, while CardNum and CardNumLen "19" give the bare number.
     */
    static final String NUMBER = "6217000012345678901";
    /**
     * The number, the D separator, then 18 more characters make 37 in all, so tag 57 carries an F
     * pad that the test does not expect back in TwoTrack.
     */
    static final String TRACK2 = NUMBER + "D25122010000012345";
    /**
     * Sixteen bytes in hex; BankCard appends the first eight again to make its 24-byte 3DES key,
     * and the test builds the ARPC with card.arpc rather than from this value.
     */
    static final String KEY = "0123456789ABCDEFFEDCBA9876543210";

    /** A card with no bank application: it refuses every APDU. */
    static final Card REFUSING = new Card() {
        @Override
        public String atr() {
            return "3B00";
        }

        // Every command, including SELECT of the bank application, gets 6A82, so the jobs stop at
        // their first command, 00A4, and report it.
        @Override
        public String apdu(String command) {
            return "6A82";
        }
    };

    private final BankCard card = new BankCard(NUMBER, TRACK2, KEY);
    private String result;

    /**
     * Starts one job on a fresh PbocPro and waits for its listener: up to 1000 rounds of idling
     * Robolectric's main looper, so posted work runs, and sleeping 10 ms, about ten seconds in
     * all, before parsing the reply.
     */
    private JSONObject run(String... params) throws Exception {
        PbocPro pboc = new PbocPro();
        // Cleared so that the wait can't end on the previous job's reply.
        result = null;
        pboc.setOnPBOCListener(json -> result = json);
        pboc.execute(params);
        for (int i = 0; i < 1000 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return new JSONObject(result);
    }

    /** The value of a tag in flat field 55 TLV. */
    static String tag(String tlv, String tag) {
        // Walks the items without descending into templates: the tag takes four hex digits when
        // the first byte's low five bits are all set (0x9F & 0x1F = 0x1F), otherwise two, and one
        // length byte follows; for "9F36020007" at 0, t = 4, end = 0 + 4 + 2 + 4 = 10 and the
        // value is "0007"; it returns null when no item has the tag.
        for (int at = 0; at < tlv.length(); ) {
            int t = (Integer.parseInt(tlv.substring(at, at + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
            int end = at + t + 2 + 2 * Integer.parseInt(tlv.substring(at + t, at + t + 2), 16);
            // Comparing lengths as well keeps a search for "9F" from matching the first half of
            // "9F36".
            if (tlv.startsWith(tag, at) && t == tag.length()) {
                return tlv.substring(at + t + 2, end);
            }
            at = end;
        }
        return null;
    }

    @Test
    public void icCardInfoReadsTheCardsNumberAndData() throws Exception {
        openSerial();
        reader.cards.slots.put("00", card);
        // The third argument names the wanted tags, 5A and 5F34, and AppData gives them back as
        // TLV: 5A with ten bytes (19 digits plus the F pad) and 5F34 with PAN sequence number 01.
        JSONObject info = run("ICCardInfo", "", "5A5F34");
        assertEquals(NUMBER, info.getString("CardInfo"));
        assertEquals("contact", info.getString("iCType"));
        assertEquals("5A0A" + NUMBER + "F" + "5F340101", info.getString("AppData"));
        assertEquals("", info.getString("ErrMsg"));
    }

    @Test
    public void txDetailReadsTheCardsLog() throws Exception {
        openSerial();
        // Held as rfCard, the card answers in the contactless field, which iCType reports.
        reader.cards.rfCard = card;
        card.log.add("2501150930000000001000");
        card.log.add("2502011200000000025000");
        JSONObject detail = run("GetTxDetail", "");
        // BankCard serves log records from SFI 11, which it announces in 9F4D, oldest first; the
        // reply joins them with "|".
        assertEquals("2501150930000000001000|2502011200000000025000", detail.getString("TxDetail"));
        assertEquals("contactless", detail.getString("iCType"));
    }

    @Test
    public void genArqcThenArpcAndScriptsOnTheCard() throws Exception {
        openSerial();
        reader.cards.slots.put("00", card);
        // The first GENERATE AC moves the counter from 6 to 7 before computing, so the cryptogram
        // carries 0007, and the final one leaves it unchanged, as the tC check expects.
        card.counter = 6;
        // The transaction data is a letter, a three-digit length and a value: P012 then the twelve
        // digits 000000000150 that come back as 9F02, followed by R, S and T fields.
        JSONObject arqc = run("GenARQC", "P012000000000150R003156S006250301T00200", "");
        String field55 = arqc.getString("aRQC");
        assertEquals("0007", tag(field55, "9F36"));
        assertEquals("80", tag(field55, "9F27"));
        assertEquals("000000000150", tag(field55, "9F02"));
        // aRQCLen counts bytes, so it is the hex length halved.
        assertEquals(String.valueOf(field55.length() / 2), arqc.getString("aRQCLen"));
        assertEquals(NUMBER, arqc.getString("CardNum"));
        assertEquals("19", arqc.getString("CardNumLen"));
        assertEquals(TRACK2, arqc.getString("TwoTrack"));
        assertEquals("01", arqc.getString("AppNum"));

        // Tag 91 holds 0A bytes: the 8-byte ARPC plus response code 3030. Two 72 scripts of 0x14
        // and 0x0D bytes follow, each a 9F18 ID (7, 8) and one 86 command. The first command is
        // PUT DATA of 9F79 with 000000005000; the second, 8416, is an instruction BankCard answers
        // with 6D00.
        String issuer = "910A" + card.arpc(tag(field55, "9F26"), "3030") + "3030"
                + "7214" + "9F180400000007" + "860B04DA9F7906000000005000"
                + "720D" + "9F180400000008" + "860484160000";
        JSONObject tc = run("ARPCExeICScript", issuer, "", "", "", "");
        // The card gives 40 only once EXTERNAL AUTHENTICATE has accepted this ARPC with code 3030;
        // any other code would give 00.
        assertEquals("40", tag(tc.getString("tC"), "9F27"));
        assertEquals("0007", tag(tc.getString("tC"), "9F36"));
        assertEquals("000000005000", card.ecBalance);
        // Each result is a status byte and the script ID: 20 for the PUT DATA script, 11 for
        // script 8, whose first command failed (high nibble 2 processed, 1 failed, low nibble the
        // failing command's number).
        assertEquals("2000000007" + "1100000008", tc.getString("ScriptResult"));
    }

    @Test
    public void nativeCallFailsWithNoCardOrARefusingOne() throws Exception {
        openSerial();
        // P0011 is well formed (P, length 001, value 1), so the failure comes from the empty
        // reader, not from the data.
        JSONObject none = run("GenARQC", "P0011", "");
        assertEquals("", none.getString("CardNum"));
        assertEquals("no card", none.getString("ErrMsg"));

        reader.cards.slots.put("00", REFUSING);
        JSONObject refused = run("ICCardInfo", "", "5A");
        assertEquals("", refused.getString("CardInfo"));
        assertEquals("contact", refused.getString("iCType"));
        assertEquals("the card refused command 00A4 with 6A82", refused.getString("ErrMsg"));
        assertTrue(run("GetTxDetail", "").getString("ErrMsg").contains("6A82"));

        reader.cards.slots.put("00", card);
        // P01 lacks a full three-digit length, so the request is refused as unreadable; a counter
        // still at 0 shows no cryptogram was asked of the card.
        JSONObject badInput = run("GenARQC", "P01", "");
        assertEquals("", badInput.getString("aRQC"));
        assertTrue(badInput.getString("ErrMsg").startsWith("unreadable transaction data"));
        assertEquals(0, card.counter);
    }

    @Test
    public void setCpuResetsTheSlotItIsGiven() throws Exception {
        // The card sits only in slot 02; SetCpu("") addresses slot 00, as the last test shows,
        // which is empty here, while 020000 names slot 02 by its first byte.
        reader.cards.slots.put("02", card);
        openSerial();
        JNIAlrilorPboc jni = new JNIAlrilorPboc();
        assertEquals(-1, jni.SetCpu(""));
        assertEquals(0, jni.SetCpu("020000"));
    }

    @Test
    public void jniOwnCallsReachTheBankCard() throws Exception {
        openSerial();
        JNIAlrilorPboc jni = new JNIAlrilorPboc();
        // CheckIc gives 1 while slot 00 is empty and 0 once it holds a card; FindCard gives -1
        // with no contactless card.
        assertEquals(1, jni.CheckIc());
        assertEquals(-1, jni.FindCard());
        reader.cards.slots.put("00", card);
        assertEquals(0, jni.CheckIc());
        assertEquals(0, jni.SetCpu(""));
        // Replies are status 0000, two spaces, then the card's answer; READ RECORD before SELECT
        // gets 6985.
        assertEquals("0000  6985", jni.Cpuapdu("00B2010C00"));
        // Lc 08 carries the 8-byte AID and the trailing Le 00 is ignored; the card answers with
        // its 6F template and 9000.
        assertTrue(jni.Cpuapdu("00A4040008" + BankCard.AID + "00").matches("0000  6F.*9000"));
        reader.cards.rfCard = card;
        assertEquals(0, jni.FindCard());
        assertEquals("0000  " + card.atr(), jni.CardReset());
        // SELECT of an unknown name gets 6A82 and drops the card's selection.
        assertEquals("0000  6A82", jni.CardApdu("00A4040002FFFF"));
    }
}
