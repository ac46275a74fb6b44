package com.alrilor.t10seriallibrary.procotol;

import static com.alrilor.stubs.ReaderStandIn.ascii;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alrilor.stubs.ReaderStandIn;
import com.alrilor.t10seriallibrary.DeviceManager;
import com.alrilor.t10seriallibrary.ReaderTestBase;

import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;

public class MagneticCardTest extends ReaderTestBase {
    private static final String T1 = "%B6222020000000000001^ZHANG/SAN^2512101?";
    private static final String T2 = "6222020000000000001=25121010000000000";
    private static final String T3 = "996222020000000000001=1561560000000000000003000000114000025120";
    /**
     * 48 hex digits, so each key is 24 bytes of 3DES.
     */
    private static final String MASTER = "00112233445566778899AABBCCDDEEFF0123456789ABCDEF";
    private static final String WORK = "FEDCBA98765432100123456789ABCDEF1122334455667788";

    @Test
    public void swipedTracksReachTheListener() throws Exception {
        openSerial();
        reader.swipeAndId.swipe(T1, T2, T3);
        JSONObject read = new JSONObject(read());
        assertEquals("0000", read.getString("com"));
        assertEquals(ascii(T1), read.getString("first"));
        assertEquals(ascii(T2), read.getString("two"));
        assertEquals(ascii(T3), read.getString("three"));
    }

    @Test
    public void keysGivenEncryptTrackTwo() throws Exception {
        openSerial();
        MagneticCardPro pro = new MagneticCardPro();
        assertEquals("0000", new JSONObject(pro.uploadSecretKey(MASTER)).getString("com"));
        JSONObject plain = new JSONObject(pro.plaintextSecretKey(WORK));
        assertEquals("24", plain.getString("len"));
        // plaintextSecretKey returns WORK encrypted under MASTER, with len counting 24 bytes.
        assertEquals(WORK, des(Cipher.DECRYPT_MODE, MASTER, plain.getString("ciphertext")));

        reader.swipeAndId.swipe(T1, T2, T3);
        JSONObject two = new JSONObject(pro.twoEncrypt());
        // len is the character count of track 2, here 37. Its ASCII hex is the first 74 digits of
        // the block-aligned plaintext, so only that prefix is compared.
        assertEquals(String.valueOf(T2.length()), two.getString("len"));
        assertEquals(ascii(T2), des(Cipher.DECRYPT_MODE, WORK, two.getString("two")).substring(0, 2 * T2.length()));

        String next = MASTER.substring(16) + MASTER.substring(0, 16);
        assertEquals("0000", new JSONObject(pro.workSecretKey(des(Cipher.ENCRYPT_MODE, MASTER, next))).getString("com"));
        assertEquals(next, reader.swipeAndId.workKey);
    }

    @Test
    public void emptyOrMissingTracksAndBadParams() throws Exception {
        openSerial();
        reader.swipeAndId.swipe("", T2, null);
        JSONObject read = new JSONObject(read());
        // Empty and null tracks both come back as a single space.
        assertEquals(" ", read.getString("first"));
        assertEquals(ascii(T2), read.getString("two"));
        assertEquals(" ", read.getString("three"));

        reader.swipeAndId.swipe(T1, "", "");
        read = new JSONObject(read("20"));
        assertEquals(ascii(T1), read.getString("first"));
        assertEquals(" ", read.getString("two"));

        // With no swipe pending the read answers "0705", and with all three tracks null it answers
        // "0704". A parameter that is not a number makes the call answer "-2" instead of JSON.
        assertEquals("0705", new JSONObject(read()).getString("com"));
        reader.swipeAndId.swipe(null, null, null);
        assertEquals("0704", new JSONObject(read()).getString("com"));
        assertEquals("-2", read("fifteen"));
    }

    @Test
    public void aSuccessWithoutTrackDataIsReportedAsAFailedRead() throws Exception {
        openSerial();
        // The reader answers OK but sends no track data, and the listener gets an empty string.
        reader.on("0700", data -> ReaderStandIn.OK); // a reader that answers a read with no tracks
        assertEquals("", read());
    }

    @Test
    public void keyPaddingAndRefusals() throws Exception {
        openSerial();
        MagneticCardPro pro = new MagneticCardPro();
        reader.swipeAndId.swipe(T1, T2, T3);
        // Before any keys are loaded, encrypting track 2 answers ERROR.
        assertEquals(ReaderStandIn.ERROR, new JSONObject(pro.twoEncrypt()).getString("com"));

        // The 47-digit master key is padded with one F to 48. The 14-digit work key is padded with
        // FF to 16 digits, or 8 bytes, hence len "8".
        assertEquals("0000", new JSONObject(pro.uploadSecretKey(MASTER.substring(1))).getString("com"));
        assertEquals(MASTER.substring(1) + "F", reader.swipeAndId.masterKey);
        JSONObject plain = new JSONObject(pro.plaintextSecretKey("0123456789ABCD"));
        assertEquals("8", plain.getString("len"));
        assertEquals("0123456789ABCDFF", des(Cipher.DECRYPT_MODE, MASTER.substring(1) + "F", plain.getString("ciphertext")));

        reader.swipeAndId.swipe(T1, "", T3);
        JSONObject two = new JSONObject(pro.twoEncrypt(5));
        // An empty track 2 gives len "0" and an empty two. A four-digit work key answers ERROR.
        assertEquals("0", two.getString("len"));
        assertEquals("", two.getString("two"));
        assertEquals(ReaderStandIn.ERROR, new JSONObject(pro.workSecretKey("0123")).getString("com"));
    }

    @Test
    public void notConnected() throws Exception {
        // Clearing the store leaves no connection for any call to use.
        DeviceManager.clearStore();
        MagneticCardPro pro = new MagneticCardPro();
        assertEquals(NOT_CONNECTED, read());
        assertEquals(NOT_CONNECTED, pro.twoEncrypt());
        assertEquals(NOT_CONNECTED, pro.uploadSecretKey(MASTER));
        assertEquals(NOT_CONNECTED, pro.plaintextSecretKey(WORK));
        assertEquals(NOT_CONNECTED, pro.workSecretKey(WORK));
    }

    /** Reads a swipe as an app does, through the listener on the main looper. */
    private static String read(String... params) throws InterruptedException {
        // Each read uses a new MagneticCardPro and waits up to 1000 rounds of 10 ms, idling the
        // main looper so the listener runs.
        AtomicReference<String> result = new AtomicReference<>();
        MagneticCardPro pro = new MagneticCardPro();
        pro.setOnMagneticCardListener(result::set);
        pro.execute(params);
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(result.get());
        return result.get();
    }

    /** 3DES (ECB) with a 24-byte key. */
    private static String des(int mode, String key, String hex) throws Exception {
        // ECB with no padding, so hex must be a whole number of 16-digit blocks.
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(ReaderStandIn.bytes(key), "DESede"));
        return ReaderStandIn.hex(cipher.doFinal(ReaderStandIn.bytes(hex)));
    }
}
