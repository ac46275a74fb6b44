/*
 * Runs one classic Bluetooth link over an insecure RFCOMM socket to the serial port profile UUID,
 * and hands each reply frame to a BluetoothClassicManager as JSON text. connect starts a
 * ConnectThread that blocks on socket.connect() and then calls connected, which registers the
 * socket with the shared BluetoothSocketManager and starts a ConnectedThread. write sends bytes
 * and raises awaitingResponse, and only then does the reader take one frame (0x02, four length
 * bytes, payload plus two bytes) and pass it to the callback. setCallback must be called before
 * connect, since every state change goes through the callback. The static helpers check, checksum
 * and unpack frames for the serial path as well.
 */
package com.alrilor.t10seriallibrary;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;
import android.util.Log;

import com.alrilor.t10seriallibrary.procotol.FrameUnpacker;
import com.alrilor.t10seriallibrary.utils.BluetoothUuids;
import com.alrilor.t10seriallibrary.utils.HexDump;
import com.alrilor.t10seriallibrary.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import com.alrilor.t10seriallibrary.inter.DataState;

public class BluetoothConnectionManager {
    /**
     * Holds one of the STATE_ constants and is changed only under this object's lock, through
     * setState.
     */
    private int state;//蓝牙连接状态
    /**
     * Set by write after a successful send and cleared by the reader after each frame attempt, so
     * each write gets at most one reply read; volatile because the two sides run on different
     * threads.
     */
    private volatile boolean awaitingResponse = false;
    /**
     * Shared singleton: connected adds each new socket and disconnectSocket removes it.
     */
    private BluetoothSocketManager socketManager;//多个socket管理

    private ConnectThread connectThread;
    private ConnectedThread connectedThread;


    public BluetoothConnectionManager() {
        state = STATE_NONE;
        socketManager = BluetoothSocketManager.getInstance();
    }

    private ConnectionCallback callback = null;

    public final void setCallback(ConnectionCallback callback) {
        this.callback = callback;
    }

    /**
     * Writes its results straight into the reader's receivedData, dataState and state fields,
     * which that manager reads elsewhere.
     */
    public static class ConnectionCallback {
        final BluetoothClassicManager reader;

        ConnectionCallback(BluetoothClassicManager classicManager) {
            reader = classicManager;
        }

        public void onDataReceived(byte[] buffer) {
            Log.i("BlueClass", HexDump.toHexString(buffer));

            if (buffer != null) {
                // receivedData first holds the unpacked bytes as hex text and is then replaced by
                // the JSON text built below.
                reader.receivedData = HexDump.toHexString(FrameUnpacker.unpack(buffer));
                Log.i("BlueClass: ", reader.receivedData);
                JSONObject result = new JSONObject();
                try {
                    // The first four hex digits (two bytes) become "com" and everything from index
                    // 6 becomes "para", so the third byte is dropped: "A1B20103FF" gives com
                    // "A1B2" and para "03FF".
                    result.put("com", reader.receivedData.substring(0, 4));
                    if (reader.receivedData.length() > 6) {
                        result.put("para", reader.receivedData.substring(6));
                    } else {
                        result.put("para", "");
                    }

                    reader.receivedData = result.toString();
                } catch (JSONException | StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    reader.receivedData = "";
                }
                // Set even when the JSON step failed or the payload was under two bytes, and
                // receivedData is "".
                reader.dataState = DataState.DATA_SUCCESS;
                Log.i("resultData: ", reader.receivedData);
            }
        }

        public void onStateChanged(int state) {
            // The raw value is stored even for values the switch below does not list, since it has
            // no default branch.
            reader.state = state;
            switch (state) {
                case BluetoothConnectionManager.STATE_NONE:
                    LogUtil.d("connectionStateChange", "CONN_STATE_NONE");
                    break;
                case BluetoothConnectionManager.STATE_DISCONNECTED:
                    LogUtil.d("connectionStateChange", "CONN_STATE_DISCONNECTED");
                    break;
                case BluetoothConnectionManager.STATE_CONNECTING:
                    LogUtil.d("connectionStateChange", "CONN_STATE_CONNECTING");
                    break;
                case BluetoothConnectionManager.STATE_CONNECTED:
                    LogUtil.d("connectionStateChange", "CONN_STATE_CONNECTED");
                    break;
            }
        }
    }

    /**
     * Only STATE_CONNECTED is package-visible; the other three are private, and ConnectionCallback
     * compares against all four.
     */
    private static final int STATE_NONE = -1; //初始状态
    private static final int STATE_DISCONNECTED = 0;// 蓝牙连接断开
    private static final int STATE_CONNECTING = 1;// 正在连接
    static final int STATE_CONNECTED = 2; // 已经连接设备

    /**
     * 设置蓝牙连接状态
     *
     * @param state
     */
    private synchronized void setState(int state) {
        LogUtil.d("BluetoothConnectionServer", "setState() " + this.state + " -> " + state);
        this.state = state;
        // The callback runs on whichever thread calls setState, including the reader thread after
        // a read error, while this lock is held.
        callback.onStateChanged(state);
    }

    /**
     * 连接设备
     *
     * @param device
     */
    public final synchronized void connect(BluetoothDevice device) {
        LogUtil.d("BluetoothConnectionServer", "connect to: " + device);

        // A pending attempt is cancelled only while CONNECTING; after a successful connect this
        // field is already null.
        if (this.state == STATE_CONNECTING && this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }

        // Cancelling closes the old link's socket, and closeSocket then sleeps one second while
        // this lock is held.
        if (this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }

        // The thread is started before the state changes, but connected() needs this lock, so
        // CONNECTED can never be overwritten by this CONNECTING.
        this.connectThread = new ConnectThread(device);
        this.connectThread.start();
        this.setState(STATE_CONNECTING);
    }

    /**
     * 连接成功
     *
     * @param socket
     */
    public final synchronized void connected(BluetoothSocket socket) {
        LogUtil.d("BluetoothConnectionServer", "Socket connected  ");
        // ConnectThread.run clears this field before calling in, so the socket it has just
        // connected is not closed by this cancel.
        if (this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }

        if (this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }

        // The socket is registered before the reader starts, and the state is reported last.
        this.connectedThread = new ConnectedThread(socket);
        this.socketManager.addSocket(socket, STATE_CONNECTED);
        this.connectedThread.start();
        setState(STATE_CONNECTED);
    }

    /**
     * 停止所有的Thread
     */
    public final synchronized void stop() {
        LogUtil.d("BluetoothConnectionServer", "Stop all threads");
        LogUtil.w("BluetoothConnectionServer", "[terminated] --------------");
        // disconnectSocket only removes each socket from the manager; the current link's socket is
        // closed by the cancel calls below.
        for (BluetoothSocket s : this.socketManager.getSockets()) {
            LogUtil.w("BluetoothConnectionServer", "[terminated] Left Socket(s): " +
                    socketManager.getSockets().size());
            this.disconnectSocket(s);
        }
        LogUtil.w("BluetoothConnectionServer", "[terminated] Final Left Socket(s): " +
                this.socketManager.getSockets().size());

        if (this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }

        if (this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }
        // Ends in STATE_NONE, not DISCONNECTED, and the callback is told.
        this.setState(STATE_NONE);
    }

    /**
     * @param out
     * @see ConnectedThread#write(byte[])
     */
    public final boolean write(byte[] out) {
        ConnectedThread thread;

        synchronized (this) {
            // Returns false unless connected; the thread is captured under the lock so that a slow
            // write does not block connect or stop.
            if (this.state != STATE_CONNECTED) return false;
            thread = this.connectedThread;
        }
        // Perform the write unsynchronized
        if (thread.write(out)) {
            // Raised only after the bytes went out, which makes the reader start looking for a
            // reply; a failed write leaves it idle.
            awaitingResponse = true;
            return true;
        }
        return false;
    }

    /**
     * 断开连接
     *
     * @param socket
     */
    private synchronized void disconnectSocket(BluetoothSocket socket) {
        LogUtil.w("BluetoothConnectionServer", "[disconnectSocket] ------------------" + socket.toString() + " ; device name is " + socket.getRemoteDevice().getName());
        //已经蓝牙断开
        if (!socketManager.containsSocket(socket)) {
            Log.w("BluetoothConnectionServer", "[disconnectSocket] mBtSoketManager doesn't contain the socket: " + socket.toString() + " ; device name is " + socket.getRemoteDevice().getName());
            return;
        }
        LogUtil.d("BluetoothConnectionServer", socket.getRemoteDevice().getName() + " connection was disconnected!");
        socketManager.removeSocket(socket);
    }


    /**
     * 建立Socket连接
     */
    final class ConnectThread extends Thread {
        private final BluetoothSocket socket;
        private final BluetoothDevice device;

        public ConnectThread(BluetoothDevice device) {
            this.device = device;
            BluetoothSocket tmp = null;
            try {
                // The insecure variant connects without requiring an authenticated link key.
                tmp = device.createInsecureRfcommSocketToServiceRecord
                        (BluetoothUuids.SPP_UUID);

            } catch (IOException e) {
                LogUtil.e("BluetoothConnectionServer",  "Socket create() failed");
            }
            this.socket = tmp;
        }

        @Override
        public final void run() {
            LogUtil.i("BluetoothConnectionServer", "BEGIN mConnectThread");
            // Names the thread so it can be told apart in thread dumps.
            this.setName("ConnectThread");
            try {
                // Blocks until connected or failed. On failure, a socket that could not be created
                // included, the socket is closed and the state stays CONNECTING, with no further
                // callback.
                if (socket == null) throw new IOException("no socket");
                socket.connect();
            } catch (IOException e) {
                LogUtil.e("ConnectThread",e.getMessage());
                closeSocket("ConnectThread-->soket.connect failed",socket);
                return;
            }

            // Cleared under the lock before calling connected(), which would otherwise cancel this
            // thread and close the socket just opened.
            synchronized (BluetoothConnectionManager.this) {
                BluetoothConnectionManager.this.connectThread = null;
            }
            BluetoothConnectionManager.this.connected(this.socket);
        }

        /**
         * Closing the socket makes a blocked connect() throw, so run() takes its failure path and
         * returns.
         */
        public final void cancel() {
            closeSocket("ConnectThread-->cancel",socket);
        }
    }

    /**
     * 关闭读取和写入的Stream,断开Socket的链接连接成功的话,表示要进行 数据（data）的读取和写入
     */
    final class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;
        /**
         * Cleared by cancel so that the read error its stream closing causes is not reported as a
         * disconnect.
         */
        private volatile boolean running = true;

        public ConnectedThread(BluetoothSocket socket) {
            LogUtil.d("BluetoothConnectionServer", "create ConnectedThread");
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                LogUtil.e("BluetoothConnectionServer","temp sockets not created");
            }
            this.inputStream = tmpIn;
            this.outputStream = tmpOut;
        }

        @Override
        public final void run() {

            LogUtil.i("BluetoothConnectionServer", "BEGIN mConnectedThread");

            // Keep listening to the InputStream while connected
            while (running) {
                // When no reply is expected the loop only sleeps 100 ms at a time, and nothing is
                // read.
                if (awaitingResponse) {

                    try {
                        //读取帧头，再读取数据长度
                        byte[] startByte = readBytes(inputStream, 1);
                        String s = HexDump.toHexString(startByte);
                        // Any other first byte is consumed and the wait for a reply is dropped.
                        if (s.equalsIgnoreCase("02")) {
                            byte[] data = readBytes(inputStream, 4);
                            // The four length bytes are read as one unsigned big-endian number: 00
                            // 00 00 05 gives 5, and 7 body bytes are then read.
                            long dataLength = Long.parseLong(HexDump.toHexString(data), 16);
                            // The cap keeps dataLength + 2 and the 1 + 4 + body result array
                            // within int range: a body of MAX_VALUE - 5 gives exactly MAX_VALUE.
                            byte[] body = dataLength <= Integer.MAX_VALUE - 7
                                    ? readFrameBody(inputStream, (int) dataLength + 2) : null;
                            // Null means the stream ended or five seconds passed before the whole
                            // body came in; the reply is given up.
                            if (body == null) {
                                LogUtil.e("BluetoothConnectionServer","frame length error");
                                awaitingResponse = false;
                            } else {
                                // Rebuilds the full frame from start byte, length bytes and body,
                                // so the callback sees it as it came.
                                byte[] result = new byte[1 + data.length + body.length];
                                System.arraycopy(startByte, 0, result, 0, startByte.length);
                                System.arraycopy(data, 0, result, startByte.length, data.length);
                                System.arraycopy(body, 0, result, startByte.length + data.length, body.length);
                                LogUtil.d("DEBUG","接收的原始数据 :"+HexDump.toHexString(result));

                                // Cleared before the callback runs, so the next reply needs a new
                                // write.
                                awaitingResponse = false;
                                callback.onDataReceived(result);
                            }
                        } else {
                            awaitingResponse = false;
                        }
                    } catch (IOException e) {
                        LogUtil.e("BluetoothConnectionServer","IOException disconnected");
                        e.printStackTrace();
                        // A read error ends the thread: the state becomes DISCONNECTED, unless
                        // cancel() caused it, and the socket is closed.
                        if (running) setState(STATE_DISCONNECTED);
                        closeSocket("ConnectedThread-->IOException",socket);
                        break;
                    } catch (ArrayIndexOutOfBoundsException e) {
                        LogUtil.e("BluetoothConnectionServer","ArrayIndexOutOfBoundsException data error");
                        awaitingResponse = false;
                    }
                } else {
                    try {
                        // An interrupt is only logged; the loop stops only when running is cleared
                        // or a read fails.
                        sleep(100);
                    } catch (Exception e) {
                        LogUtil.e("BluetoothConnectionServer","InterruptedException");

                    }
                }
            }
        }

        public final boolean write(byte[] buffer) {

            try {
                LogUtil.d("DEBUG","发送的数据 : "+HexDump.toHexString(buffer));
                // Runs on the caller's thread and sends the bytes exactly as given, with no
                // framing added.
                outputStream.write(buffer);
                return true;
            } catch (IOException e) {
                LogUtil.e("BluetoothConnectionServer","Exception during write");
            }
            return false;
        }

        public final void cancel() {
            // Cleared first so the reader, which may throw once the streams close, does not report
            // DISCONNECTED.
            running = false;
            try {
                inputStream.close();
                outputStream.close();
            } catch (IOException e) {
                LogUtil.e("BluetoothConnectionServer","close() of Stream  failed");
            }
            closeSocket("ConnectedThread-->cancel",socket);
        }
    }

    /**
     * Tolerates a null socket; the one-second sleep follows only a successful close and holds any
     * lock the caller has.
     */
    public static void closeSocket(String tag,BluetoothSocket socket) {
        try {
            if(socket==null) return;
            socket.close();
            SystemClock.sleep(1000);
        } catch (IOException e) {
            LogUtil.e(tag, "close() of connect socket failed");
        }
    }

    /**
     * Fills exactly length bytes unless 5 s pass. The limit is checked between reads, and on
     * timeout the unfilled tail stays zero. End of stream throws EOFException.
     */
    public static byte[] readBytes(InputStream inputStream, int length) throws IOException {
        byte[] result = new byte[length];
        long start = SystemClock.elapsedRealtime();

        int bytesRead = 0;
        while (bytesRead < length) {
            int read = inputStream.read(result, bytesRead, length - bytesRead);
            if (read < 0) throw new EOFException();
            bytesRead += read;

            // 读取超过5秒就跳出循环，防止死循环
            if (SystemClock.elapsedRealtime() - start > 5000) {
                LogUtil.e("readBytesFromInputStream", "timeout");
                break;
            }
        }

        return result;
    }

    /**
     * Unlike readBytes, returns null instead of a part-filled array, and an ended stream stops the
     * loop instead of throwing.
     */
    private static byte[] readFrameBody(InputStream inputStream, int length) throws IOException {
        // Starting capacity is capped at 1024 so that a large claimed length allocates only as
        // bytes actually arrive.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 1024));
        byte[] chunk = new byte[1024];
        long start = SystemClock.elapsedRealtime();
        int remaining = length;
        while (remaining > 0) {
            int read = inputStream.read(chunk, 0, Math.min(chunk.length, remaining));
            if (read < 0) {
                break;
            }
            out.write(chunk, 0, read);
            remaining -= read;
            if (SystemClock.elapsedRealtime() - start > 5000) {
                LogUtil.e("readBytesFromInputStream", "timeout");
                break;
            }
        }
        return remaining == 0 ? out.toByteArray() : null;
    }

    /**
     * Each pair of hex digits becomes one char with that code: "4142" gives "AB". An odd-length
     * string throws at the last pair.
     */
    public static String hexToString(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return sb.toString();
    }

    /**
     * Byte 0 is the start byte, bytes 1 to 4 a big-endian length, and the payload starts at byte
     * 5: 02 00 00 00 02 AA BB … gives AA BB. A length past the frame's end makes arraycopy throw.
     */
    public static byte[] extractPayload(byte[] frame) throws Exception {
        byte[] lengthBytes = new byte[4];
        System.arraycopy(frame, 1, lengthBytes, 0, 4);
        int length = Integer.parseInt(HexDump.toHexString(lengthBytes), 16);
        byte[] payload = new byte[length];
        System.arraycopy(frame, 5, payload, 0, length);
        return payload;
    }

    /**
     * Works on hex text, where characters 2 to 9 hold the length; a valid frame has 2 × length +
     * 14 characters, counting the start byte, four length bytes and two trailing bytes. Length
     * 00000002 needs 18 characters.
     */
    public static boolean isValidFrame(String result) {
        try {
            Log.i("DataIntendedEffect result: ", result);
            if (result.length() < 10) {
                return false;
            }
            String hexLength = result.subSequence(2, 10).toString();
            int intLength = Integer.parseInt(hexLength, 16);
            int totalLength = (intLength << 1) + 14;
            return result.length() == totalLength;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The XOR of every byte before the last two must equal the second-to-last byte. For 02 00 00
     * 00 01 10 13 03: 02^01 = 03, 03^10 = 13, which matches, so this returns true. Arrays under
     * three bytes throw inside the try and give false.
     */
    public static boolean verifyChecksum(byte[] hexBytes) {
        try {
            // 取出末尾两个字节之前的数据
            byte[] xor = new byte[hexBytes.length - 2];
            System.arraycopy(hexBytes, 0, xor, 0, hexBytes.length - 2);

            //计算checkcode得值
            for (int k = 0; k < xor.length - 1; k++) {
                // Folds in place, so after the loop the last element holds the XOR of all earlier
                // ones.
                xor[k + 1] = (byte) (xor[k] ^ xor[k + 1]);
            }

            // 判断checkcode是否一致
            return HexDump.toHexString(xor[xor.length - 1]).equals(HexDump.toHexString(hexBytes[hexBytes.length - 2]));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
