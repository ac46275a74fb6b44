/*
 * Tests contactless card jobs against a CpuTestCard in the ReaderStandIn's field: reset, finding
 * the card (which returns rfUid), a card reset that returns the ATS, APDUs, stopping and closing
 * the field. It also checks that APDUs need a card that has been found and reset, and how
 * JNIAlrilorPboc and HealthCardPro format their replies. Before open, every call gives the
 * not-connected reply.
 */
package com.alrilor.t10seriallibrary.procotol;

import static org.junit.Assert.assertEquals;

import com.alrilor.pboc.JNIAlrilorPboc;
import com.alrilor.portdrivelibrary.procotol.HealthCardPro;
import com.alrilor.stubs.CpuTestCard;
import com.alrilor.t10seriallibrary.ReaderTestBase;

import org.junit.Test;

public class ContactlessCardTest extends ReaderTestBase {
    private static final String ATS = "0A788082022063CBA3A0";
    private final ComOperPro pro = new ComOperPro();

    private void cardInField() {
        CpuTestCard card = new CpuTestCard(ATS);
        // The file is named by the application id that the select APDUs use.
        card.files.put("A000000333", "11223344");
        reader.cards.rfCard = card;
    }

    @Test
    public void cardIsFoundResetAnswersApdusAndStops() throws Exception {
        cardInField();
        openSerial();
        assertEquals("0000", com(pro.rFReset()));
        assertEquals(reader.cards.rfUid, para(pro.functionCard("52")));
        assertEquals(ATS, para(pro.rFCardReset()));
        assertEquals("9000", para(pro.cardApdu("00A4040005A000000333")));
        // Two bytes from offset 2 of 11223344 give 3344, followed by status 9000.
        assertEquals("33449000", para(pro.cardApduSource("00B0000202")));
        assertEquals("0000", com(pro.rfTypeAStop(0)));
        // After rfTypeAStop, an APDU fails with com 0001. functionCard("26") then finds nothing
        // (0402), while functionCard("52") still succeeds.
        assertEquals("0001", com(pro.cardApdu("00B0000202")));
        assertEquals("0402", com(pro.functionCard("26")));
        assertEquals("0000", com(pro.functionCard("52")));
        assertEquals(reader.cards.rfUid, para(pro.contactEqualsFun("93")));
        assertEquals(ATS, para(pro.rFCardReset()));
        assertEquals("0000", com(pro.rfTypeAStopNoTimeout()));
        // After closeRF, functionCard("26") succeeds again.
        assertEquals("0000", com(pro.closeRF()));
        assertEquals("0000", com(pro.functionCard("26")));
    }

    @Test
    public void directCallersReadTheReplies() throws Exception {
        openSerial();
        JNIAlrilorPboc pboc = new JNIAlrilorPboc();
        HealthCardPro health = new HealthCardPro();
        assertEquals(-1, pboc.FindCard());
        // HealthCardPro gives the bare com 0402 when no card is in the field.
        assertEquals("0402", health.pro_reset());
        cardInField();
        assertEquals(0, pboc.FindCard());
        // JNIAlrilorPboc puts two spaces between com and para, while HealthCardPro uses one.
        assertEquals("0000  " + ATS, pboc.CardReset());
        assertEquals("0000  9000", pboc.CardApdu("00A4040005A000000333"));
        // Four bytes from offset 0 return the whole file, 11223344, before 9000.
        assertEquals("0000  11223344" + "9000", pboc.CardApdu("00B0000004"));
        assertEquals("0000 " + ATS, health.pro_reset());
        assertEquals("0000 9000", health.pro_commandlink("00A4040005A000000333"));
    }

    @Test
    public void apdusNeedAFoundAndResetCard() throws Exception {
        cardInField();
        openSerial();
        // APDUs fail with 0001 until both functionCard and rFCardReset have run.
        assertEquals("0001", com(pro.cardApdu("00A4040005A000000333")));
        assertEquals(reader.cards.rfUid, para(pro.functionCard("52")));
        assertEquals("0001", com(pro.cardApdu("00A4040005A000000333")));
        assertEquals(ATS, para(pro.rFCardReset()));
        assertEquals("9000", para(pro.cardApdu("00A4040005A000000333")));
        // With the card gone, both finding and resetting answer 0402.
        reader.cards.rfCard = null;
        assertEquals("0402", com(pro.functionCard("52")));
        assertEquals("0402", com(pro.rFCardReset()));
    }

    @Test
    public void contactlessCallsRefuseWhenNotConnected() {
        assertEquals(NOT_CONNECTED, pro.rFReset());
        assertEquals(NOT_CONNECTED, pro.functionCard("52"));
        assertEquals(NOT_CONNECTED, pro.contactEqualsFun("93"));
        assertEquals(NOT_CONNECTED, pro.rFCardReset());
        assertEquals(NOT_CONNECTED, pro.cardApdu("00A4040005A000000333"));
        assertEquals(NOT_CONNECTED, pro.rfTypeAStop(0));
        assertEquals(NOT_CONNECTED, pro.rfTypeAStopNoTimeout());
        assertEquals(NOT_CONNECTED, pro.closeRF());
    }
}
