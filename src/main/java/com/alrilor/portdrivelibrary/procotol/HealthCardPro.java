/*
 * Sends card commands through DeviceManager's store with a timeout of 5 and interprets the JSON
 * replies. Each method sends one command and reads the "com" status with optString, so a missing
 * field becomes an empty string. It then either maps that status to an int (0 for "0000", -1
 * otherwise) or returns status and "para" data joined by one space. A reply that is not valid JSON
 * yields -3 from the int methods and the string "7772" from the String methods. Each call logs a
 * marker line, and all but setCpu also log the raw reply.
 */
package com.alrilor.portdrivelibrary.procotol;

import android.util.Log;

import com.alrilor.t10seriallibrary.DeviceManager;
import com.alrilor.t10seriallibrary.utils.DigitalTrans;
import com.alrilor.t10seriallibrary.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class HealthCardPro {

    /**
     * set cpu
     * return:    0:success    -1:failed    -3:invalid response
     */
    public int setCpu(String para) {
        try {
            Log.i("setCpu","&&&&&&&&&&&&&&&&setCpu&&&&&&&&&&&&&");
            // Sends para unchanged with command 0300; no default is applied, so a null or empty
            // para is passed to the store as it is.
            String result = DeviceManager.getStore().sendCommandWithDataAndTimeout("0300",para, 5);
            JSONObject resJson = new JSONObject(result);
            String com = resJson.optString("com");
            // A missing com field reads as "" and so also returns -1, not -3; -3 comes only from a
            // JSONException.
            if (!com.equals("0000")) {
                return -1;
            }
            return 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -3;

    }

    /**
     * reset
     * return:    0:success    -1:failed    -3:invalid response
     */

    public int reset(int contactFlag) {
        try {
            Log.i("reset","&&&&&&&&&&&&&&&&reset&&&&&&&&&&&&&");
            String result = "";
            // contactFlag 0 selects command 040D and any other value selects 0400; neither sends a
            // parameter.
            if (contactFlag == 0) {
                result = DeviceManager.getStore().sendCommandWithTimeout("040D", 5);
            } else {
                result = DeviceManager.getStore().sendCommandWithTimeout("0400", 5);
            }
            LogUtil.d("DEBUG", "reset: " + result);

            JSONObject resJson = new JSONObject(result);
            String com = resJson.optString("com");
            if (!com.equals("0000")) {
                return -1;
            }
            return 0;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -3;

    }

    /**
     * find card
     *
     * @return status code and card data
     */
    public String card(int mode) {
        try {
            Log.i("card","&&&&&&&&&&&&&&&&card&&&&&&&&&&&&&");
            String result;
            // Command 0401 gets parameter 26 for mode 0 and 52 for any other mode.
            if (mode == 0) {
                result = DeviceManager.getStore().sendCommandWithDataAndTimeout("0401", "26",5);

            } else {
                result = DeviceManager.getStore().sendCommandWithDataAndTimeout("0401", "52",5);
            }

            LogUtil.d("DEBUG", "card: " + result);

            JSONObject resJson = new JSONObject(result);
            String com = resJson.optString("com");
            // A missing para reads as "", leaving a trailing space such as "0000 ".
            return com + " " + resJson.optString("para");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "7772";
    }

    /**
     * pro_reset
     * return data
     */
    public String pro_reset() {
        String result;
        try {
            Log.i("pro_reset","&&&&&&&&&&&&&&&&pro_reset&&&&&&&&&&&&&");
            result = DeviceManager.getStore().sendCommandWithTimeout("0443",5);
            LogUtil.d("DEBUG", "pro_reset: " + result);
            JSONObject resJson = new JSONObject(result);
            String com = resJson.optString("com");
            // On a failed status only the code is returned, with no data appended.
            if (!com.equals("0000")) {
                return com;
            } else {
                String para = resJson.optString("para");
                // Characters 2-3 of para hold a count of bytes to skip; the first four characters
                // and that many bytes, two hex characters each, are dropped. For para
                // "0A03112233445566" with the count read as 3, index is 4 + 3 * 2 = 10 and the
                // result is "0000 445566".
                int skippedLength = DigitalTrans.hexStringToAlgorism(para.substring(2, 4));
                int index = 4 + skippedLength * 2;
                // A para shorter than the computed index, or shorter than four characters at the
                // line above, throws StringIndexOutOfBoundsException, which is not caught here.
                return com + " " + para.substring(index);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "7772";
    }

    /**
     * cpu reset
     * return card info
     */
    public String cpureset(String para) {

        try {
            Log.i("cpureset","&&&&&&&&&&&&&&&&cpureset&&&&&&&&&&&&&");
            // Appends "0000" to para, so "01" is sent as "010000"; a null para becomes "null0000"
            // through string concatenation.
            para = para + "0000";
            String result = DeviceManager.getStore().sendCommandWithDataAndTimeout("0301", para, 5);
            LogUtil.d("DEBUG", "cpureset: " + result);
            JSONObject resJson = new JSONObject(result);
            String com = resJson.optString("com");
            return com + " " + resJson.optString("para");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "7772";

    }

    /**
     * PRO_Commandlink
     *
     * @return card info
     */
    public String pro_commandlink(String commandlink) {

        try {
            Log.i("pro_commandlink","&&&&&&&&&&&&&&&&pro_commandlink&&&&&&&&&&&&&");
            // The command link string is passed unchanged as the 0411 parameter.
            String result = DeviceManager.getStore().sendCommandWithDataAndTimeout("0411", commandlink, 5);

            LogUtil.d("DEBUG", "pro_commandlink: " + result);
            JSONObject resJson = new JSONObject(result);
            String com = resJson.optString("com");
            return com + " " + resJson.optString("para");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "7772";

    }

    /**
     * CPU APDU
     *
     * @return card info
     */
    public String cpuapdusource(String apdulen, String para) {

        try {
            Log.i("cpuapdusource","&&&&&&&&&&&&&&&&cpuapdusource&&&&&&&&&&&&&");
            // apdulen and para are concatenated with no separator, so apdulen "05" and para
            // "0084000008" are sent as "050084000008".
            String result = DeviceManager.getStore().sendCommandWithDataAndTimeout("0304", apdulen + para, 5);

            LogUtil.d("DEBUG", "cpuapdusource: " + result);

            JSONObject resJson = new JSONObject(result);
            String com = resJson.optString("com");
            return com + " " + resJson.optString("para");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "7772";

    }

}
