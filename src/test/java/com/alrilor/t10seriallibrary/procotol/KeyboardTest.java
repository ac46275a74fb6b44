package com.alrilor.t10seriallibrary.procotol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alrilor.stubs.PanelCommands;
import com.alrilor.stubs.ReaderStandIn;
import com.alrilor.t10seriallibrary.ReaderTestBase;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class KeyboardTest extends ReaderTestBase {
    /**
     * pad and results belong to one test instance, and tests that use the listener set
     * results::add on pad.
     */
    private final KeyboardPro pad = new KeyboardPro();
    private final List<String> results = new ArrayList<>();

    /**
     * Idles the main looper up to 500 times, 10 ms apart, then removes the oldest result. If none
     * arrived, remove throws and the test fails.
     */
    private String await() throws InterruptedException {
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return results.remove(0);
    }

    @Test
    public void keysComeBackAsPressed() throws Exception {
        openSerial();
        pad.setOnKeyboardListener(results::add);
        VoiceLightsPro v = new VoiceLightsPro();
        reader.panel.press("7123" + PanelCommands.ENTER + "12345678");
        // singleKey takes the one key "7" as its ASCII hex "37". continuousKey takes keys up to
        // and including ENTER: "123" and ENTER give "3132330D", so ENTER is 0D.
        assertEquals("{\"com\":\"0000\",\"para\":\"37\"}", v.singleKey());
        assertEquals("{\"com\":\"0000\",\"para\":\"3132330D\"}", v.continuousKey());

        // Counted reads return the digits as typed, not as hex, and each takes exactly the count
        // it asks for.
        pad.getKeyVales(4);
        pad.getKeyVales(4); // ignored: the first request is still pending
        assertEquals("{\"com\":\"0000\",\"keyValue\":\"1234\"}", await());
        pad.getKeyVales(4);
        assertEquals("{\"com\":\"0000\",\"keyValue\":\"5678\"}", await());
        reader.panel.press("2718281828459");
        pad.getKeyVales(10); // the count goes out as one hex byte, 0A
        assertEquals("{\"com\":\"0000\",\"keyValue\":\"2718281828\"}", await());
        pad.getKeyVales(3);
        // The last three keys of the earlier press are served to a later request, so pressed keys
        // stay queued across requests.
        assertEquals("{\"com\":\"0000\",\"keyValue\":\"459\"}", await());
        // An empty list shows that the ignored request posted no result of its own.
        assertTrue(results.isEmpty());

        reader.panel.press("9876" + PanelCommands.ENTER);
        pad.getPasswordKeyVales();
        // A password read gives the digits, a space and the hex of ENTER. With no keys left, the
        // second read answers "0602" with an empty keyValue.
        assertEquals("{\"com\":\"0000\",\"keyValue\":\"9876 0D\"}", await());
        pad.getPasswordKeyVales();
        assertEquals("{\"com\":\"0602\",\"keyValue\":\"\"}", await());
    }

    @Test
    public void pinBlockIsThePressedPinAndCardUnderTheLoadedKey() throws Exception {
        openSerial();
        pad.setOnKeyboardListener(results::add);
        String master = "0123456789ABCDEFFEDCBA9876543210";
        String workKey = "1A2B3C4D5E6F7081";
        String card = "6228480402564890018";
        // Before a key group and master key are set, this call answers an empty string and a PIN
        // request fails with "0001".
        assertEquals("", pad.workSecretKeyOperation("01", "01", workKey + "00"));
        pad.getPinBlockKey(card, 6);
        assertEquals("0001", com(await()));

        // After clearSecretKey, loading the work key fails until the master key is set again.
        assertEquals("0000", com(pad.setSecretKeyGroup(1)));
        assertEquals("0000", com(pad.setSecretKey("01", "00", master)));
        assertEquals("0000", com(pad.clearSecretKey("01", "00")));
        assertEquals("0001", com(pad.workSecretKeyOperation("01", "01", workKey)));
        assertEquals("0000", com(pad.setSecretKey("01", "00", master)));
        assertEquals("0000", com(pad.workSecretKeyOperation("01", "01", workKey)));

        reader.panel.press("123456" + PanelCommands.ENTER);
        pad.getPinBlockKey(card, 6);
        // The expected result is rebuilt here: the work key is decrypted under the master key as
        // two-key 3DES, with K1 repeated as K3 to make 24 bytes, to give the PIN key.
        Cipher tdes = Cipher.getInstance("DESede/ECB/NoPadding");
        tdes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(ReaderStandIn.bytes(master + master.substring(0, 16)), "DESede"));
        byte[] pinKey = tdes.doFinal(ReaderStandIn.bytes(workKey));
        // This is ISO 9564 format 0: length 06, the PIN, then F padding, XORed with four zero
        // nibbles and the card number's 12 digits before its check digit ("040256489001" from
        // "6228480402564890018").
        byte[] block = ReaderStandIn.bytes("06123456FFFFFFFF");
        byte[] pan = ReaderStandIn.bytes("0000" + "040256489001");
        for (int i = 0; i < 8; i++) {
            block[i] ^= pan[i];
        }
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(pinKey, "DES"));
        // para is the hex of that block encrypted with single DES under the PIN key.
        assertEquals("{\"com\":\"0000\",\"para\":\"" + ReaderStandIn.hex(des.doFinal(block)) + "\"}", await());
    }

    @Test
    public void keyboardModeAndTheKeyTypeBranches() throws Exception {
        openSerial();
        // Entering keyboard mode shows the prompt on the panel.
        assertEquals("0000", com(pad.enterIntoKeyboard("01", "Amount?", 10)));
        assertEquals("Amount?", reader.panel.prompt);
        reader.panel.press("42" + PanelCommands.ENTER + "42" + PanelCommands.CANCEL + "5");
        // Type "00" returns hex up to ENTER ("42" and ENTER give "34320D"). "01" returns the
        // digits, a space and the hex of CANCEL. "02" returns only com. A further "01" read then
        // answers "0602".
        assertEquals("{\"com\":\"0000\",\"keyValue\":\"34320D\"}", pad.obtainKeyValue("00"));
        assertEquals("{\"com\":\"0000\",\"keyValue\":\"42 1B\"}", pad.obtainKeyValue("01"));
        assertEquals("{\"com\":\"0000\"}", pad.obtainKeyValue("02"));
        assertEquals("{\"com\":\"0602\",\"keyValue\":\"\"}", pad.obtainKeyValue("01"));
        assertEquals("0000", com(pad.exitKeyboardModel()));
        // After leaving keyboard mode, reads fail with "0001".
        assertEquals("{\"com\":\"0001\",\"keyValue\":\"\"}", pad.obtainKeyValue("00"));
    }
}
