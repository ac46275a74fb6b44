/*
 * Tests ElectricityPro on an ElectricityCard in slot 00. It reads the user number, info and seed,
 * writes the card with data shaped like a utility server's reply, and reads each file back. It
 * also follows 61xx and 6Cxx answers and checks the error codes for no connection, wrong keys and
 * unknown files. The helpers build that reply with two-key triple DES, from the same keys the card
 * was made with.
 */
package com.alrilor.t10seriallibrary.procotol;

import static org.junit.Assert.assertEquals;

import com.alrilor.stubs.ElectricityCard;
import com.alrilor.stubs.ReaderStandIn;
import com.alrilor.stubs.SocialSecurityCard;
import com.alrilor.t10seriallibrary.ReaderTestBase;
import com.alrilor.t10seriallibrary.procotol.app.ElectricityApp;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class ElectricityTest extends ReaderTestBase {
    private static final String USER_NUMBER = "0000123456789012";
    private static final String KEY_03 = "00112233445566778899AABBCCDDEEFF";
    private static final String KEY_04 = "0F1E2D3C4B5A69788796A5B4C3D2E1F0";
    private static final String OTHER_KEY = "11111111111111111111111111111111";
    private final ElectricityCard card = new ElectricityCard(USER_NUMBER, KEY_03, KEY_04);
    private final ElectricityPro pro = new ElectricityPro();

    /** Bytes i + 16 * n: every file and every position different. */
    private static String content(int n, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // The byte cast wraps, so content(3, 258) reaches 0xFF and then starts again at 0x00;
            // content(1, 3) gives "101112".
            bytes[i] = (byte) (i + 16 * n);
        }
        return ReaderStandIn.hex(bytes);
    }

    private static byte[] des3(String transformation, String key, byte[] iv, byte[] data) throws Exception {
        // A 16-byte key becomes 24 bytes by repeating its first 8, the two-key form that DESede
        // accepts.
        byte[] k = ReaderStandIn.bytes(key + key.substring(0, 16));
        Cipher cipher = Cipher.getInstance(transformation);
        if (iv == null) {
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"), new IvParameterSpec(iv));
        }
        return cipher.doFinal(data);
    }

    /**
     * What the utility's server sends for a seed: the files with their MACs under macKey, then the
     * codes of key03 and of key 04.
     */
    private static String writeData(String seed, String key03, String macKey) throws Exception {
        // Files 3 and 4 are 258 bytes, and each is sent as two writes: the first 128 bytes, then
        // the remaining 130.
        String[][] writes = {{"8100", content(1, 45)}, {"8200", content(2, 8)},
                {"8300", content(3, 258).substring(0, 256)}, {"8380", content(3, 258).substring(256)},
                {"8400", content(4, 258).substring(0, 256)}, {"8480", content(4, 258).substring(256)},
                {"8500", content(5, 49)}};
        StringBuilder out = new StringBuilder();
        for (String[] write : writes) {
            // Lc counts the data plus the four MAC bytes. 8 data bytes give 0C, so the 8200
            // command starts 04D682000C.
            String command = "04D6" + write[0] + String.format("%02X", write[1].length() / 2 + 4) + write[1];
            // The command gets the 80 marker and is zero-padded to whole 8-byte blocks. The 8200
            // command is 13 bytes, 26 digits, so 26 / 16 + 1 gives 2 blocks, 16 bytes. The MAC is
            // the first four bytes of the last CBC block, chained from the seed as IV.
            int blocks = command.length() / 16 + 1;
            byte[] padded = Arrays.copyOf(ReaderStandIn.bytes(command + "80"), blocks * 8);
            byte[] chain = des3("DESede/CBC/NoPadding", macKey, ReaderStandIn.bytes(seed), padded);
            String mac = ReaderStandIn.hex(Arrays.copyOfRange(chain, chain.length - 8, chain.length - 4));
            out.append(write[1]).append(mac).append('|');
        }
        byte[] seedBytes = ReaderStandIn.bytes(seed);
        String code03 = ReaderStandIn.hex(des3("DESede/ECB/NoPadding", key03, null, seedBytes));
        String code04 = ReaderStandIn.hex(des3("DESede/ECB/NoPadding", KEY_04, null, seedBytes));
        // Each file's data and MAC end with '|', so an extra '|' separates the last file from
        // code03. code04 always uses KEY_04, whatever macKey is.
        return out.append('|').append(code03).append('|').append(code04).toString();
    }

    @Test
    public void readsTheCardAndWritesItWithTheServersCodesForItsSeed() throws Exception {
        byte[] info = ReaderStandIn.bytes(content(7, 256));
        card.files.put("3F00/001F", info);
        reader.cards.slots.put("00", card);
        openSerial();
        assertEquals(0, pro.icCardReset());
        assertEquals(USER_NUMBER, pro.icReadNo().revData);
        // icReadInfo gives digits 10 to 266 of the file: the 128 bytes after its first 5.
        assertEquals(content(7, 256).substring(10, 266), pro.icReadInfo().revData);
        assertEquals(0, pro.icWriteCard(writeData(pro.icReadSeed().revData, KEY_03, KEY_04)));
        int[] lengths = {45, 8, 258, 258, 49};
        for (int n = 1; n <= 5; n++) {
            // "000n" names file n, and each file reads back whole, including the two-part files at
            // 258 bytes.
            ElectricityApp.RevData read = pro.icReadCard("000" + n);
            assertEquals(0, read.code);
            assertEquals(content(n, lengths[n - 1]), read.revData);
        }
    }

    @Test
    public void followsA61xxWithGetResponseAndA6CxxWithTheRightLength() throws Exception {
        // Makes the card answer selects with 61xx, so the FCI comes back only after sendApdu
        // issues GET RESPONSE.
        card.fciByGetResponse = true;
        reader.cards.slots.put("00", card);
        openSerial();
        ElectricityApp.RevData read = pro.icReadCard("0002");
        assertEquals(0, read.code);
        // File 0002 was never written, so it reads back as eight zero bytes.
        assertEquals("00".repeat(8), read.revData);
        ElectricityApp app = new ElectricityApp();
        assertEquals("6F0483023F00", app.sendApdu("00A40000023F00").revData);

        SocialSecurityCard records = new SocialSecurityCard(USER_NUMBER, KEY_03, "123456");
        records.records.put(1, "3100");
        reader.cards.slots.put("00", records);
        app.sendApdu("00A404000F" + SocialSecurityCard.APPLICATION);
        app.sendApdu("00A4020002EF05");
        // The Le of 01 is shorter than the record. The reply comes back whole only after sendApdu
        // repeats the read with the length given in the card's 6Cxx answer.
        read = app.sendApdu("00B2010401");
        assertEquals(0, read.code);
        assertEquals("01023100", read.revData);
    }

    @Test
    public void aBareStatusWordToTheInfoReadGivesAnErrorCode() throws Exception {
        card.files.put("3F00/001F", new byte[64]);
        reader.cards.slots.put("00", card);
        openSerial();
        // A 64-byte info file gets a bare status word back instead of data, and icReadInfo reports
        // that as -6.
        assertEquals(-6, pro.icReadInfo().code);
    }

    @Test
    public void notConnectedWrongKeyAndUnknownFile() throws Exception {
        reader.cards.slots.put("00", card);
        // Before open, icCardReset gives -1, icReadCard gives -2 and icWriteCard gives -8, the
        // same code a wrong key03 gives later.
        assertEquals(-1, pro.icCardReset());
        assertEquals(-2, pro.icReadCard("0001").code);
        assertEquals(-8, pro.icWriteCard(writeData("0000000000000000", KEY_03, KEY_04)));

        openSerial();
        // Unknown file ids, here 0006 and the empty string, give -1.
        assertEquals(-1, pro.icReadCard("0006").code);
        assertEquals(-1, pro.icReadCard("").code);
        assertEquals(-8, pro.icWriteCard(writeData(pro.icReadSeed().revData, OTHER_KEY, KEY_04)));
        // A wrong MAC key gives -10, a code of its own apart from a wrong key03.
        assertEquals(-10, pro.icWriteCard(writeData(pro.icReadSeed().revData, KEY_03, OTHER_KEY)));
        // Neither refused write reached file 1, which still holds 45 zero bytes.
        assertEquals("00".repeat(45), pro.icReadCard("0001").revData);
    }
}
