package com.alrilor.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * The Bluetooth SPP link to the reader stand-in: a connected socket's far end is served by it.
 */
@Implements(BluetoothSocket.class)
public class ShadowReaderBluetoothSocket extends ShadowBluetoothSocket {
}
