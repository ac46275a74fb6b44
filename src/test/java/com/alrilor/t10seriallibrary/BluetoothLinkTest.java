/*
 * Exercises the Bluetooth path of T10Reader: opening with "BLE" and an address that a
 * BluetoothReaderLink answers on, reading the version, checkConnection and close. It also checks
 * how a received frame becomes receivedData and dataState.
 */
package com.alrilor.t10seriallibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alrilor.stubs.BluetoothReaderLink;
import com.alrilor.stubs.ReaderStandIn;
import com.alrilor.t10seriallibrary.inter.DataState;
import com.alrilor.t10seriallibrary.procotol.ComOperPro;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BluetoothLinkTest extends ReaderTestBase {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void openReadVersionCheckAndClose() throws Exception {
        BluetoothReaderLink.attach(reader, ADDRESS);
        T10Reader store = DeviceManager.getStore();
        assertEquals(1, store.open(context, "BLE", ADDRESS));
        JSONObject versions = new JSONObject(new ComOperPro().getVersions());
        assertEquals("0000", versions.getString("com"));
        assertEquals(ReaderStandIn.ascii(reader.version), versions.getString("para"));
        assertTrue(store.checkConnection());
        store.close();
        assertEquals(NOT_CONNECTED, new ComOperPro().getVersions());
    }

    @Test
    public void badAddressAndSilentReaderAreRefused() throws Exception {
        BluetoothReaderLink.attach(reader, ADDRESS);
        T10Reader store = DeviceManager.getStore();
        // A five-octet address and a null address both return -1, and neither blocks the later
        // open with the full address.
        assertEquals(-1, store.open(context, "BLE", "00:11:22:33:44"));
        assertEquals(-1, store.open(context, "BLE", null));
        assertEquals(1, store.open(context, "BLE", ADDRESS));
        // checkConnection depends on a reply from the reader, since it turns false once the link
        // stops answering.
        BluetoothReaderLink.stopAnswering(ADDRESS);
        assertFalse(store.checkConnection());
    }

    @Test
    public void aReplyUnderTwoBytesIsReadAsEmpty() {
        BluetoothClassicManager manager = new BluetoothClassicManager(context);
        // The frame goes straight to the connection callback, with no reader attached. Its reply
        // part is shorter than two bytes, yet the result is still DATA_SUCCESS with an empty
        // receivedData.
        new BluetoothConnectionManager.ConnectionCallback(manager)
                .onDataReceived(new byte[]{0x02, 0, 0, 0, 1, 0x55, 0x56, 0x03});
        assertEquals("", manager.receivedData);
        assertEquals(DataState.DATA_SUCCESS, manager.dataState);
    }
}
