/*
 * Sends magnetic-card commands through DeviceManager's store and reshapes their JSON replies.
 * Every command method first checks the connection and, if it is down, returns a fixed reply with
 * com "0XC009" without sending anything. Card reading runs asynchronously: execute starts a
 * CardReadTask, which splits the reply's para into three tracks and hands the JSON string to the
 * listener set through setOnMagneticCardListener. The key methods run on the caller's thread, pad
 * the hex key to whole bytes and prefix it with its byte count from
 * DigitalTrans.algorismToHEXString.
 */
package com.alrilor.t10seriallibrary.procotol;

import android.os.AsyncTask;
import android.util.Log;

import com.alrilor.t10seriallibrary.DeviceManager;
import com.alrilor.t10seriallibrary.procotol.inter.onMagneticCardListener;
import com.alrilor.t10seriallibrary.utils.DigitalTrans;
import com.alrilor.t10seriallibrary.utils.LogUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 磁条卡业务处理类
 */
public class MagneticCardPro {

    /**
     * Receives the result of each asynchronous read; set it before a task finishes, as
     * onPostExecute calls it without a null check.
     */
    private onMagneticCardListener listener;

    public void setOnMagneticCardListener(onMagneticCardListener onMagneticCardListener) {
        this.listener = onMagneticCardListener;
    }

    final class CardReadTask extends AsyncTask<String, String, String> {

        @Override
        protected final String doInBackground(String... params) {
            return readRawCardData(params);
        }

        @Override
        protected final void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.d("DEBUG", "磁条卡数据： " + s);
            // onPostExecute runs on the main thread, so the listener may touch the UI directly.
            listener.onResult(s);
        }


        private String readRawCardData(String... params) {
            if (! DeviceManager.getStore().isConnected()) {
                return "{\"com\":\"0XC009\",\"para\":\"\"}";
            }
            String s;
            try {
                // With no argument the payload is "15" and the timeout 15; otherwise params[0] is
                // both payload and timeout, so a non-decimal value throws here and the task
                // reports "-2".
                s = DeviceManager.getStore().sendCommandWithTimeout("0700", (params.length == 0 ? "15" : params[0]), (params.length == 0 ? 15 : Integer.parseInt(params[0])));
                LogUtil.d("DEBUG: ", "原始磁卡信息： " + s);
            }catch (NumberFormatException e) {
                e.printStackTrace();
                return "-2";
            }

            try {
                JSONObject object = new JSONObject(s);
                JSONObject json = new JSONObject();
                String com = object.getString("com");

                if (! com.equals("0000")) return object.toString(); // false to return err message

                // true cardInfo data to analyze
                String para = object.getString("para");
                // para starts each track with a one-byte hex length, and shifting left by one
                // doubles it into hex characters: if the first two characters give 5, first is 10,
                // track 1 is para[2,12) and track 2's length sits at [12,14).
                int first = DigitalTrans.hexStringToAlgorism(para.substring(0,2)) << 1;
                LogUtil.d("DEBUG", "第一个轨道数据长度: " + first);

                int two = DigitalTrans.hexStringToAlgorism(para.substring(2+first, 2+first+2)) << 1;
                LogUtil.d("DEBUG", "第二条轨道数据长度: " + two);

                // Track 3's length follows track 2's data, at offset 4+first+two.
                int three = DigitalTrans.hexStringToAlgorism(para.substring(2+first+2+two, 2+first+2+two+2)) << 1;
                LogUtil.d("DEBUG", "第三条轨道数据长度: " + three);

                json.put("com", com);
                // An empty track is stored as a single space rather than an empty string.
                json.put("first", first == 0?" " : para.substring(2,2+first));  // 第一条轨道数据
                // 3+first+1 is 4+first, just past track 2's length byte; with first 10 and two 6,
                // track 2 is para[14,20).
                json.put("two", two == 0? " ": para.substring(3+first+1, 3+first+1+two)); // 第二条轨道数据
                // Track 3 starts at 6+first+two, after its own length byte; with the numbers above
                // it starts at 22.
                json.put("three", three == 0? " ":para.substring(3+first+1+two+2, 3+first+1+two+2+three)); // 第三条轨道数据

                return json.toString();
            } catch (JSONException | StringIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            // Reached only when the reply is not valid JSON, lacks "com" or "para", or its para is
            // shorter than its length fields declare.
            return "";
        }
    }

    /**
     * A new task is built per call because an AsyncTask instance can run only once.
     */
    public void execute(String... params) {
        new CardReadTask().execute(params);
    }

    /***
     * 双加密通道
     */
    public String twoEncrypt() throws IOException {
        return twoEncrypt(15);
    }

    public String twoEncrypt(int times) throws IOException {
        if (! DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        JSONObject json = new JSONObject();
        String com, para;
        try {
            // times is sent as a decimal string payload and also used as the timeout.
            JSONObject jsonObject = new JSONObject(DeviceManager.getStore().sendCommandWithTimeout("0704", String.valueOf(times), times));
            com = jsonObject.getString("com");
            if (!com.equals("0000")) return jsonObject.toString();

            json.put("com", jsonObject.get("com"));
            para = jsonObject.getString("para");
            if (!para.equals("")) {
                // The first two hex characters give the byte count, reported in decimal, and the
                // rest is the data: "08AB" yields len "8" and two "AB".
                json.put("len", String.valueOf(Integer.parseInt(para.substring(0, 2), 16)));
                json.put("two", para.substring(2));
            } else {
                json.put("len", "0");
                json.put("two", "");
            }

        } catch (NumberFormatException e) {
            // On a parse failure the partly filled json is still returned: "{}" if the reply was
            // not JSON, or only com if para was missing or its length not hex.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /***
     * 上传密钥
     *
     * @param key to upload secret key
     */
    public String uploadSecretKey(String key) {
        return uploadSecretKey(key, 5);
    }

    public String uploadSecretKey(String key, int timeout) {
        if (! DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        int length = key.length();
        // An odd-length key is padded with one 'F' to whole bytes; the prefix is the byte count,
        // so "ABC" becomes "ABCF" with 2 bytes.
        if (length % 2 != 0) key = key + "F";
        return DeviceManager.getStore().sendCommandWithTimeout("0705", DigitalTrans.algorismToHEXString(key.length() / 2, 2) + key, timeout);
    }

    /***
     * 明文灌密钥
     */
    public String plaintextSecretKey(String key) {
        return plaintextSecretKey(key, 5);
    }

    public String plaintextSecretKey(String key, int timeout) {
        if (! DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        int len = key.length();
        if (len % 2 != 0) key = key + "F";
        // After padding to whole bytes, an odd byte count gets "FF" more so the count is even:
        // "ABCDEF" is 3 bytes and becomes "ABCDEFFF" with 4.
        len = key.length()/2;
        if (len % 2 != 0) key = key + "FF";
        JSONObject json = new JSONObject();
        String com, para;
        try {
            JSONObject jsonObject = new JSONObject(DeviceManager.getStore().sendCommandWithTimeout("0706", DigitalTrans.algorismToHEXString(key.length() / 2, 2) + key, timeout));
            com = jsonObject.getString("com");
            if (!com.equals("0000")) return jsonObject.toString();

            json.put("com", jsonObject.get("com"));
            para = jsonObject.getString("para");
            if (!para.equals("")) {
                json.put("len", String.valueOf(Integer.parseInt(para.substring(0, 2), 16)));
                // Parsed like twoEncrypt's reply, with the data under "ciphertext".
                json.put("ciphertext", para.substring(2));
            } else {
                json.put("len", "0");
                json.put("ciphertext", "");
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();

    }

    /***
     * 下传工作密钥
     */
    public String workSecretKey(String key) {
        return workSecretKey(key, 5);
    }

    public String workSecretKey(String key, int timeout) {
        if (! DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        int len = key.length();
        if (len % 2 != 0) key = key + "F";
        // Padded and length-prefixed as in uploadSecretKey, but sent as command "0707".
        return DeviceManager.getStore().sendCommandWithTimeout("0707", DigitalTrans.algorismToHEXString(key.length() / 2, 2) + key, timeout);
    }

}
