/*
 * Tests the contact card jobs of ComOperPro against CpuTestCard cards placed in slots of the
 * ReaderStandIn: detection, a cold reset that returns the ATR, APDUs and power down. It also
 * checks how JNIAlrilorPboc reports an empty slot 00.
 */
package com.alrilor.t10seriallibrary.procotol;

import static org.junit.Assert.assertEquals;

import com.alrilor.pboc.JNIAlrilorPboc;
import com.alrilor.stubs.CpuTestCard;
import com.alrilor.t10seriallibrary.ReaderTestBase;

import org.junit.Test;

public class ContactCardTest extends ReaderTestBase {
    private static final String ATR = "3B6800000073C84013009000";
    private final ComOperPro pro = new ComOperPro();

    private CpuTestCard card() {
        CpuTestCard card = new CpuTestCard(ATR);
        // The file the APDU tests select and read: the five bytes 01 to 05.
        card.files.put("EF05", "0102030405");
        return card;
    }

    @Test
    public void cardIsFoundResetAnswersApdusAndPowersDown() throws Exception {
        reader.cards.slots.put("00", card());
        openSerial();
        assertEquals("0000", com(pro.cardDetection("00")));
        assertEquals(ATR, para(pro.cardColdReset("00", "00", "00")));
        assertEquals("9000", para(pro.sendAPDUCommands("00", "00A4000002EF05")));
        // Reads three bytes from offset 1 of EF05, 0102030405, so the data is 020304, followed by
        // status 9000.
        assertEquals("0203049000", para(pro.sendAPDUCommands("00", "00B0000103")));
        assertEquals("0000", com(pro.cardEle("00")));
        // After cardEle, APDUs fail with com 0001 until the card is cold reset again.
        assertEquals("0001", com(pro.sendAPDUCommands("00", "00B0000103")));
        assertEquals(ATR, para(pro.cardColdReset("00", "00", "00")));
        assertEquals("0000", com(pro.sendAPDUCommands("00", "00B0000103")));
    }

    @Test
    public void emptySlotAndTheSlotByteAsTheCallersReadThem() throws Exception {
        reader.cards.slots.put("02", card());
        openSerial();
        JNIAlrilorPboc pboc = new JNIAlrilorPboc();
        // With only slot 02 filled, CheckIc gives 1 and SetCpu gives -1. Cpuapdu joins com and
        // para with two spaces, here com 0302 and an empty para.
        assertEquals(1, pboc.CheckIc());
        assertEquals(-1, pboc.SetCpu(""));
        assertEquals("0302  ", pboc.Cpuapdu("00A4000002EF05"));
        assertEquals("0302", com(pro.cardColdReset("00", "00", "00")));
        assertEquals("0302", com(pro.cardEle("00")));
        assertEquals(ATR, para(pro.cardColdReset("02", "00", "00")));
        assertEquals("9000", para(pro.sendAPDUCommands("02", "00A4000002EF05")));

        // Putting a card in slot 00 changes CheckIc and SetCpu to 0 on the same connection.
        reader.cards.slots.put("00", card());
        assertEquals(0, pboc.CheckIc());
        assertEquals(0, pboc.SetCpu(""));
        // 3F00 is not among the card's files, so the select answers 6A82.
        assertEquals("0000  6A82", pboc.Cpuapdu("00A40000023F00"));
    }

    @Test
    public void contactCallsRefuseWhenNotConnected() {
        assertEquals(NOT_CONNECTED, pro.cardDetection("00"));
        assertEquals(NOT_CONNECTED, pro.cardColdReset("00", "00", "00"));
        assertEquals(NOT_CONNECTED, pro.sendAPDUCommands("00", "00A4000002EF05"));
        assertEquals(NOT_CONNECTED, pro.cardEle("00"));
    }
}
