/*
 * Sends hex commands to a serial port and waits for one framed reply, which a ReadThread delivers
 * in chunks to the listener here. The listener adds each chunk to a hex text buffer and, once that
 * buffer holds a complete, checked frame, stores its payload as JSON in result and raises
 * dataReceived. Calls go open, then writeData and waitForResult for each command, then close;
 * writeData and waitForResult both clear the buffer so that each reply is parsed alone.
 */
package com.alrilor.t10seriallibrary;

import android.os.SystemClock;
import android.util.Log;

import com.alrilor.t10seriallibrary.inter.DataListener;
import com.alrilor.t10seriallibrary.utils.HexDump;
import com.alrilor.t10seriallibrary.utils.SerialPort;
import com.alrilor.t10seriallibrary.utils.SerialPortManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

import org.json.JSONException;
import org.json.JSONObject;

public final class SerialDataManager {
    /**
     * Written by the reader thread and polled by waitForResult in a tight loop, hence volatile.
     */
    private volatile boolean dataReceived;
    private volatile String result=null;
    private ReadThread readThread;
    /**
     * Shared between the reader thread and the callers of writeData and waitForResult.
     */
    private StringBuffer buffer;


    private SerialPort port;
    private OutputStream outputStream;
    private InputStream inputStream;
    private DataListener listener = new DataListener() {
        @Override
        public final void onDataReceived(byte[] data, int bytes) {
            if (buffer == null) {
                buffer = new StringBuffer();
            }

            // Only the first bytes entries are added, so the unused tail of the 64-byte chunk is
            // skipped.
            buffer.append(HexDump.toHexString(data, 0, bytes));
            Log.i("SerialDataManage stringBuffer: ", buffer.toString());
            // Text before the first "02" at a byte boundary is ignored. The rest is accepted only
            // once it ends with "03", matches its length header and passes the checksum, so partial
            // frames wait for more chunks.
            int i = buffer.toString().indexOf("02");
            while (i % 2 == 1) i = buffer.toString().indexOf("02", i + 1);
            if (i == -1) {
                dataReceived = false;

            } else {

                String frame = buffer.toString().substring(i);

                Log.i("SerialDataManage newStr: ", frame);
                if (!frame.endsWith("03")) {
                    dataReceived = false;
                    return;
                }

                //判读frame长度
                if (!BluetoothConnectionManager.isValidFrame(frame)) {
                    dataReceived = false;
                    return;
                }
                // The checksum runs over the frame's bytes, not its hex text.
                if (!BluetoothConnectionManager.verifyChecksum(HexDump.hexStringToByteArray(frame))) {
                    dataReceived = false;
                    return;
                }

                String payload;
                try {
                    payload = HexDump.toHexString(BluetoothConnectionManager.extractPayload(HexDump.hexStringToByteArray(frame)));
                } catch (Exception e) {
                    e.printStackTrace();
                    payload = "";
                }
                // An empty payload sets result but leaves dataReceived false, so waitForResult
                // keeps waiting until its time runs out.
                if (payload.equals(""))
                {
                    result =  "";
                    return;
                }
                JSONObject reply = new JSONObject();
                try {
                    // Same split as the Bluetooth callback; a payload under four hex digits ends
                    // with result "" but still sets dataReceived.
                    reply.put("com", payload.substring(0, 4));
                    if (payload.length() > 6) {
                        reply.put("para", payload.substring(6));
                    } else {
                        reply.put("para", "");
                    }
                    result = reply.toString();
                } catch (JSONException | StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    result = "";
                }
                dataReceived = true;

            }
        }
    };



    public final void open(String path, int baudrate)
            throws InvalidParameterException, SecurityException, IOException {
        if (this.buffer == null) {
            this.buffer = new StringBuffer();
        }

        port = SerialPortManager.openSerialPort(path, baudrate);
        inputStream = port.getInputStream();
        outputStream = port.getOutputStream();
        // If DeviceManager already has a read thread, that thread is returned and keeps feeding
        // its own listener, not this one.
        readThread=(ReadThread) DeviceManager.startReading(inputStream , listener);
    }

    public final String writeData(String str) {
        // open must come first, since it creates the buffer and output stream used here.
        buffer.setLength(0);
        result = "";
        dataReceived = false;
        Log.i("writeData", str);
        try {
            // The argument is hex text and is sent as the bytes it spells.
            byte[] bytes = HexDump.hexStringToByteArray(str);
            outputStream.write(bytes);
            // Returned once the bytes are written, and "0XC002" when the write throws.
            return "0XC001";
        } catch (IOException e) {
            e.printStackTrace();
            return "0XC002";
        }
    }

    /**
     * Spins without sleeping until a reply is flagged or seconds × 1000 ms pass: with 3 it stops
     * after 3000 ms and returns "" if nothing came, as set by writeData.
     */
    public final String waitForResult(int seconds) {
        long start = SystemClock.elapsedRealtime();
        do {
            long elapsed = SystemClock.elapsedRealtime() - start;

            //超过读卡时间
            if (elapsed >= seconds * 1000) {
                break;
            }

        } while (!dataReceived);
        // Clearing here lets the next frame search start from an empty buffer.
        buffer.setLength(0);
        dataReceived = false;
        return result;
    }

    public final void close() throws IOException {
        // Stops the shared read thread before the port and streams are closed.
        DeviceManager.stopReading();
        readThread = null;
        SerialPortManager.closeSerialPort();
        port = null;
        if (outputStream != null) {
            outputStream.flush();
            outputStream.close();
            outputStream = null;
        }
        if (inputStream != null) {
            inputStream.close();
            inputStream = null;
        }
        // With the buffer gone, writeData needs another open first.
        buffer = null;
    }
}
