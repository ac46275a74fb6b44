package com.alrilor.stubs;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * The host's USB service as Robolectric runs it, granting permission when asked, as a user would.
 */
@Implements(UsbManager.class)
public class ShadowReaderUsbManager extends ShadowUsbManager {

    /**
     * Grants at once and ignores pendingIntent, whereas Android asks the user and reports the
     * answer through it.
     */
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        grantPermission(device);
    }
}
