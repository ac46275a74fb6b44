package com.alrilor.stubs;

import android.hardware.usb.UsbDeviceConnection;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * The USB cable to the reader stand-in: control transfers reach the stand-in.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowReaderUsbConnection extends ShadowUsbDeviceConnection {
}
