/*
 * Tests the USB path, opened either through T10Reader with type "USB" or through PortsOperation by
 * manufacturer and product. Open refuses with -2 until permission is granted, and after close,
 * jobs get the not-connected reply again.
 */
package com.alrilor.t10seriallibrary;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.alrilor.stubs.ReaderStandIn;
import com.alrilor.stubs.UsbReaderLink;
import com.alrilor.t10seriallibrary.procotol.ComOperPro;
import com.alrilor.t10seriallibrary.procotol.PortsOperation;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UsbLinkTest extends ReaderTestBase {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void openAfterPermissionReadVersionAndClose() throws Exception {
        UsbReaderLink.attach(reader);
        T10Reader store = DeviceManager.getStore();
        // No permission yet, so open gives -2 and leaves nothing connected.
        assertEquals(-2, store.open(context, "USB", ""));
        assertEquals(NOT_CONNECTED, new ComOperPro().getVersions());
        store.requestUsbPermission(context);
        assertEquals(1, store.open(context, "USB", ""));
        JSONObject versions = new JSONObject(new ComOperPro().getVersions());
        assertEquals("0000", versions.getString("com"));
        assertEquals(ReaderStandIn.ascii(reader.version), versions.getString("para"));
        store.close();
        assertEquals(NOT_CONNECTED, new ComOperPro().getVersions());
    }

    @Test
    public void openPortByNamesReadsAReplyOfSeveralReports() throws Exception {
        UsbReaderLink.attach(reader);
        // A version long enough that its reply spans more than one USB report, so the reports must
        // be joined before the reply is parsed.
        reader.version = "T10 stand-in firmware with a version text long enough for two reports";
        PortsOperation ports = new PortsOperation();
        ports.setUsbPermission(context);
        // A product name that matches no attached device also gives -2.
        assertEquals(-2, ports.openPort(context, UsbReaderLink.MANUFACTURER, "another product"));
        assertEquals(1, ports.openPort(context, UsbReaderLink.MANUFACTURER, UsbReaderLink.PRODUCT));
        JSONObject versions = new JSONObject(new ComOperPro().getVersions());
        assertEquals(ReaderStandIn.ascii(reader.version), versions.getString("para"));
        ports.closePort(context);
        assertEquals(NOT_CONNECTED, new ComOperPro().getVersions());
    }
}
