package com.alrilor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/**
 * The Bluetooth link to the reader stand-in: the reader is a bonded device at an address, and each
 * SPP socket that connects to that address is served by the stand-in
 * ({@link ShadowReaderBluetoothSocket}). A reader told to stop answering reads requests and sends
 * nothing, while Robolectric's clock moves on as real time would. The readers belong to the test
 * that attached them: Robolectric gives each test a new application, and a socket that connects
 * under another one finds no reader.
 */
public final class BluetoothReaderLink {
    private static Application owner;
    private static final Map<String, Far> readers = new HashMap<>();

    /** The reader's end of the link. */
    static final class Far {
        final ReaderStandIn reader;
        volatile boolean answering = true;

        Far(ReaderStandIn reader) {
            this.reader = reader;
        }
    }

    private BluetoothReaderLink() {
    }

    /** Puts the stand-in at the address, bonded to the host's (available) adapter. */
    public static synchronized void attach(ReaderStandIn reader, String address) {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            readers.clear();
        }
        readers.put(address, new Far(reader));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
    }

    /**
     * The reader at the address stops answering, as one switched off or out of range: its link
     * stays up, requests go unanswered, and the host's waits for a reply time out.
     */
    public static synchronized void stopAnswering(String address) {
        readers.get(address).answering = false;
    }

    /**
     * The reader's end at the address in the running test, or null. Reads the application field,
     * not getApplication(), which may create one: this runs on the stand-in's threads too.
     */
    static synchronized Far far(String address) {
        return owner == RuntimeEnvironment.application ? readers.get(address) : null;
    }
}
