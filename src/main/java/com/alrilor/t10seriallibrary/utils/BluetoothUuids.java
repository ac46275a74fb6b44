/*
 * Provides the standard Bluetooth Serial Port Profile UUID as a constant, parsed once with
 * UUID.fromString in the class's static initializer.
 */
package com.alrilor.t10seriallibrary.utils;

import java.util.UUID;

public final class BluetoothUuids {
    static {
        // BLE UUID
        UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
        UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");

        //SPP
        SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    }

    public static final UUID SPP_UUID;

}
