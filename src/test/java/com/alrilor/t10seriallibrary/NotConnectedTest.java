/*
 * Checks that a job run with no open connection answers with the 0XC009 JSON reply.
 */
package com.alrilor.t10seriallibrary;

import static org.junit.Assert.assertEquals;

import com.alrilor.t10seriallibrary.procotol.ComOperPro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotConnectedTest {
    private static final String NOT_CONNECTED = "{\"com\":\"0XC009\",\"para\":\"\"}";

    @Test
    public void jobsRefuseBeforeAnyOpen() {
        // clearStore runs first, so a connection left open by another test can't turn this into a
        // real exchange.
        DeviceManager.clearStore();
        assertEquals(NOT_CONNECTED, new ComOperPro().getVersions());
    }
}
