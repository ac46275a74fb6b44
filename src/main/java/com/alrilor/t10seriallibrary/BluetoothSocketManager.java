/*
 * Keeps one process-wide registry of Bluetooth sockets, each mapped to the int state passed when
 * it was added. getInstance creates the registry on first use, and every method locks the same
 * instance, so calls from several threads don't interleave. The LinkedHashMap keeps insertion
 * order, and adding a socket that is already present only replaces its state.
 */
package com.alrilor.t10seriallibrary;

import android.bluetooth.BluetoothSocket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The process-wide list of open Bluetooth sockets, each with the connection state it was added in.
 */
public final class BluetoothSocketManager {
    private static BluetoothSocketManager instance;
    private final Map<BluetoothSocket, Integer> sockets = new LinkedHashMap<>();

    public static synchronized BluetoothSocketManager getInstance() {
        if (instance == null) {
            instance = new BluetoothSocketManager();
        }
        return instance;
    }

    public synchronized void addSocket(BluetoothSocket socket, int state) {
        sockets.put(socket, state);
    }

    /**
     * A copy, so callers may remove sockets while they walk it.
     */
    public synchronized List<BluetoothSocket> getSockets() {
        return new ArrayList<>(sockets.keySet());
    }

    public synchronized boolean containsSocket(BluetoothSocket socket) {
        return sockets.containsKey(socket);
    }

    public synchronized void removeSocket(BluetoothSocket socket) {
        sockets.remove(socket);
    }
}
