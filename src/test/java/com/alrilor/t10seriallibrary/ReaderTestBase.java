/*
 * Gives reader tests a fresh ReaderStandIn and an openSerial helper that opens the shared
 * T10Reader at 115200 over a SerialReaderLink. It also supplies com and para readers for JSON
 * replies, and closes everything after each test.
 */
package com.alrilor.t10seriallibrary;

import static org.junit.Assert.assertEquals;

import com.alrilor.stubs.ReaderStandIn;
import com.alrilor.stubs.SerialReaderLink;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A reader stand-in on a serial link, opened as an app opens it; closed after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTestBase {
    /**
     * The reply every job returns when nothing is open, compared as an exact string.
     */
    protected static final String NOT_CONNECTED = "{\"com\":\"0XC009\",\"para\":\"\"}";
    protected final ReaderStandIn reader = new ReaderStandIn();
    private SerialReaderLink link;

    /** Opens the shared T10Reader on a serial link to the stand-in. */
    protected void openSerial() throws Exception {
        link = new SerialReaderLink(reader);
        assertEquals(1, DeviceManager.getStore().open(RuntimeEnvironment.getApplication(), link.path(), "115200"));
    }

    protected static String com(String reply) throws Exception {
        return new JSONObject(reply).getString("com");
    }

    protected static String para(String reply) throws Exception {
        return new JSONObject(reply).getString("para");
    }

    @After
    public void closeReader() throws Exception {
        // The store is closed and cleared before the link goes, so the next test starts with no
        // reader. link stays null in tests that never call openSerial.
        DeviceManager.getStore().close();
        DeviceManager.clearStore();
        if (link != null) {
            link.close();
        }
    }
}
