/*
 * Reads a health card through the native dc_health_card library, but first checks the connection
 * held by DeviceManager's store and returns a fixed JSON error string when none exists.
 */
package com.alrilor.healthcard;

import android.app.Activity;

import com.alrilor.t10seriallibrary.DeviceManager;

public class WSRead {

    private static final String ERR_NO_DEVICE = "{\"com\":\"0XC009\",\"para\":\"\"}";

    static {
        System.loadLibrary("dc_health_card"); // load jni so
    }

    private native String readHealthCard();

    public String readHealthCard(Activity activity) {
        if (!DeviceManager.getStore().checkConnection()) {
            return ERR_NO_DEVICE;
        }
        return readHealthCard();
    }
}
