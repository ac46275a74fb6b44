/*
 * Builds a health card with card() and reads it through WSRead.readHealthCard, first from contact
 * slot "00" and then from the contactless field. Both reads must give the same JSON, with the
 * record values joined by '|'. HealthCardPro is then driven call by call against the field card.
 * The second test covers the no-card status and a Bluetooth reader that connects but then stops
 * answering.
 */
package com.alrilor.t10seriallibrary.procotol;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.alrilor.healthcard.WSRead;
import com.alrilor.portdrivelibrary.procotol.HealthCardPro;
import com.alrilor.stubs.BluetoothReaderLink;
import com.alrilor.stubs.HealthCard;
import com.alrilor.stubs.ReaderStandIn;
import com.alrilor.t10seriallibrary.DeviceManager;
import com.alrilor.t10seriallibrary.ReaderTestBase;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HealthCardTest extends ReaderTestBase {
    private static final String ATR = "3B6A00004845414C54480001";
    private static final String ADDRESS = "00:11:22:33:44:66";
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /**
     * EF05 holds one ASCII value and EF06 holds three. The first EF06 value is the hex of
     * GBK-encoded text, and the expected read shows it decoded back to the same characters.
     */
    private static HealthCard card() throws Exception {
        HealthCard card = new HealthCard(ATR);
        card.records.put("EF05", List.of(ReaderStandIn.ascii("H31010100000001")));
        card.records.put("EF06", List.of(ReaderStandIn.hex("张三".getBytes("GBK")),
                ReaderStandIn.ascii("1"), ReaderStandIn.ascii("310101199001011234")));
        return card;
    }

    @Test
    public void readsTheCardInTheSlotOrInTheFieldThroughHealthCardPro() throws Exception {
        // The para holds EF05's value followed by EF06's three values, in record order, separated
        // by '|'.
        String read = "{\"com\":\"0000\",\"para\":\"H31010100000001|张三|1|310101199001011234\"}";
        reader.cards.slots.put("00", card());
        openSerial();
        assertEquals(read, new WSRead().readHealthCard(activity));
        reader.cards.slots.remove("00");
        reader.cards.rfCard = card();
        assertEquals(read, new WSRead().readHealthCard(activity));

        HealthCardPro pro = new HealthCardPro();
        // With the card only in the field, setCpu on slot "00" answers -1, while card(1) reports
        // the field card's UID and pro_reset its ATR, each after the status "0000".
        assertEquals(-1, pro.setCpu("00"));
        assertEquals("0000 " + reader.cards.rfUid, pro.card(1));
        assertEquals("0000 " + ATR, pro.pro_reset());
        // A SELECT of EF07, which card() never fills, answers the ISO 7816 status word 6A82 for a
        // file not found, after the reader status "0000".
        assertEquals("0000 6A82", pro.pro_commandlink("00A4000002EF07"));
    }

    @Test
    public void noCardAndASilentBluetoothReader() throws Exception {
        openSerial();
        assertEquals("{\"com\":\"0402\",\"para\":\"\"}", new WSRead().readHealthCard(activity));
        // The serial connection is closed first, so the next open and read go over the Bluetooth
        // link.
        DeviceManager.getStore().close();

        BluetoothReaderLink.attach(reader, ADDRESS);
        reader.cards.slots.put("00", card());
        assertEquals(1, DeviceManager.getStore().open(activity, "BLE", ADDRESS));
        // The link stops answering after open has already returned 1, so the read reports
        // NOT_CONNECTED rather than a card status.
        BluetoothReaderLink.stopAnswering(ADDRESS);
        assertEquals(NOT_CONNECTED, new WSRead().readHealthCard(activity));
    }
}
