/*
 * Checks SocialSecurityPro against a SocialSecurityCard in slot 00 and a PsamCard in slot 02. The
 * calls return the card's records, either as JSON or as a "|"-joined line, and change the PIN,
 * either by way of the PSAM or without it. With a PSAM holding another key the PSAM calls fail
 * while the NoPsam ones still work. A wrong PIN is counted, and before the reader is opened every
 * call returns NOT_CONNECTED.
 */
package com.alrilor.t10seriallibrary.procotol;

import static org.junit.Assert.assertEquals;

import com.alrilor.stubs.PsamCard;
import com.alrilor.stubs.ReaderStandIn;
import com.alrilor.stubs.SocialSecurityCard;
import com.alrilor.t10seriallibrary.ReaderTestBase;

import org.json.JSONObject;
import org.junit.Test;

public class SocialSecurityTest extends ReaderTestBase {
    private static final String KEY = "404142434445464748494A4B4C4D4E4F";
    private static final String OTHER_KEY = "505152535455565758595A5B5C5D5E5F";
    private static final String IDENTIFICATION = "3100000102030405060708090A0B0C0D";
    private static final String ISSUER = "000000000000310000000001";
    /**
     * Tags 1 to 13 in order, with codes turned into text: the ascii "3" of tag 2, the ascii "1" of
     * tag 10 and the "01" of tag 11 appear as words, while the other values show as stored.
     */
    private static final String DETAIL = IDENTIFICATION + "|成年人卡|3.00|" + ISSUER
            + "|20200101|20300101|A00000001|310101199001011234|张三|男|汉族|310000|19900101";
    private final SocialSecurityPro pro = new SocialSecurityPro();
    private SocialSecurityCard card;

    /** The card in slot 00 with PIN 123456, a PSAM holding psamKey in slot 02; opens the reader. */
    private void insert(String psamKey) throws Exception {
        card = new SocialSecurityCard("0102030405060708", KEY, "123456");
        // Record values by tag, values[n - 1] under tag n: most text as ascii hex, the name as GBK
        // bytes in hex, dates and codes as they are.
        String[] values = {IDENTIFICATION, ReaderStandIn.ascii("3"), ReaderStandIn.ascii("3.00"), ISSUER,
                "20200101", "20300101", ReaderStandIn.ascii("A00000001"),
                ReaderStandIn.ascii("310101199001011234"), ReaderStandIn.hex("张三".getBytes("GBK")),
                ReaderStandIn.ascii("1"), "01", "310000", "19900101"};
        for (int tag = 1; tag <= values.length; tag++) {
            card.records.put(tag, values[tag - 1]);
        }
        reader.cards.slots.put("00", card);
        reader.cards.slots.put("02", new PsamCard(psamKey));
        openSerial();
    }

    @Test
    public void readsTheCardThePsamFindsGenuineAndChangesItsPin() throws Exception {
        insert(KEY);
        JSONObject info = new JSONObject(pro.cardInfo());
        assertEquals("0000", info.getString("com"));
        assertEquals("A00000001", info.getString("card_num"));
        assertEquals("310101199001011234", info.getString("identity_card_num"));
        assertEquals("张三", info.getString("name"));
        assertEquals(DETAIL, pro.cardDetailInfo());
        assertEquals(DETAIL, pro.cardDetailInfoNoPsam());
        // The second change starts from the PIN the first one set, so it also shows that the first
        // change reached the card.
        assertEquals("0000", pro.cardAlterPassword("123456", "654321"));
        assertEquals("0000", pro.cardAlterPasswordNoPsam("654321", "112233"));
    }

    @Test
    public void notConnectedAnotherKeyAndAWrongPin() throws Exception {
        // openSerial has not run yet, so every call, with or without the PSAM, answers
        // NOT_CONNECTED.
        assertEquals(NOT_CONNECTED, pro.cardInfo());
        assertEquals(NOT_CONNECTED, pro.cardDetailInfo());
        assertEquals(NOT_CONNECTED, pro.cardDetailInfoNoPsam());
        assertEquals(NOT_CONNECTED, pro.cardAlterPassword("123456", "654321"));
        assertEquals(NOT_CONNECTED, pro.cardAlterPasswordNoPsam("123456", "654321"));

        insert(OTHER_KEY);
        // The PSAM's key differs from the card's, so cardInfo answers status 001A and the other
        // PSAM calls answer the authentication-failure text.
        assertEquals("001A", new JSONObject(pro.cardInfo()).getString("com"));
        assertEquals("认证失败", pro.cardDetailInfo());
        assertEquals("认证失败", pro.cardAlterPassword("123456", "654321"));
        // Without the PSAM the key plays no part; a wrong PIN leaves two tries, and the right PIN
        // still works after it.
        assertEquals("密码错误，仅剩2次机会", pro.cardAlterPasswordNoPsam("999999", "654321"));
        assertEquals("0000", pro.cardAlterPasswordNoPsam("123456", "654321"));
    }
}
