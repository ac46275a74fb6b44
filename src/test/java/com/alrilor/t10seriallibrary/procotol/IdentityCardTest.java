package com.alrilor.t10seriallibrary.procotol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alrilor.stubs.IdCard;
import com.alrilor.stubs.ReaderStandIn;
import com.alrilor.stubs.SwipeAndIdCommands;
import com.alrilor.t10seriallibrary.DeviceManager;
import com.alrilor.t10seriallibrary.ReaderTestBase;
import com.guoguang.jni.JniCall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class IdentityCardTest extends ReaderTestBase {
    /**
     * A fixed photo that the static block fills, so every decode of it gives the same bitmap to
     * compare.
     */
    private static final byte[] PHOTO = new byte[1024];
    private static final IdCard CARD = new IdCard("张三丰", "1", "01", "19900307", "北京市东城区景山前街4号",
            "11010119900307001X", "北京市公安局东城分局", "20200101", "20400101", PHOTO);

    static {
        // Each byte is i*7 cut to eight bits; for example, index 40 gives 280, which is stored as
        // 24.
        for (int i = 0; i < PHOTO.length; i++) {
            PHOTO[i] = (byte) (i * 7);
        }
    }

    /**
     * A copy-on-write list, so the test can read it while results are being added.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private IdentityCardPro pro;

    @Test
    public void readsTheCardInTheField() throws Exception {
        open();
        reader.swipeAndId.idCard = CARD;
        // Mode "0" and then mode "0421" each lead to a listener result, read at indexes 0 and 1.
        pro.execute("0");
        assertCard(new JSONObject(next(0)));
        pro.execute("0421");
        assertCard(new JSONObject(next(1)));
        assertCard(new JSONObject(pro.syncReadIdCard()));
    }

    @Test
    public void pollsUntilClosedAndReportsACardTakenOut() throws Exception {
        open();
        reader.swipeAndId.idCard = CARD;
        // Mode "1" polls again and again, so results keep arriving while the card stays in the
        // field.
        pro.execute("1");
        assertCard(new JSONObject(next(1)));
        // After the card is removed, the loop keeps polling. The scan starts at the current result
        // count, so only new results are checked, and it stops at the first one that reports
        // NO_ID_CARD.
        reader.swipeAndId.idCard = null;
        String status = "";
        for (int i = results.size(); !status.equals(SwipeAndIdCommands.NO_ID_CARD); i++) {
            status = new JSONObject(next(i)).getString("com");
        }
        // Two rounds of 500 ms, each idling the main looper, with an unchanged count show the
        // closed loop posts nothing more.
        pro.closeWhileRead();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        int count = results.size();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, results.size());
    }

    @Test
    public void aLoopStoppedInItsPassEndsThoughPollingStartsAgain() throws Exception {
        open();
        reader.swipeAndId.idCard = CARD;
        // While the test holds the main queue, each loop waits to post its result, within its pass.
        synchronized (Looper.getMainLooper().getQueue()) {
            // The second execute starts while the first task is still blocked inside its pass, so
            // two CardReadTask threads must be blocked before the queue is released.
            pro.execute("1");
            awaitLoops(1);
            pro.closeWhileRead();
            pro.execute("1");
            awaitLoops(2);
        }
        // Once the queue is free, the loop that was closed during its pass must finish and exit,
        // even though polling was started again. This leaves one thread, waited for up to 200
        // rounds of 10 ms.
        for (int i = 0; i < 200 && loops().size() > 1; i++) {
            Thread.sleep(10);
        }
        assertEquals(1, loops().size());
        // Idling the main looper lets the last loop's pending post run, so its thread can end
        // after this close.
        pro.closeWhileRead();
        for (int i = 0; i < 200 && !loops().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(loops().isEmpty());
    }

    @Test
    public void fieldsOneByOne() throws Exception {
        open();
        reader.swipeAndId.idCard = CARD;
        // Code "00" gives the whole card. Each other code gives one field under the JSON key
        // listed next to it.
        assertCard(new JSONObject(pro.getIdCardInfo("00")));
        // The expected values show sex "1" and nation "01" read as 男 and 汉族, and the picture as
        // the hex of the decoded photo.
        String[][] fields = {{"01", "name", CARD.name}, {"02", "sex", "男"}, {"03", "nation", "汉族"},
            {"04", "birthday", CARD.birthday}, {"05", "address", CARD.address}, {"06", "idNumber", CARD.number},
            {"07", "issuer", CARD.issuer}, {"08", "validDateStart", CARD.validFrom},
            {"09", "validDateEnd", CARD.validTo}, {"0A", "picture", picture()}};
        for (String[] field : fields) {
            // field[0] is the assertion message, so a failure names the code that went wrong.
            assertEquals(field[0], field[2], new JSONObject(pro.getIdCardInfo(field[0], 3)).getString(field[1]));
        }
        // "0B" comes after the last field code and answers ERROR.
        assertEquals(ReaderStandIn.ERROR, new JSONObject(pro.getIdCardInfo("0B")).getString("com"));
    }

    @Test
    public void noCardAShortReplyAndNotConnected() throws Exception {
        open();
        // With no card, the synchronous, per-field and async reads all report NO_ID_CARD.
        assertEquals(SwipeAndIdCommands.NO_ID_CARD, new JSONObject(pro.syncReadIdCard()).getString("com"));
        assertEquals(SwipeAndIdCommands.NO_ID_CARD, new JSONObject(pro.getIdCardInfo("01")).getString("com"));
        pro.execute("0");
        assertEquals(SwipeAndIdCommands.NO_ID_CARD, new JSONObject(next(0)).getString("com"));

        // This card has sex "2", nation "03" and no photo.
        reader.swipeAndId.idCard = new IdCard(CARD.name, "2", "03", CARD.birthday, CARD.address, CARD.number,
                CARD.issuer, CARD.validFrom, CARD.validTo, null);
        // For this card, syncReadIdCard answers an empty string, while getIdCardInfo still gives
        // single fields, with an empty picture.
        assertEquals("", pro.syncReadIdCard());
        assertEquals("女", new JSONObject(pro.getIdCardInfo("02")).getString("sex"));
        assertEquals("回族", new JSONObject(pro.getIdCardInfo("03")).getString("nation"));
        assertEquals("", new JSONObject(pro.getIdCardInfo("0A")).getString("picture"));

        // After close, getIdCardInfo answers NOT_CONNECTED. The count stays at the one earlier
        // result, so the async execute posts nothing.
        DeviceManager.getStore().close();
        assertEquals(NOT_CONNECTED, pro.getIdCardInfo("00"));
        pro.execute("0");
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
    }

    private void open() throws Exception {
        openSerial();
        // setup() creates and starts the activity that IdentityCardPro receives, and every
        // listener result is appended to results.
        pro = new IdentityCardPro(Robolectric.buildActivity(Activity.class).setup().get());
        pro.setOnIdentityCardListener(results::add);
    }

    /** The listener's result at index, waiting for it on the main looper. */
    private String next(int index) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, idling the main looper each time so that posted results are
        // delivered.
        for (int i = 0; i < 1000 && results.size() <= index; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no result " + index, results.size() > index);
        return results.get(index);
    }

    /** The threads running a command of IdentityCardPro. */
    private static List<Thread> loops() {
        // A thread counts as a loop if any frame on its stack belongs to CardReadTask, whatever
        // the thread's name.
        List<Thread> loops = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals(IdentityCardPro.CardReadTask.class.getName())) {
                    loops.add(thread.getKey());
                    break;
                }
            }
        }
        return loops;
    }

    /** Waits until count such threads are blocked, as they are at a held main queue. */
    private static void awaitLoops(int count) throws InterruptedException {
        // Only BLOCKED loops are counted, which is the state a loop is in while it waits on the
        // held main queue. The wait is up to 500 rounds of 10 ms.
        for (int i = 0; i < 500 && loops().stream().filter(t -> t.getState() == Thread.State.BLOCKED).count() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, loops().stream().filter(t -> t.getState() == Thread.State.BLOCKED).count());
    }

    private static String picture() {
        // JniCall.a fills bmp from PHOTO and must return 1. The hex of the whole buffer is the
        // expected picture field.
        byte[] bmp = new byte[38862];
        assertEquals(1, JniCall.a(PHOTO, bmp, 0));
        return ReaderStandIn.hex(bmp);
    }

    private static void assertCard(JSONObject info) throws Exception {
        assertEquals(CARD.name, info.getString("name"));
        assertEquals("男", info.getString("sex"));
        assertEquals("汉族", info.getString("nation"));
        assertEquals(CARD.birthday, info.getString("birthday"));
        assertEquals(CARD.address, info.getString("address"));
        assertEquals(CARD.number, info.getString("idNumber"));
        assertEquals(CARD.issuer, info.getString("issuer"));
        // validDate is validFrom followed directly by validTo, with no separator.
        assertEquals(CARD.validFrom + CARD.validTo, info.getString("validDate"));
        assertEquals(picture(), info.getString("picture"));
    }
}
