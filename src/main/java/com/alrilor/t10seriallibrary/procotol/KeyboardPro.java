/*
 * Drives the device keypad and its key store through DeviceManager.getStore().sendCommand, with
 * the command data built as hex strings. Key reads started by getKeyVales, getPasswordKeyVales and
 * getPinBlockKey run on an AsyncTask, and their results reach the listener in onPostExecute. Only
 * one such task runs at a time. The remaining methods send one command each and block the caller
 * until the reply or the timeout, returning the raw reply or a reshaped JSON string.
 */
package com.alrilor.t10seriallibrary.procotol;

import android.os.AsyncTask;

import com.alrilor.t10seriallibrary.DeviceManager;
import com.alrilor.t10seriallibrary.procotol.inter.OnKeyboardListener;
import com.alrilor.t10seriallibrary.utils.DigitalTrans;
import com.alrilor.t10seriallibrary.utils.Quantity;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyboardPro {

    /**
     * Non-null while a key read is in flight. The three starters do nothing while it is set, and
     * onPostExecute clears it.
     */
    private KeyValueTask task;
    private OnKeyboardListener listener;

    public void setOnKeyboardListener(OnKeyboardListener listener) {
        this.listener = listener;
    }

    /**
     * digital is sent as a 2-character hex count. For 6, the data is "06" and the timeout argument
     * is 8.
     */
    public void getKeyVales(int digital) {
        if (task == null) {
            task = new KeyValueTask();
            task.execute("KeyVales", String.valueOf(digital));
        }
    }

    public void getPasswordKeyVales() {
        if (task == null) {
            task = new KeyValueTask();
            task.execute("PasswordKeyVales");
        }
    }

    /**
     * The card number is sent as an ASCII hex string, preceded by its byte count. That count is
     * half the string's length, written as 2 hex characters.
     */
    public void getPinBlockKey(String fCardNumber, int fPinLen) {
        if (task == null) {
            task = new KeyValueTask();
            String cardString = DigitalTrans.StringToAsciiString(fCardNumber);
            int length = cardString.length() / 2;
            String size = DigitalTrans.algorismToHEXString(length, 2);
            task.execute("PinBlockKey", fPinLen, size, cardString);
        }
    }


    final class KeyValueTask extends AsyncTask<Object, Object, String> {

        private KeyValueTask() {
        }

        @Override
        protected final String doInBackground(Object... params) {
            return queryKeyboard(params);
        }

        @Override
        protected final void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                listener.onKeyboard(result);
            }
            task = null;
        }

        /**
         * Builds {"com", "keyValue"} for the two key reads, with keyValue empty when com is not
         * "0000". PinBlockKey returns the device reply as it is. Bad JSON, a bad count or an
         * unknown tag gives "".
         */
        private String queryKeyboard(Object... params) {
            try {
                if (((String) params[0]).equals("KeyVales")) {
                    int count = Integer.parseInt((String) params[1]);
                    String result = DeviceManager.getStore().sendCommand("0601", DigitalTrans.algorismToHEXString(count, 2), count + 2);
                    JSONObject json = new JSONObject(result);
                    String com = json.getString("com");
                    JSONObject reply = new JSONObject();
                    //判断键盘返回值结果
                    if (com.equals("0000")) {
                        reply.put("com", com);
                        String keyValues = Quantity.decodeHexDigits(json.getString("para"));
                        reply.put("keyValue", keyValues);
                    } else {
                        reply.put("com", com);
                        reply.put("keyValue", "");
                    }
                    return reply.toString();
                } else if (((String) params[0]).equals("PasswordKeyVales")) {
                    String result = DeviceManager.getStore().sendCommand("0602", 12);
                    JSONObject json = new JSONObject(result);
                    String com = json.getString("com");
                    JSONObject reply = new JSONObject();
                    if (com.equals("0000")) {
                        reply.put("com", com);
                        String keyValues = Quantity.decodeHexDigits(json.getString("para"));
                        reply.put("keyValue", keyValues);
                    } else {
                        reply.put("com", com);
                        reply.put("keyValue", "");
                    }
                    return reply.toString();
                } else if (((String) params[0]).equals("PinBlockKey")) {
                    // fPinLen arrives boxed as an Integer, because getPinBlockKey passed an int.
                    // It is used both as the first data field and as the timeout.
                    int fPinLen = (int) params[1];
                    String size = (String) params[2];
                    String card = (String) params[3];
                    String data = DigitalTrans.algorismToHEXString(fPinLen, 2) + size + card;
                    return DeviceManager.getStore().sendCommand("C003", data, fPinLen);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    public String setSecretKeyGroup(int keyIndex) {
        return setSecretKeyGroup(keyIndex, 5);
    }

    public String setSecretKeyGroup(int keyIndex, int timeout) {
        return DeviceManager.getStore().sendCommand("C001", DigitalTrans.algorismToHEXString(keyIndex, 2), timeout);
    }


    /**
     * @param keyGroupIndex 密钥组索引号
     * @param algorithm     密钥加密算法
     * @param key           密钥值（十六进制字符串）
     */
    public String setSecretKey(String keyGroupIndex, String algorithm, String key) {
        return setSecretKey(keyGroupIndex, algorithm, key, 5);
    }

    public String setSecretKey(String keyGroupIndex, String algorithm, String key, int timeout) {
        // The length is in bytes, half the hex length. A 32-character key gives 16, which is sent
        // as "10".
        String keyLen = DigitalTrans.algorismToHEXString(key.length() / 2, 2);
        return DeviceManager.getStore().sendCommand("C002",
                keyGroupIndex + algorithm + keyLen + key, timeout);
    }

    public String clearSecretKey(String keyGroupIndex, String algorithm) {
        return clearSecretKey(keyGroupIndex, algorithm, 5);
    }

    /**
     * Sends the same C002 command as setSecretKey, but with only the group index and algorithm,
     * and no length or key.
     */
    public String clearSecretKey(String keyGroupIndex, String algorithm, int timeout) {
        return DeviceManager.getStore().sendCommand("C002", keyGroupIndex + algorithm, timeout);
    }

    /**
     * 下发工作密钥，最后一个参数须为16个字符，否则返回空串
     */
    public String workSecretKeyOperation(String keyGroupIndex, String keyType, String keyIndex) {
        return workSecretKeyOperation(keyGroupIndex, keyType, keyIndex, 5);
    }

    public String workSecretKeyOperation(String keyGroupIndex, String keyType, String keyIndex, int timeout) {
        // Any other length sends nothing and returns "".
        if (keyIndex.length() == 16) {
            return DeviceManager.getStore().sendCommand("C004", keyGroupIndex + keyType + keyIndex, timeout);
        }
        return "";
    }

    /**
     * 发起键盘输入请求，fDescInfo 以ASCII十六进制形式连同其长度一起发送
     */
    public String enterIntoKeyboard(String keyType, String fDescInfo, int fMask) {
        // The description goes as ASCII hex, preceded by its byte count. The timeout is fMask + 1.
        String descAscii = DigitalTrans.StringToAsciiString(fDescInfo);
        String descLength = DigitalTrans.algorismToHEXString(descAscii.length() / 2, 2);
        String mask = DigitalTrans.algorismToHEXString(fMask, 2);
        return DeviceManager.getStore().sendCommand("C010"
                , mask + keyType + descLength + descAscii, fMask + 1);
    }

    public String obtainKeyValue(String keyType) {
        return obtainKeyValue(keyType, 5);
    }

    /**
     * 获取键盘值
     */
    public String obtainKeyValue(String keyType, int timeout) {
        try {
            // A JSON parse failure returns "". Any other reply is rebuilt with com and, depending
            // on keyType, keyValue.
            String result = DeviceManager.getStore().sendCommand("C011", timeout);
            JSONObject json = new JSONObject(result);
            String com = json.getString("com");
            JSONObject reply = new JSONObject();
            //判断键盘返回值结果
            if (com.equals("0000")) {
                reply.put("com", com);
                // On success, a keyType other than 00 or 01 yields only com, with no keyValue.
                if (keyType.equals("00")) {
                    // KeyType=00 返回原始值
                    String key = json.getString("para");
                    reply.put("keyValue", key);
                } else if (keyType.equals("01")) {
                    // KeyType=01 返回解码后的值
                    String key = Quantity.decodeHexDigits(json.getString("para"));
                    reply.put("keyValue", key);
                }
            } else {
                reply.put("com", com);
                reply.put("keyValue", "");
            }
            return reply.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String exitKeyboardModel() {
        return exitKeyboardModel(5);
    }

    public String exitKeyboardModel(int timeout) {
        // Returns the raw device reply for C012 without parsing it.
        return DeviceManager.getStore().sendCommand("C012", timeout);
    }
}
