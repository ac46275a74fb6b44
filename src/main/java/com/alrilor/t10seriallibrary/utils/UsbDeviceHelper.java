/*
 * Opens and holds one USB connection to the device matching Quantity.vendorId and
 * Quantity.productId, using the UsbManager given at construction. connectDevice checks the device
 * and its permission, picks an interface, and passes it to setUsbInterface. setUsbInterface first
 * releases and closes whatever was held, then opens the device and claims the interface.
 * disconnect calls setUsbInterface with nulls, so only that teardown runs. getConnection returns
 * the held connection, which is null before a successful connect and after disconnect or a failed
 * reconnect.
 */
package com.alrilor.t10seriallibrary.utils;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * Usb Connects related sessions
 */
public final class UsbDeviceHelper {
    private UsbManager usbManager;
    /**
     * usbConnection and usbInterface are set together only after a successful claim and cleared
     * together, so both are null or both are set.
     */
    private UsbDeviceConnection usbConnection;
    private UsbInterface usbInterface;

    /**
     * Get UsbDeviceConnection
     *
     * @return UsbDeviceConnection
     */
    public final UsbDeviceConnection getConnection() {
        return usbConnection;
    }


    /**
     * Do the initialization
     *
     * @param usbManager In the UsbManager
     */
    public UsbDeviceHelper(UsbManager usbManager) {
        this.usbManager = usbManager;
    }


    /**
     * connectDevice
     *
     * @param usbDevice UsbDevice
     * @return Whether to successfully open the USB
     */
    public final boolean connectDevice(UsbDevice usbDevice) {
        if (usbDevice == null) {
            LogUtil.d("USBbegin", "usbDevice is null");
            return false;
        }
        // Permission is only checked, not requested; without it connectDevice returns false and
        // leaves any existing connection untouched.
        if (!usbManager.hasPermission(usbDevice)) {
            LogUtil.d("USBbegin", "usbManager not has Permission");
            return false;
        }
        boolean interfaceSet = false;
        int interfaceCount = usbDevice.getInterfaceCount();
        UsbInterface usbInterface = null;
        // The ID test does not depend on i, so a matching device ends the loop holding its last
        // interface (index 2 of 3), and any other device leaves usbInterface null and the connect
        // fails.
        for (int i = 0; i < interfaceCount; i++) {
            if ((usbDevice.getVendorId() == Quantity.vendorId)
                    && (usbDevice.getProductId() == Quantity.productId)) {
                usbInterface = usbDevice.getInterface(i);
            }
        }
        if (usbInterface != null) {
            interfaceSet = setUsbInterface(usbDevice, usbInterface);
            LogUtil.d("USBbegin", "getUsbInterfaces: setUSBInterface is " + interfaceSet);
        } else {
            LogUtil.d("USBbegin", "getUsbInterfaces: usbInterface is null");
        }
        if (!interfaceSet) {
            LogUtil.d("USBbegin", "usbInterfaces is false");
            return false;
        }
        return true;
    }

    /**
     * usb断开连接 (setUsbInterface(null, null))
     */
    public final void disconnect() {
        setUsbInterface(null, null);
    }


    /**
     * Set the usb device
     *
     * @param usbDevice    UsbDevice
     * @param usbInterface UsbInterface
     * @return boolean a value for an operation result
     */
    private boolean setUsbInterface(UsbDevice usbDevice, UsbInterface usbInterface) {
        // Any held interface and connection are released and closed first, so a failed open below
        // leaves the helper with no connection rather than the old one.
        if (usbConnection != null) {
            if (this.usbInterface != null) {
                usbConnection.releaseInterface(this.usbInterface);
                this.usbInterface = null;
            } else {
                LogUtil.d("USBbegin", "setUSBInterface: usbInterface is null");
            }

            usbConnection.close();
            usbConnection = null;

        } else {
            LogUtil.d("USBbegin", "setUSBInterface: usbDeviceConnection is null");
        }

        if ((usbDevice != null) && (usbInterface != null)) {
            UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
            if (connection != null) {
                // Passing true lets Android detach a kernel driver bound to the interface; on
                // refusal the new connection is closed so it is not left open.
                if (connection.claimInterface(usbInterface, true)) {
                    usbConnection = connection;
                    this.usbInterface = usbInterface;
                    return true;
                } else {
                    LogUtil.d("USBbegin", "setUSBInterface: usbDeviceConnection claimInterface is false");
                    connection.close();
                }
            } else {
                LogUtil.d("USBbegin", "setUSBInterface: usbDeviceConnection2 is null");
            }
        } else {
            LogUtil.d("USBbegin", "setUSBInterface: usbDeviceConnection or usbInterface is null");
        }
        return false;
    }
}
