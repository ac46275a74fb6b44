/*
 * Each check task reports once to onCheckCard, recorded as its nine arguments in checks, and may
 * report onCheckCardExist, recorded in present. check() clears both lists, starts one task and
 * waits for its first result. The bank card comes from PbocTest's number, track 2 and key. Its
 * field 55 is read with PbocTest.tag, and the refusing card is PbocTest.REFUSING.
 */
package com.alrilor.t10seriallibrary.procotol;

import static com.alrilor.t10seriallibrary.procotol.PbocTest.KEY;
import static com.alrilor.t10seriallibrary.procotol.PbocTest.NUMBER;
import static com.alrilor.t10seriallibrary.procotol.PbocTest.TRACK2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.alrilor.stubs.BankCard;
import com.alrilor.t10seriallibrary.ReaderTestBase;
import com.alrilor.t10seriallibrary.inter.OnCheckCardListener;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** PbocPro's two check tasks on a contact card, a contactless card, a swipe, nothing, and a cancel. */
public class PbocCheckCardTest extends ReaderTestBase {
    private final BankCard card = new BankCard(NUMBER, TRACK2, KEY);
    private final PbocPro pboc = new PbocPro();
    /**
     * Each entry holds the listener's arguments in order, so a test compares the whole result as
     * one list.
     */
    private final List<List<Object>> checks = new CopyOnWriteArrayList<>();
    private final List<Boolean> present = new CopyOnWriteArrayList<>();
    private final OnCheckCardListener listener = new OnCheckCardListener() {
        @Override
        public void onCheckCard(boolean code, boolean isContact, String serialNumber, String version,
                String atr, String uid, boolean isSuproted, String name, String idNumber) {
            checks.add(Arrays.asList(code, isContact, serialNumber, version, atr, uid, isSuproted, name, idNumber));
        }

        @Override
        public void onCheckCardExist(boolean code) {
            present.add(code);
        }
    };

    private void awaitChecks(int count) throws InterruptedException {
        // Idles the main looper up to 2000 times, 10 ms apart, then requires exactly count
        // results.
        for (int i = 0; i < 2000 && checks.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, checks.size());
    }

    /** Runs one check task to its result. */
    private List<Object> check(boolean qpboc, int amount) throws InterruptedException {
        checks.clear();
        present.clear();
        if (qpboc) {
            pboc.checkCardQPboc(listener, amount);
        } else {
            pboc.checkCard(listener, amount);
        }
        awaitChecks(1);
        return checks.get(0);
    }

    /** Asserts a bank card result: number, track 2, PAN sequence, and an ARQC field 55 for amount. */
    private void assertBankCard(List<Object> result, String amount, int counter) {
        // The positions named atr and uid hold track 2 and an empty string. The name position
        // holds field 55, and idNumber holds the PAN sequence "01".
        assertEquals(Arrays.asList(true, true, NUMBER, "", TRACK2, "", true), result.subList(0, 7));
        String field55 = (String) result.get(7);
        // 9F27 of 80 marks an ARQC. 9F36 is the transaction counter as four hex digits, so counter
        // 2 gives "0002". 9F02 is the amount in twelve digits, so 150 gives "000000000150".
        assertEquals("80", PbocTest.tag(field55, "9F27"));
        assertEquals(String.format("%04X", counter), PbocTest.tag(field55, "9F36"));
        assertEquals(amount, PbocTest.tag(field55, "9F02"));
        assertEquals("01", result.get(8));
    }

    @Test
    public void checkCardReadsAContactCard() throws Exception {
        openSerial();
        reader.cards.slots.put("00", card);
        assertBankCard(check(false, 150), "000000000150", 1);
        assertEquals(true, present.get(0));
    }

    @Test
    public void checkCardQPbocReadsAContactlessCard() throws Exception {
        openSerial();
        reader.cards.rfCard = card;
        assertBankCard(check(true, 2500), "000000002500", 1);
    }

    @Test
    public void eachCardPathOfBothTasks() throws Exception {
        openSerial();
        reader.cards.rfCard = card;
        // checkCard also reads a card in the field, and it then reports present as false. The same
        // card object is used again, so its counter rises from 1 to 2.
        assertBankCard(check(false, 7), "000000000007", 1);
        assertEquals(false, present.get(0));
        reader.cards.rfCard = null;
        reader.cards.slots.put("00", card);
        assertBankCard(check(true, 8), "000000000008", 2);
        reader.cards.slots.clear();

        // A swipe fills the version, atr and uid positions with tracks 1, 2 and 3. Supported is
        // false, and name and idNumber are empty.
        String track1 = "B" + NUMBER + "^ZHANG/SAN^2512201";
        String track2 = ";" + NUMBER + "=2512201?";
        for (boolean qpboc : new boolean[] {false, true}) {
            reader.swipeAndId.swipe(track1, track2, "+0123456789?");
            assertEquals(Arrays.asList(true, true, NUMBER, track1, track2, "+0123456789?", false, "", ""),
                    check(qpboc, 1));
        }
    }

    @Test
    public void aFailingNativeCallGivesTheFailedResult() throws Exception {
        openSerial();
        // A refused card gives contact false, null strings and supported true, whichever task and
        // card position is used.
        List<Object> failed = Arrays.asList(true, false, null, null, null, null, true, "", "");
        reader.cards.slots.put("00", PbocTest.REFUSING);
        assertEquals(failed, check(false, 1));
        assertEquals(failed, check(true, 1));
        reader.cards.slots.clear();
        reader.cards.rfCard = PbocTest.REFUSING;
        assertEquals(failed, check(false, 1));
        assertEquals(failed, check(true, 1));
    }

    @Test
    public void noCardGivesNoCardWhenTheTimeRunsOut() throws Exception {
        openSerial();
        // With no card, supported is false. checkCard waits at least 30000 ms and only ever
        // reports present as false. checkCardQPboc gives up after at least 6000 ms but before
        // 30000.
        List<Object> noCard = Arrays.asList(true, false, null, null, null, null, false, "", "");
        long start = SystemClock.elapsedRealtime();
        assertEquals(noCard, check(false, 1));
        assertTrue(SystemClock.elapsedRealtime() - start >= 30000);
        assertTrue(!present.isEmpty() && !present.contains(true));
        start = SystemClock.elapsedRealtime();
        assertEquals(noCard, check(true, 1));
        long spent = SystemClock.elapsedRealtime() - start;
        assertTrue(spent >= 6000 && spent < 30000);
    }

    @Test
    public void cancelEndsTheWaitWithTheCancelResult() throws Exception {
        openSerial();
        for (boolean qpboc : new boolean[] {false, true}) {
            checks.clear();
            long start = SystemClock.elapsedRealtime();
            if (qpboc) {
                pboc.checkCardQPboc(listener, 1);
            } else {
                pboc.checkCard(listener, 1);
            }
            // The cancel result is read right after cancelOperation with no wait: every flag false
            // and every string empty. The task still posts a second result, and it ends before its
            // timeout.
            pboc.cancelOperation();
            assertEquals(Arrays.asList(false, false, "", "", "", "", false, "", ""), checks.get(0));
            awaitChecks(2);
            assertTrue(SystemClock.elapsedRealtime() - start < (qpboc ? 6000 : 30000));
        }
    }
}
