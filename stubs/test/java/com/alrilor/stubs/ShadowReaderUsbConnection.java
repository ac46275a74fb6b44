package com.alrilor.stubs;

import android.hardware.usb.UsbDeviceConnection;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * The USB cable to the reader stand-in: a HID SET_REPORT control transfer (request type 0x21)
 * carries host bytes to the stand-in of {@link UsbReaderLink}, and each GET_REPORT (0xa1) returns
 * the next 64-byte report of its reply, zero-padded; with nothing to send the transfer fails (-1).
 */
@Implements(UsbDeviceConnection.class)
public class ShadowReaderUsbConnection extends ShadowUsbDeviceConnection {
    private byte[] reply = new byte[0];
    private int sent;

    /**
     * Ignores request, value, index and timeout, which Android passes on to the device; this stub
     * picks its answer by request type alone.
     */
    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
            int length, int timeout) {
        ReaderStandIn reader = UsbReaderLink.reader();
        if (reader == null) {
            return -1;
        }
        if (requestType == 0x21) {
            reply = reader.accept(buffer, length);
            sent = 0;
            return length;
        }
        if (requestType == 0xa1 && sent < reply.length) {
            int n = Math.min(length, reply.length - sent);
            System.arraycopy(reply, sent, buffer, 0, n);
            Arrays.fill(buffer, n, length, (byte) 0);
            sent += n;
            return length;
        }
        return -1;
    }
}
