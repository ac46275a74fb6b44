package com.alrilor.stubs;

import android.app.Application;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/**
 * The USB cable to the reader stand-in: plugs the reader device (vendor 9595, product 12305, one
 * HID interface) into Robolectric's UsbManager, without permission until the host asks for it.
 * {@link ShadowReaderUsbConnection} carries the control transfers to the stand-in. The stand-in
 * belongs to the test that attached it: Robolectric gives each test a new application, and a
 * connection opened under another one finds no reader.
 */
public final class UsbReaderLink {
    public static final String MANUFACTURER = "T10 stand-in maker";
    public static final String PRODUCT = "T10 stand-in";

    private static Application owner;
    private static ReaderStandIn reader;

    private UsbReaderLink() {
    }

    /** Plugs the reader device in, its control transfers served by the given stand-in. */
    public static UsbDevice attach(ReaderStandIn reader) {
        owner = RuntimeEnvironment.getApplication();
        UsbReaderLink.reader = reader;
        UsbConfiguration configuration = new UsbConfiguration(1, "HID", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {new UsbInterface(0, 0, "HID", 3, 0, 0)});
        IUsbSerialReader serial = new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return reader.serialNumber;
            }
        };
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 9595, 12305, 0, 0, 0,
                MANUFACTURER, PRODUCT, "1.0", new UsbConfiguration[] {configuration},
                reader.serialNumber, false, false, false, false, false).build(serial);
        UsbManager usbManager = owner.getSystemService(UsbManager.class);
        ((ShadowReaderUsbManager) Shadow.extract(usbManager)).addOrUpdateUsbDevice(device, false);
        return device;
    }

    /**
     * The stand-in attached in the running test, or null. Reads the application field, not
     * getApplication(), which may create one: this runs on the library's threads too.
     */
    static ReaderStandIn reader() {
        return owner == RuntimeEnvironment.application ? reader : null;
    }
}
