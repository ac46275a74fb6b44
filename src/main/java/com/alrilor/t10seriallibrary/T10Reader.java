/*
 * Opens a card reader over one of three links (USB, a Bluetooth manager, or a serial path) and
 * sends it framed hex commands. Each reply comes back as a JSON string with "com" and "para"
 * fields. `open` records the link in `mode` and builds the matching transport. Every public send
 * method funnels into `sendAndReceive`, which frames and writes through `transmitFrame` and then
 * reads from the same transport. Error codes from either step are wrapped into the same JSON
 * shape. `close`, `closeUsb` and `isConnected` use the transport fields and `connected` that
 * `open` leaves behind.
 */
package com.alrilor.t10seriallibrary;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;
import android.util.Log;

import com.alrilor.t10seriallibrary.utils.LogUtil;
import com.alrilor.t10seriallibrary.utils.Quantity;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * 文件描述：android设备的命令收发类
 */
public final class T10Reader {
    /**
     * "USB" and "BLE" select those links; any other value is treated as a serial path. The initial
     * "" therefore routes close and send calls to the serial branch.
     */
    private String mode = "";
    private UsbTransport usbTransport;
    private SerialDataManager serialDataManager;
    private BluetoothClassicManager bleReader;
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    /**
     * Set only after a transport has been opened. Cleared first by `open`, `close` and `closeUsb`.
     */
    private boolean connected;

    /**
     * 扫描USB设备
     *
     * @return 找到的USB设备
     */
    private UsbDevice findDevice() {
        UsbDevice usbDevice = null;
        Log.i("usb", String.valueOf(usbManager.getDeviceList().size()));
        // Returns the first attached device whose vendor and product ids equal the `Quantity`
        // values, or null when none match.
        for (Iterator<UsbDevice> iterator = usbManager.getDeviceList().values().iterator(); iterator.hasNext(); ) {
            usbDevice = iterator.next();
            Log.i("UsbDevice", usbDevice.getVendorId() + "  " + usbDevice.getProductId());
            if (usbDevice.getVendorId() == Quantity.vendorId && usbDevice.getProductId() == Quantity.productId) {
                return usbDevice;
            }
            // Cleared after each mismatch so that a loop ending without a match returns null
            // rather than the last device seen.
            usbDevice = null;
        }

        return usbDevice;
    }

    /**
     * 请求使用USB权限
     *
     * @param context
     */
    public void requestUsbPermission(Context context) {
        // Caches the manager and the found device, so a later `open` reuses them instead of
        // searching again.
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(Quantity.ACTION_USB_PERMISSION), 0);
        this.usbDevice = findDevice();
        if (usbDevice != null && usbPermissionIntent != null) {
            // Asks only when permission is not already held; with no matching device nothing is
            // requested.
            if (!usbManager.hasPermission(usbDevice)) {
                usbManager.requestPermission(usbDevice, usbPermissionIntent);
            }
        }
    }

    /**
     * 连接读卡器
     *
     * @param context 上下文
     * @param type    连接方式：USB、BLE 或串口路径
     * @return 状态码
     */
    public int open(final Context context, final String type, String value) {
        // Mode is stored before any attempt, so `close` and later sends target this link even when
        // opening fails.
        this.mode = type;
        connected = false;
        try {
            if (type.equals("USB")) {
                // Any earlier USB transport is closed first, so at most one USB session is held.
                if (usbTransport != null) {
                    usbTransport.close();
                    usbTransport = null;
                }
                PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(Quantity.ACTION_USB_PERMISSION), 0);
                if (usbManager == null) {
                    usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                }
                // The search runs only when no device was cached by `requestUsbPermission`,
                // `openUsb` or an earlier `open`.
                if (usbDevice == null) {
                    usbDevice = findDevice();
                }
                // Without granted permission this returns -2 and creates no transport; the
                // permission must already be granted when `open` is called.
                boolean checkPermission = usbPermissionIntent != null && usbDevice != null
                        && usbManager.hasPermission(usbDevice);
                if (checkPermission) {
                    usbTransport = new UsbTransport(usbManager);
                    this.usbTransport.open(usbDevice);
                    // The probe's reply is not inspected, and `connected` becomes true whatever it
                    // returns.
                    sendCommand("0F10");//发送探针
                    connected = true;
                    return 1;//Success
                } else {
                    Log.i("checkPermission", "false");
                    return -2;
                }
            } else if (type.equals("BLE")) {
                if (bleReader != null) {
                    bleReader.disconnect();
                    bleReader = null;
                }
                // `value` is passed to `connect`. The returned state is passed back unchanged, and
                // only 1 marks the reader as connected.
                bleReader = new BluetoothClassicManager(context);
                int state = bleReader.connect(value);
                Log.i("state", String.valueOf(state));
                connected = state == 1;
                return state;
            } else {
                // In serial mode `type` is the device path and `value` is parsed as an integer for
                // `SerialDataManager.open`.
                if (serialDataManager != null) {
                    serialDataManager.close();
                    serialDataManager = null;
                }
                serialDataManager = new SerialDataManager();
                serialDataManager.open(type, Integer.parseInt(value));
                sendCommand("0F10");//发送探针，读取其应答，以免后续命令收到它
                connected = true;
                return 1;//Success
            }

        } catch (IOException e) {
            e.printStackTrace();
            return -1;//Fail
        } catch (InvalidParameterException e) {
            e.printStackTrace();
            return -4;// open fail
        } catch (SecurityException e) {
            e.printStackTrace();
            return -5; // open fail
        }
    }

    /**
     * 断开读卡器
     *
     * @throws IOException
     */
    public void close() throws IOException {
        connected = false;
        // Picks the transport from the mode of the last `open`. A null transport is skipped, so
        // calling this twice is harmless.
        if (this.mode.equals("USB")) {
            if (usbTransport != null) {
                usbTransport.close();
                usbTransport = null;
            }
        } else if (this.mode.equals("BLE")) {
            if (bleReader != null) {
                bleReader.disconnect();
                bleReader = null;
            }
        } else {
            if (serialDataManager != null) {
                serialDataManager.close();
                serialDataManager = null;
            }
        }

    }

    /**
     * 传输命令
     *
     * @param command     命令字
     * @param writeBuffer 数据域
     * @param timeout     超时时间设定 单位（S）
     * @return
     */
    private String transmitFrame(String command, String writeBuffer, int timeout) {
        // Rejects with 0XC007 a null or empty command, any command other than four characters, and
        // a null data field.
        if (command == null)
            return "0XC007";
        else if (command.equals(""))
            return "0XC007";
        if (command.length() != 4)
            return "0XC007";
        // An odd-length data field gets a leading zero, e.g. "ABC" becomes "0ABC". An empty field
        // is sent as is.
        if (writeBuffer == null) {
            return "0XC007";
        } else if (!writeBuffer.equals("") && writeBuffer.length() % 2 != 0) {
            // 数据域长度如果为奇数进行补位
            writeBuffer = "0" + writeBuffer;
        }
        // An empty frame from `buildFrame` is also reported as 0XC007.
        String writeStr = Quantity.buildFrame(command, writeBuffer);
        // Stays null when the current mode's transport is missing; `sendAndReceive` treats null
        // like an empty result.
        String result = null;
        if (!writeStr.equals("")) {
            if (this.mode.equals("USB")) {
                if (usbTransport != null) {
                    result = usbTransport.writeCommand(writeStr, timeout);
                }
            } else if (this.mode.equals("BLE")) {
                if (bleReader != null) {
                    result = bleReader.writeData(writeStr);
                }
            } else {
                if (serialDataManager != null) {
                    result = serialDataManager.writeData(writeStr);
                }
            }
            // The shared sequence counter in `Quantity` advances once per built frame, wrapping
            // from 255 to 0. It advances even when no transport was there to send.
            if (Quantity.bseq == 255) {
                Quantity.bseq = 0;
            } else {
                Quantity.bseq++;
            }
        } else {
            return "0XC007";
        }
        return result;
    }

    /**
     * 发送命令,无数据域,超时时间5s
     *
     * @param command
     * @return
     */
    public String sendCommand(String command) {
        // Defaults to an empty data field and a 5-second timeout.
        return sendAndReceive(command, "", 5);
    }

    /**
     * These overloads differ only in defaults; all delegate to `sendAndReceive`.
     */
    public String sendCommand(String command, int timeout) {
        return sendAndReceive(command, "", timeout);
    }

    public String sendCommand(String command, String data) {
        return sendAndReceive(command, data, 5);
    }

    public String sendCommand(String command, String data, int timeout) {
        return sendAndReceive(command, data, timeout);
    }

    public String sendCommandWithTimeout(String command, String data, int timeout) {
        return sendAndReceive(command, data, timeout);
    }

    public String sendCommandWithPara(String command, String data, int timeout) {
        return sendAndReceive(command, data, timeout);
    }

    /**
     * 发送命令,无数据域,可设置超时时间s
     *
     * @param command
     * @param timeout 超时时间
     * @return
     */
    public String sendCommandWithTimeout(String command, int timeout) {
        return sendAndReceive(command, "", timeout);
    }

    /**
     * 发送命令,有数据域,超时时间5s
     *
     * @param command
     * @param data
     * @return
     */
    public String sendCommandWithData(String command, String data) {
        return sendAndReceive(command, data, 5);
    }

    /**
     * 发送命令,有数据域,可设置超时时间s
     *
     * @param command
     * @param data
     * @param timeout 超时时间，单位 秒
     * @return
     */
    public String sendCommandWithDataAndTimeout(String command, String data, int timeout) {
        return sendAndReceive(command, data, timeout);
    }

    /**
     * 发送命令并读取响应
     *
     * @param command
     * @param data
     * @param timeout 超时时间，单位 秒
     * @return
     */
    private String sendAndReceive(String command, String data, int timeout) {
        // Writes first, then reads only if the write result is not one of the listed codes. On USB
        // a successful write yields 0XC003, which lets the read proceed.
        String result = transmitFrame(command, data, timeout);
        LogUtil.d("DEBUG", "发送的数据后的返回码：" + result);
        String ret = "";
        // The write code becomes "com" with an empty "para", e.g. 0XC007 gives
        // {"com":"0XC007","para":""}.
        if (TextUtils.isEmpty(result) || result.equals("0XC002") || result.equals("0XC006") || result.equals("0XC004") || result.equals("0XC007")) {
            ret = "{\"com\":\"" + result + "\",\"para\":\"\"}";
        } else {
            String reply = "";
            if (this.mode.equals("USB")) {
                if (usbTransport != null) {
                    // The USB reader receives the command so it can cap the reply length of the
                    // "0F10" probe.
                    reply = usbTransport.readResponse(command, timeout);
                    LogUtil.d("DEBUG", "接收的数据：" + reply);
                }
            } else if (this.mode.equals("BLE")) {
                if (bleReader != null) {
                    reply = bleReader.readData(timeout);
                    LogUtil.d("DEBUG", "接收的数据: " + reply);
                }
            } else {
                if (serialDataManager != null) {
                    reply = serialDataManager.waitForResult(timeout);
                    Log.i("readRes", reply);
                }
            }

            // An empty reply from any link is reported as 0XC008.
            if (TextUtils.isEmpty(reply)) {
                ret = "{\"com\":\"0XC008\",\"para\":\"\"}";
            } else {
                ret = reply;
            }

        }
        return ret;
    }

    /**
     * True while the link that open() made in the current mode is up; it sends nothing.
     */
    public boolean isConnected() {
        // In BLE mode the Bluetooth manager must also report STATE_CONNECTED. For other modes only
        // the flag is read.
        return connected && (!mode.equals("BLE") || bleReader.state == BluetoothConnectionManager.STATE_CONNECTED);
    }

    /**
     * 打开指定厂商名和产品名的USB读卡器，返回 open(context, "USB", ..) 的状态码
     */
    public int openUsb(Context context, String manufacturerName, String productName) {
        // Always searches again rather than using a cached device. The device's manufacturer and
        // product names must both equal the arguments, otherwise it returns -2.
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        usbDevice = findDevice();
        if (usbDevice == null || !manufacturerName.equals(usbDevice.getManufacturerName())
                || !productName.equals(usbDevice.getProductName())) {
            return -2;
        }
        return open(context, "USB", "");
    }

    public void closeUsb() throws IOException {
        // Closes only the USB transport, whatever the mode. `mode` itself is left unchanged.
        connected = false;
        if (usbTransport != null) {
            usbTransport.close();
            usbTransport = null;
        }
    }

    /**
     * 检测设备的连接状态
     *
     * @return
     */
    public boolean checkConnection() {
        if (this.mode.equals("BLE")) {
            try {
                int count = 5;
                String com = null;
                // Sends "0F10" with a 1-second timeout up to five times, stopping as soon as "com"
                // is "0000". It goes through the object from `DeviceManager.getStore()`, not
                // necessarily this instance.
                while (!"0000".equals(com) && count > 0) {
                    JSONObject result = new JSONObject(DeviceManager.getStore().sendAndReceive("0F10", "", 1));
                    com = result.getString("com");
                    count--;
                }
                if ("0000".equals(com)) {
                    return true;
                } else {
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            // Non-BLE links are reported connected without sending anything.
            return true;
        }
    }
}
