package com.alrilor.t10seriallibrary.procotol;

import static org.junit.Assert.assertEquals;

import com.alrilor.stubs.M1Card;
import com.alrilor.t10seriallibrary.ReaderTestBase;

import org.junit.Test;

public class M1CardTest extends ReaderTestBase {
    private static final String UID = "1A2B3C4D";
    private static final String KEY = "FFFFFFFFFFFF";
    private static final String DATA = "00112233445566778899AABBCCDDEEFF";
    private final ComOperPro pro = new ComOperPro();

    /**
     * functionCard("52") must return the UID and selectCard("93") the card's SAK. Every test
     * except the not-connected one runs this first.
     */
    private void selected() throws Exception {
        reader.cards.m1Card = new M1Card(UID);
        openSerial();
        assertEquals(UID, para(pro.functionCard("52")));
        assertEquals(M1Card.SAK, para(pro.selectCard("93")));
    }

    @Test
    public void blockWrittenReadsBackAsDataAndAsText() throws Exception {
        selected();
        assertEquals("0000", com(pro.selectCardTwo(UID, "93")));
        // "60" and "61" are the MIFARE Classic key A and key B authentication codes.
        assertEquals("0000", com(pro.verificationSecretKey("60", 2, 1, KEY)));
        assertEquals("0000", com(pro.writePieceData(2, 1, DATA)));
        assertEquals(DATA, para(pro.readPieceData(2, 1)));
        // The trailing 1 makes the block hold text, and reading with the same flag gives the
        // characters back.
        assertEquals("0000", com(pro.writePieceData(2, 2, "卡 T10", 1)));
        assertEquals("卡 T10", para(pro.readPieceData(2, 2, 1)));
    }

    @Test
    public void walletAddsUpAndBacksUp() throws Exception {
        selected();
        assertEquals("0000", com(pro.verificationSecretKey("61", 3, 0, KEY)));
        // The wallet starts at 100, adds 50 and withholds hex 1E (30), giving 120. Without the
        // flag the read gives eight hex digits, "00000078". With flag 1 it gives decimal "120".
        assertEquals("0000", com(pro.initWallet(3, 0, "100", 1)));
        assertEquals("0000", com(pro.walletAppreciation(3, 0, "50", 1)));
        assertEquals("0000", com(pro.walletWithhold(3, 0, "0000001E")));
        assertEquals("00000078", para(pro.readWalletValue(3, 0)));
        assertEquals("120", para(pro.readWalletValue(3, 0, 1)));
        // After the backup, block 1 reads 120 as well. Block 2 was never made a wallet, so reading
        // it fails with "0001".
        assertEquals("0000", com(pro.walletBackups(3, 0, 3, 1)));
        assertEquals("120", para(pro.readWalletValue(3, 1, 1)));
        assertEquals("0001", com(pro.readWalletValue(3, 2)));
    }

    @Test
    public void keysOpenOnlyTheirSector() throws Exception {
        selected();
        assertEquals("0001", com(pro.readPieceData(2, 1)));
        assertEquals("0001", com(pro.verificationSecretKey("60", 2, 1, "A0A1A2A3A4A5")));
        assertEquals("0000", com(pro.verificationSecretKeyCiphertext("60", 2, 0, "A5A5A5A5A5A5")));
        assertEquals("0001", com(pro.verificationSecretKeyCiphertext("60", 2, 0, KEY)));
        assertEquals("0001", com(pro.readPieceData(2, 1)));
        // verificationSecretNoKey uses the key loaded in the reader. It opens sector 2 but not
        // sector 3, and it fails once reader.cards.loadedKey is set to a key the card refuses.
        assertEquals("0000", com(pro.verificationSecretNoKey("61", 2, 3)));
        assertEquals("0000", com(pro.writePieceData(2, 1, DATA)));
        assertEquals("0001", com(pro.writePieceData(3, 0, DATA)));
        reader.cards.loadedKey = "A0A1A2A3A4A5";
        assertEquals("0001", com(pro.verificationSecretNoKey("60", 2, 0)));
        assertEquals("0001", com(pro.writePieceData(2, 1, DATA)));
    }

    @Test
    public void sectorAndBlockBecomeOneBlockNumber() throws Exception {
        selected();
        assertEquals("0000", com(pro.verificationSecretKey("60", 1, 1, KEY)));
        assertEquals("0000", com(pro.writePieceData(1, 1, DATA)));
        // With four blocks per sector, sector 1 block 1 is block 1*4+1 = 5, so it reads back as
        // sector 0 block 5.
        assertEquals(DATA, para(pro.readPieceData(0, 5)));
        assertEquals("0000", com(pro.verificationSecretKey("60", 0, 1, KEY)));
        // Block 0 starts with the card's UID. Authenticating sector 0 leaves sector 1 closed, so
        // the next read there fails.
        assertEquals(UID, para(pro.readPieceData(0, 0)).substring(0, 8));
        assertEquals("0001", com(pro.readPieceData(1, 1)));
    }

    @Test
    public void otherEncodingsSendNothingAndRefusalsPassThrough() throws Exception {
        selected();
        // Encoding flag 2 answers an empty string for every call, while flag 1 still passes the
        // reader's refusal through as "0001".
        assertEquals("", pro.readPieceData(2, 1, 2));
        assertEquals("", pro.writePieceData(2, 1, DATA, 2));
        assertEquals("", pro.initWallet(2, 1, "100", 2));
        assertEquals("", pro.readWalletValue(2, 1, 2));
        assertEquals("", pro.walletAppreciation(2, 1, "1", 2));
        assertEquals("", pro.walletWithhold(2, 1, "1", 2));
        assertEquals("0001", com(pro.readPieceData(2, 1, 1)));
        assertEquals("0001", com(pro.readWalletValue(2, 1, 1)));
        assertEquals("0000", com(pro.selectCard("93")));
        reader.cards.m1Card = null;
        // With no card in the field, select answers "0402".
        assertEquals("0402", com(pro.selectCard("93")));
    }

    @Test
    public void m1CallsRefuseWhenNotConnected() {
        // Without openSerial, every M1 call answers NOT_CONNECTED.
        assertEquals(NOT_CONNECTED, pro.selectCard("93"));
        assertEquals(NOT_CONNECTED, pro.selectCardTwo(UID, "93"));
        assertEquals(NOT_CONNECTED, pro.verificationSecretKey("60", 1, 0, KEY));
        assertEquals(NOT_CONNECTED, pro.verificationSecretKeyCiphertext("60", 1, 0, KEY));
        assertEquals(NOT_CONNECTED, pro.verificationSecretNoKey("60", 1, 0));
        assertEquals(NOT_CONNECTED, pro.readPieceData(1, 0, 1));
        assertEquals(NOT_CONNECTED, pro.writePieceData(1, 0, DATA));
        assertEquals(NOT_CONNECTED, pro.initWallet(1, 0, "100", 1));
        assertEquals(NOT_CONNECTED, pro.readWalletValue(1, 0, 1));
        assertEquals(NOT_CONNECTED, pro.walletAppreciation(1, 0, "50", 1));
        assertEquals(NOT_CONNECTED, pro.walletWithhold(1, 0, "30", 1));
        assertEquals(NOT_CONNECTED, pro.walletBackups(1, 0, 1, 1));
    }
}
