/*
 * Tests the serial path of T10Reader: a version read over an open link, and replies matched to
 * their own command right after open. It also checks the codes open returns for a missing device
 * and for a speed the port won't take.
 */
package com.alrilor.t10seriallibrary;

import static org.junit.Assert.assertEquals;

import com.alrilor.stubs.ReaderStandIn;
import com.alrilor.stubs.SerialReaderLink;
import com.alrilor.t10seriallibrary.procotol.ComOperPro;
import com.alrilor.t10seriallibrary.procotol.CustomCommandsPro;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SerialLinkTest extends ReaderTestBase {

    @Test
    public void openReadVersionAndClose() throws Exception {
        openSerial();
        JSONObject versions = new JSONObject(new ComOperPro().getVersions());
        assertEquals("0000", versions.getString("com"));
        assertEquals(ReaderStandIn.ascii(reader.version), versions.getString("para"));
        DeviceManager.getStore().close();
        assertEquals(NOT_CONNECTED, new ComOperPro().getVersions());
    }

    @Test
    public void customCommandGetsItsOwnReplyRightAfterOpen() throws Exception {
        openSerial();
        JSONObject serial = new JSONObject(new CustomCommandsPro().sendCustomCommands("0F06"));
        assertEquals("0000", serial.getString("com"));
        assertEquals(ReaderStandIn.ascii(reader.serialNumber), serial.getString("para"));
        // The second command gets its own com, 0001, not a leftover of the first reply.
        assertEquals("0001", new JSONObject(new CustomCommandsPro().sendCustomCommands("0FEE")).getString("com"));
    }

    @Test
    public void openFailsOnAMissingPortOrARefusedSpeed() throws Exception {
        T10Reader store = DeviceManager.getStore();
        // A missing device gives -5 and leaves nothing open, so the next job still gets the
        // not-connected reply.
        assertEquals(-5, store.open(RuntimeEnvironment.getApplication(), "/nonexistent/tty", "115200"));
        assertEquals(NOT_CONNECTED, new ComOperPro().getVersions());
        try (SerialReaderLink link = new SerialReaderLink(reader)) {
            // An existing port that refuses the speed gives -4.
            assertEquals(-4, store.open(RuntimeEnvironment.getApplication(), link.path(), "12345"));
        }
    }
}
