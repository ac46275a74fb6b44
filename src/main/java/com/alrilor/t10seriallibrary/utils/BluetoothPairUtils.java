/*
 * Runs pairing steps on a BluetoothDevice by looking up each method by name on the class passed in
 * and invoking it on the device by reflection. Each returns the invoked method's result cast to
 * Boolean. A missing method or a failed invocation reaches the caller as the declared Exception.
 */
package com.alrilor.t10seriallibrary.utils;

import android.bluetooth.BluetoothDevice;

/**
 * Pairing steps on a BluetoothDevice, called through the device's class by reflection.
 */
public final class BluetoothPairUtils {

    public static boolean setPin(Class<? extends BluetoothDevice> btClass, BluetoothDevice btDevice,
                                 String pin) throws Exception {
        // The pin is sent as its bytes in the platform's default charset.
        return (Boolean) btClass.getMethod("setPin", byte[].class).invoke(btDevice, pin.getBytes());
    }

    public static boolean createBond(Class<? extends BluetoothDevice> btClass, BluetoothDevice btDevice)
            throws Exception {
        return (Boolean) btClass.getMethod("createBond").invoke(btDevice);
    }

    /**
     * Confirms the pairing, so no dialog waits for the user.
     */
    public static boolean finishPairing(Class<? extends BluetoothDevice> btClass, BluetoothDevice btDevice)
            throws Exception {
        return (Boolean) btClass.getMethod("setPairingConfirmation", boolean.class).invoke(btDevice, true);
    }
}
