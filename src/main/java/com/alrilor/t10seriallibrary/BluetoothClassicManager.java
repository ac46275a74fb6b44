/*
 * Manages one classic Bluetooth link: connect enables the adapter, pairs with a fixed PIN, opens a
 * BluetoothConnectionManager and polls until the state field reports a connection, waiting up to
 * about 20 seconds in all. BluetoothReceiver gets pairing and bond broadcasts on a private
 * HandlerThread and answers pairing requests with the same PIN. Requests go out through writeData,
 * which clears dataState and receivedData, and replies come back through readData, which spins
 * until dataState becomes DATA_SUCCESS. So connect must succeed first, and each writeData must
 * come before its readData. disconnect stops the connection and the receiver thread.
 */
package com.alrilor.t10seriallibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.alrilor.t10seriallibrary.inter.DataState;
import com.alrilor.t10seriallibrary.utils.BluetoothPairUtils;
import com.alrilor.t10seriallibrary.utils.HexDump;
import com.alrilor.t10seriallibrary.utils.LogUtil;

public final class BluetoothClassicManager {

    private static final String TAG = "BluetoothClassicManager";

    // Bluetooth parameters
    private static BluetoothAdapter bluetoothAdapter = null;
    private Context context = null;

    // Servers
    private BluetoothConnectionManager connectionServer = null;
    /**
     * connect resets this to -1 and then waits for it to become STATE_CONNECTED, the only value
     * treated as connected.
     */
    int state = -1;

    /**
     * Read by readData's loop and reset by writeData; volatile so a value set on another thread is
     * seen by the spinning reader without locking.
     */
    volatile DataState dataState;
    /**
     * Returned by readData; null after writeData until a reply is stored, and still null if
     * readData times out before one arrives.
     */
    volatile String receivedData = null;
    /**
     * The same PIN is used when pairDevice starts bonding and when the receiver answers a pairing
     * request.
     */
    private String pin = "0000";

    // Broadcast receiver for discovery, pairing and bond state events
    private BluetoothReceiver receiver = null;
    /**
     * Its Looper delivers the receiver's broadcasts; it is replaced on each registration and quit
     * on unregistration.
     */
    private HandlerThread handlerThread = null;

    /**
     * Constructor. Prepares a new manager to connect to devices.
     */
    public BluetoothClassicManager(Context ctx) {
        // bluetoothAdapter is static, so each new manager overwrites the adapter all instances
        // share; it is null on devices without Bluetooth, which makes the static helpers return
        // false.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        dataState = DataState.DATA_NONE;
        context = ctx;
    }

    /**
     * 注销广播
     */
    private void unregisterBluetoothReceiver() {
        // Unregistering a receiver that is not currently registered, as when connect runs again
        // after disconnect, throws IllegalArgumentException, which is only logged so registration
        // can continue.
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            LogUtil.e("unregisterBluetoothReceiver", e.getMessage());
        }
        if (handlerThread != null) handlerThread.quit();
    }

    /**
     * 注册广播
     */
    private boolean registerBluetoothReceiver() {
        if (bluetoothAdapter == null) {
            return false;
        }
        // Clears any earlier receiver and thread first, so repeated connect calls do not leave
        // several receivers registered.
        unregisterBluetoothReceiver();
        receiver = new BluetoothReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        // Broadcasts are delivered on a background HandlerThread rather than the main thread. A
        // new thread is started on each call, and unregistering quits it.
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        context.registerReceiver(receiver, filter, null, new Handler(handlerThread.getLooper()));

        return true;
    }

    /**
     * Returns true only when bonding was started without an exception, and false for an already
     * bonded device; connect does not use this result and polls the bond state instead.
     */
    private boolean pairDevice(BluetoothDevice btDev, String pin){
        boolean isPair = false;
        if (isDiscovering()) {
            cancelDiscovery();
        }

        if (btDev.getBondState() != BluetoothDevice.BOND_BONDED) {
            try {
                LogUtil.d("paird", "NOT BOND_BONDED");
                // Sets the PIN and then starts bonding through BluetoothPairUtils; an exception
                // from either leaves isPair false.
                BluetoothPairUtils.setPin(btDev.getClass(), btDev, pin);
                BluetoothPairUtils.createBond(btDev.getClass(), btDev);
                isPair = true;
            } catch (Exception e) {
                LogUtil.d("paird", "setPiN failed!");
                e.printStackTrace();
            }
        } else {
            LogUtil.d("paird", "HAS BOND_BONDED");
        }
        return isPair;
    }

    /** Stops the Bluetooth connection server. */
    private void stopConnectionServer() {
        // Only logs when connect has not yet created a server, so disconnect may be called before
        // connect.
        if (connectionServer == null) {
            LogUtil.w(TAG, "BluetoothConnectionServer not initialized");
            return;
        }
        connectionServer.stop();
    }

    private static boolean cancelDiscovery() {
        if (bluetoothAdapter == null) {
            LogUtil.w(TAG, "mBluetoothAdapter not initialized");
            return false;
        }

        return bluetoothAdapter.cancelDiscovery();
    }

    private static boolean isDiscovering() {
        if (bluetoothAdapter == null) {
            LogUtil.w(TAG, "mBluetoothAdapter not initialized");
            return false;
        }

        return bluetoothAdapter.isDiscovering();
    }

    private static boolean isBluetoothEnabled() {
        if (bluetoothAdapter == null) {
            LogUtil.w(TAG, "mBluetoothAdapter not initialized");
            return false;
        }
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Enables Bluetooth, pairs and connects to the device on address.
     * Returns 1 when connected, -1 on an invalid address or missing adapter, -3 on timeout.
     */
    public int connect(String address) {
        // One 20000 ms budget is shared by the three waits below: enabling, bonding and
        // connecting. If enabling takes 3000 ms and bonding 5000 ms, about 12000 ms remain for the
        // connection wait.
        long t = 20000;
        if (isDiscovering()) {
            cancelDiscovery();
        }

        // Disconnect if connected
        if (state == BluetoothConnectionManager.STATE_CONNECTED)
            stopConnectionServer();

        // Resetting state after any earlier connection has been stopped keeps a stale
        // STATE_CONNECTED from ending the wait below early.
        state = -1;
        // registerBluetoothReceiver returns false only when there is no adapter, so that case
        // returns -1.
        if (!registerBluetoothReceiver()){
            return -1;
        }
        if (!isBluetoothEnabled()) {
            if (bluetoothAdapter == null) {
                LogUtil.e(TAG, "Unable to obtain a BluetoothAdapter.");
            } else {
                // enable() only requests the change, so the loop below checks isBluetoothEnabled
                // every 100 ms and subtracts only the measured sleep from the budget.
                bluetoothAdapter.enable();
            }
            do {
                if (isBluetoothEnabled()){
                    break;
                }
                long begin = SystemClock.elapsedRealtime();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                t -= (SystemClock.elapsedRealtime() - begin);
            }while (t > 0);

            if (t <= 0) {
                LogUtil.w(TAG, "init Bluetooth time out");
                return -3;
            }
        }

        BluetoothDevice btDev = null;
        // A null address, or one that checkBluetoothAddress rejects (it accepts only the
        // upper-case, colon-separated form), returns -1 before any pairing.
        if ((address != null) && (BluetoothAdapter.checkBluetoothAddress(address))) {
            btDev = bluetoothAdapter.getRemoteDevice(address);
            if (btDev != null) {
                // Bonding completes asynchronously, so the loop below waits for BOND_BONDED using
                // what is left of the budget.
                pairDevice(btDev, pin);
                do {
                    if (btDev.getBondState() == BluetoothDevice.BOND_BONDED){
                        break;
                    }
                    long begin = SystemClock.elapsedRealtime();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    t -= (SystemClock.elapsedRealtime() - begin);
                }while (t > 0);

                if (t <= 0) {
                    LogUtil.w(TAG, "pair time out");
                    return -3;
                }
            }
        } else {
            LogUtil.e("checkBluetoothAddress", "address is invalid");
            return -1;
        }
        if (btDev != null) {
            // Create a new connection server and attempt to connect to the remote node
            connectionServer = new BluetoothConnectionManager();
            // The listener, built with this manager, is attached before connect is called, so
            // events from this attempt reach this manager.
            connectionServer.setCallback(listener);
            if ((connectionServer != null) && (btDev != null)) {
                if (isDiscovering()) {
                    cancelDiscovery();
                }
                connectionServer.connect(btDev);
            } else {
                LogUtil.w(TAG, "BluetoothConnectionServer or BluetoothDevice not initialized");
            }
            // Returns 1 as soon as state becomes STATE_CONNECTED. Otherwise it returns -3 once the
            // remaining budget is spent.
            do {
                if (state == BluetoothConnectionManager.STATE_CONNECTED) {
                    return 1;
                }
                long begin = SystemClock.elapsedRealtime();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                t -= (SystemClock.elapsedRealtime() - begin);
            }while (t > 0);

            if (t <= 0) {
                LogUtil.w(TAG, "connect time out");
                return -3;
            }
        }
        return 1;
    }

    /**
     * Stops the connection and unregisters the receiver.
     */
    public boolean disconnect() {
        stopConnectionServer();
        unregisterBluetoothReceiver();
        return true;
    }

    /**
     * Writes a hex request and returns the write result code.
     */
    public String writeData(String data) {
        Log.i("Data: ", data);
        boolean isWrite = false;
        // Clearing both fields before the write makes readData wait for the reply to this request
        // rather than return an earlier one.
        dataState = DataState.DATA_NONE;
        receivedData = null;
        // If HexDump yields null the write is skipped and the result is "0XC006", the same as a
        // failed write or a missing server; only a successful write gives "0XC005".
        byte[] commandData = HexDump.hexStringToByteArray(data);

        if (connectionServer == null) {
            LogUtil.w(TAG, "BluetoothConnectionServer not initialized");
        } else if (commandData != null) {
            isWrite = connectionServer.write(commandData);
        }
        return isWrite ? "0XC005" : "0XC006";
    }

    /**
     * Spins without sleeping until dataState becomes DATA_SUCCESS or timeLimit seconds pass;
     * timeLimit 5 allows 5000 ms. On timeout it returns whatever receivedData holds, which is null
     * unless a reply was stored.
     */
    public String readData(int timeLimit) {
        long begin = SystemClock.elapsedRealtime();
        long interval;
        do {
            interval = SystemClock.elapsedRealtime() - begin;
        } while ((interval < (timeLimit * 1000) ) && (dataState != DataState.DATA_SUCCESS));
        return receivedData;

    }

    // Callback for events incoming from remote node via the connection server
    private BluetoothConnectionManager.ConnectionCallback listener = new BluetoothConnectionManager.ConnectionCallback(this);

    public final class BluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                LogUtil.d("BluetoothReceiver", "DISCOVERY_STARTED");
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                LogUtil.d("BluetoothReceiver", "DISCOVERY_FINISHED");
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                LogUtil.d("BluetoothReceiver", "DEVICE_FOUND");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                LogUtil.d(Thread.currentThread().getName(), device.getName() == null ? "no_name" : device.getName());
            } else if (action.equals("android.bluetooth.device.action.PAIRING_REQUEST")) {
                // Answers the pairing request for the device with the fixed PIN, then creates and
                // finishes the bond through BluetoothPairUtils; failures are only printed.
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                LogUtil.d("BluetoothReceiver", "-------------------------" + "android.bluetooth.device.action.PAIRING_REQUEST");
                try {
                    BluetoothPairUtils.setPin(btDevice.getClass(), btDevice, pin);
                    BluetoothPairUtils.createBond(btDevice.getClass(), btDevice);
                    BluetoothPairUtils.finishPairing(btDevice.getClass(), btDevice);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                // This local state shadows the manager's state field, so bond events here never
                // change the connection state that connect waits on; each case only logs.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                switch (state){
                    case BluetoothDevice.BOND_BONDING:
                        LogUtil.d("BluetoothReceiver", "BOND_BONDING");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        LogUtil.d("BluetoothReceiver", "BOND_BONDED");
                        break;
                    case BluetoothDevice.BOND_NONE:
                        LogUtil.d("BluetoothReceiver", "BOND_NONE");
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
