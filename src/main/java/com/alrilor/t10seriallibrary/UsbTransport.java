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
    private StringBuffer receiveBuffer;
    private boolean firstPacket;
    private int packetCount;
    private int payloadLength;
    private int expectedPackets;
    private UsbManager usbManager;

    public UsbTransport(UsbManager usbManager) {
        this.getClass().getSimpleName();
        this.usbManager = usbManager;
    }

    public void open(UsbDevice usbDevice) throws IOException {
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
        byte[] byPacket = HexDump.hexStringToByteArray(command);
        int iret_send = this.connection.controlTransfer(0x21, 0x9, 0x0300, 0, byPacket, byPacket.length, timeout * 1000);

        receiveBuffer.setLength(0);
        firstPacket = true;
        expectedPackets = 0;
        payloadLength = 0;
        packetCount = 0;
        LogUtil.d("DEBUG", "发送的数据： " + command);
        LogUtil.d("DEBUG", "超时时间：" + timeout + "  返回写入数据的长度: " + iret_send);

        if (iret_send > 0) {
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
            byte[] byBuffer = new byte[64];
            int iret_recv = connection.controlTransfer(0xa1, 0x1, 0x0300, 0, byBuffer, byBuffer.length, timeout * 1000);

            if (firstPacket) {
                if (iret_recv <= 0) {
                    return "";
                }
                firstPacket = false;
                byte[] byFlag = new byte[4];
                System.arraycopy(byBuffer, 1, byFlag, 0, byFlag.length);
                String strFlag = HexDump.toHexString(byFlag);
                payloadLength = DigitalTrans.parseToInt(strFlag, -1, 16);
                if (payloadLength == -1) {
                    return "";
                }
                if (command.equals("0F10")) {
                    if (payloadLength > 256) {
                        return "";
                    }
                }
                // 按首包长度计算需要读取的包数
                if (((payloadLength + 7) % iret_recv) == 0) {
                    expectedPackets = (payloadLength + 7) / iret_recv;
                } else {
                    expectedPackets = ((payloadLength + 7) / iret_recv) + 1;
                }
            }
            receiveBuffer.append(HexDump.toHexString(byBuffer));
            packetCount++;
        } while (packetCount < expectedPackets);

        LogUtil.d("DEBUG", "接收的原始数据：" + receiveBuffer.toString());
        String response_str = receiveBuffer.toString().substring(0, (payloadLength + 7) << 1);
        boolean startWith02 = response_str.startsWith("02");
        if (!startWith02) {
            return "";
        }
        boolean endWith03 = response_str.endsWith("03");
        if (!endWith03) {
            return "";
        }

        boolean check_1 = false, check_2 = false;
        check_1 = BluetoothConnectionManager.isValidFrame(response_str);
        if (!check_1) {
            return "";
        }

        check_2 = BluetoothConnectionManager.verifyChecksum(HexDump.hexStringToByteArray(response_str));
        if (!check_2) {
            return "";
        }

        byte[] temp_result = new byte[0];
        String result = "";
        try {
            temp_result = BluetoothConnectionManager.extractPayload(HexDump.hexStringToByteArray(response_str));
            result = HexDump.toHexString(temp_result);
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
        DeviceManager.closeUsb();

        if (this.session != null) {
            this.session = null;
        }
        if (this.connection != null) {
            this.connection = null;
        }
        this.receiveBuffer = null;
    }


}
