/*
 * Static holders for one read thread, one T10Reader and one UsbDeviceHelper, each created on first
 * request and dropped by its matching stop, clear or close method.
 */
package com.alrilor.t10seriallibrary;

import android.hardware.usb.UsbManager;

import java.io.InputStream;

import com.alrilor.t10seriallibrary.inter.DataListener;
import com.alrilor.t10seriallibrary.utils.UsbDeviceHelper;

public  class DeviceManager {
    private static Thread readThread;
    private static T10Reader store;
    private static UsbDeviceHelper usbConnector;

    /**
     * While a thread exists, a new stream and listener are ignored and the running thread is
     * returned; the argument is cast to InputStream, so any other type throws ClassCastException.
     */
    public static Thread startReading(Object inputStream, DataListener listener) {
        if (readThread == null) {
            readThread = new ReadThread((InputStream) inputStream, listener);
            readThread.start();
        }
        return readThread;
    }

    public static void stopReading() {
        if (readThread != null) {
            // interrupt only sets the flag that ReadThread checks between reads, so a read already
            // blocked goes on until data or an error arrives.
            readThread.interrupt();
            readThread = null;
        }
    }

    public static T10Reader getStore() {
        if (store == null) {
            store = new T10Reader();
        }
        return store;
    }

    public static void clearStore() {
        store = null;
    }


    /**
     * The UsbManager is used only when the helper is first created; later calls return that same
     * helper.
     */
    public static UsbDeviceHelper getUsbConnector(UsbManager usbManager ) {
        if (usbConnector == null) {
            usbConnector = new UsbDeviceHelper(usbManager);
        }
        return usbConnector;
    }

    public static void closeUsb() {
        if (usbConnector != null) {
            usbConnector.disconnect();
            usbConnector = null;
        }
    }
}
