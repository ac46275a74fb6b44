/*
 * Sets the reader's version and serial number before opening, then expects getVersions to wrap the
 * version's ReaderStandIn.ascii form in a com/para JSON, and SerialNumber to give "0000", six
 * spaces and the serial's ascii form.
 */
package com.alrilor.t10seriallibrary.procotol;

import static org.junit.Assert.assertEquals;

import com.alrilor.pboc.JNIAlrilorPboc;
import com.alrilor.stubs.ReaderStandIn;
import com.alrilor.t10seriallibrary.ReaderTestBase;

import org.junit.Test;

public class ReaderIdentityTest extends ReaderTestBase {

    @Test
    public void versionAndSerialNumberAreTheReadersOwn() throws Exception {
        reader.version = "T10 V2.31 build 7";
        reader.serialNumber = "SN20240517";
        openSerial();
        assertEquals("{\"com\":\"0000\",\"para\":\"" + ReaderStandIn.ascii("T10 V2.31 build 7") + "\"}",
                new ComOperPro().getVersions());
        assertEquals("0000      " + ReaderStandIn.ascii("SN20240517"), new JNIAlrilorPboc().SerialNumber());
    }
}
