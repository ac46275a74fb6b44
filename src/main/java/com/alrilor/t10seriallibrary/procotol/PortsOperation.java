/*
 * Passes USB permission requests, opening and closing straight to DeviceManager's store, returning
 * openUsb's int result unchanged.
 */
package com.alrilor.t10seriallibrary.procotol;

import android.content.Context;

import com.alrilor.t10seriallibrary.DeviceManager;

import java.io.IOException;

public class PortsOperation {

    public void setUsbPermission(Context context){
        DeviceManager.getStore().requestUsbPermission(context);
    }

    /***
     * 打开usb设备
     *
     * @param context 上下文
     */
    public int openPort(Context context, String usbManufactureName, String usbProductName) {
        return DeviceManager.getStore().openUsb(context, usbManufactureName, usbProductName);
    }
    public void closePort(Context context) throws IOException {
        // The USB link is closed before the store is cleared, so closeUsb runs on the store that
        // opened it.
        DeviceManager.getStore().closeUsb();
        DeviceManager.clearStore();
    }



}
