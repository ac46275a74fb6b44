/*
 * Carries command frames to a USB device and reads replies back. Writes use a single control
 * transfer; replies are collected as 64-byte control-transfer reports. A reply is reassembled from
 * those reports, checked with the frame helpers in `BluetoothConnectionManager`, and returned as
 * JSON with "com" and "para". Calls must come in the order open, then writeCommand, then
 * readResponse, because `writeCommand` resets the shared receive state that `readResponse` fills.
 * `close` releases the session through `DeviceManager`.
 */
package com.alrilor.t10seriallibrary;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.alrilor.t10seriallibrary.utils.DigitalTrans;
import com.alrilor.t10seriallibrary.utils.HexDump;
import com.alrilor.t10seriallibrary.utils.LogUtil;
import com.alrilor.t10seriallibrary.utils.UsbDeviceHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usb数据接收发送类
 */
public final class UsbTransport {
    private UsbDeviceHelper session;
    private UsbDeviceConnection connection;
    /**
     * Receive state shared between `writeCommand`, which resets it, and `readResponse`, which
     * fills it across its loop iterations.
     */
    private StringBuffer receiveBuffer;
    private boolean firstPacket;
    private int packetCount;
    private int payloadLength;
    private int expectedPackets;
    private UsbManager usbManager;

    public UsbTransport(UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    public void open(UsbDevice usbDevice) throws IOException {
        // Throws IOException when the helper cannot connect the device, leaving `connection`
        // unset.
        receiveBuffer = new StringBuffer();
        this.session = DeviceManager.getUsbConnector(this.usbManager);
        if (this.session.connectDevice(usbDevice)) {
            this.connection = this.session.getConnection();
        } else {
            throw new IOException();
        }
    }

    /**
     * 发送指令
     *
     * @param command
     * @param timeout
     * @return
     */
    public String writeCommand(String command, int timeout) {
        if (this.connection == null) {
            return "0XC004";
        }
        byte[] packet = HexDump.hexStringToByteArray(command);
        // The timeout is given in seconds and converted to milliseconds. `sent` is the number of
        // bytes transferred, or negative on failure.
        int sent = this.connection.controlTransfer(0x21, 0x9, 0x0300, 0, packet, packet.length, timeout * 1000);

        // Reset after every write attempt so the next `readResponse` treats its first report as
        // the header of a new reply.
        receiveBuffer.setLength(0);
        firstPacket = true;
        expectedPackets = 0;
        payloadLength = 0;
        packetCount = 0;
        LogUtil.d("DEBUG", "发送的数据： " + command);
        LogUtil.d("DEBUG", "超时时间：" + timeout + "  返回写入数据的长度: " + sent);

        if (sent > 0) {
            return "0XC003";
        }
        return "0XC004";
    }

    /**
     * 读取响应数据
     *
     * @param command
     * @param timeout
     * @return
     */
    public String readResponse(String command, int timeout) {
        do {
            byte[] report = new byte[64];
            int received = connection.controlTransfer(0xa1, 0x1, 0x0300, 0, report, report.length, timeout * 1000);

            // Only the first report carries the header. A failed first read or an unparsable
            // length returns "" at once.
            if (firstPacket) {
                if (received <= 0) {
                    return "";
                }
                firstPacket = false;
                byte[] lengthBytes = new byte[4];
                // Bytes 1 to 4 of the first report hold the payload length, parsed as hexadecimal.
                System.arraycopy(report, 1, lengthBytes, 0, lengthBytes.length);
                payloadLength = DigitalTrans.parseToInt(HexDump.toHexString(lengthBytes), -1, 16);
                if (payloadLength == -1) {
                    return "";
                }
                if (command.equals("0F10")) {
                    if (payloadLength > 256) {
                        return "";
                    }
                }
                // 按首包长度计算需要读取的包数
                if (((payloadLength + 7) % received) == 0) {
                    expectedPackets = (payloadLength + 7) / received;
                } else {
                    expectedPackets = ((payloadLength + 7) / received) + 1;
                }
            }
            // Whole reports are appended as hex, including padding past the frame; the substring
            // below trims it.
            receiveBuffer.append(HexDump.toHexString(report));
            packetCount++;
        } while (packetCount < expectedPackets);

        LogUtil.d("DEBUG", "接收的原始数据：" + receiveBuffer.toString());
        // Keeps (length + 7) bytes as hex characters, e.g. 100 gives 214 characters.
        String response = receiveBuffer.toString().substring(0, (payloadLength + 7) << 1);
        // The frame must start with byte 02, end with byte 03, pass the frame check and pass the
        // checksum. Any failure returns "".
        if (!response.startsWith("02")) {
            return "";
        }
        if (!response.endsWith("03")) {
            return "";
        }

        if (!BluetoothConnectionManager.isValidFrame(response)) {
            return "";
        }

        if (!BluetoothConnectionManager.verifyChecksum(HexDump.hexStringToByteArray(response))) {
            return "";
        }

        String result = "";
        try {
            result = HexDump.toHexString(BluetoothConnectionManager.extractPayload(HexDump.hexStringToByteArray(response)));
            LogUtil.d("DEBUG", "拼装过的数据： " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (result.equals("")) {
            return "";
        }


        String data = "";
        JSONObject bodyJson = new JSONObject();
        try {
            // "com" is the first four hex characters of the payload, and "para" everything from
            // character 6 on. A payload under four characters ends in the catch and returns "".
            bodyJson.put("com", result.substring(0, 4));
            if (result.length() >= 6) {
                data = result.substring(6);
                bodyJson.put("para", data);
            } else {
                bodyJson.put("para", data);
            }
            return bodyJson.toString();
        } catch (JSONException | StringIndexOutOfBoundsException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 关闭USB设备
     */
    public void close() throws IOException {
        // The session is closed through `DeviceManager`; the receive buffer is dropped, so `open`
        // must run again before further use.
        DeviceManager.closeUsb();

        this.session = null;
        this.connection = null;
        this.receiveBuffer = null;
    }


}
