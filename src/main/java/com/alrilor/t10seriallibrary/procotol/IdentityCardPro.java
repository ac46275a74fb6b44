/*
 * Reads identity cards through the connected device and turns the hex "para" of each reply into a
 * JSON object of named fields. Asynchronous reads run on a new thread per execute call:
 * CardReadTask sends the read command, and sendHandleMsg formats the reply with jsonFormat and
 * posts it to ResultHandler, which hands it to the listener on the handler's thread. The volatile
 * flags reading, readEnabled and loop are shared between that thread and the callers of execute
 * and closeWhileRead, and together they start and stop continuous reading. getIdCardInfo and
 * syncReadIdCard return their results directly on the caller's thread instead. Posted results need
 * an Activity passed to the constructor and a listener set beforehand.
 */
package com.alrilor.t10seriallibrary.procotol;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alrilor.t10seriallibrary.DeviceManager;
import com.alrilor.t10seriallibrary.procotol.inter.onIdentityCardListener;
import com.alrilor.t10seriallibrary.utils.DigitalTrans;
import com.alrilor.t10seriallibrary.utils.HexDump;
import com.guoguang.jni.JniCall;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentityCardPro {

    /**
     * Created only when the constructor gets an Activity, so it stays null for any other Context.
     * Handler's no-Looper constructor binds to the Looper of the thread that builds this object,
     * and the listener is called on that thread.
     */
    private ResultHandler<Activity> handler;
    private onIdentityCardListener listener;
    /**
     * Starts true. The polling loop keeps going while it stays true, and "0", "0421",
     * closeWhileRead and a finishing activity clear it.
     */
    private volatile boolean reading = true;
    /**
     * Lets only one "1" command enter the polling loop. The first "1" clears it, and only "0",
     * "0421" or closeWhileRead set it back.
     */
    private volatile boolean readEnabled = true;
    /**
     * Holds the thread of the newest polling loop. Each loop compares it with its own thread, so
     * an older loop stops once a newer one takes over.
     */
    private volatile Thread loop;

    private Activity activity;

    /**
     * Reused for every full card read, so each read overwrites the same keys. A key written by an
     * earlier read stays until it is overwritten.
     */
    private JSONObject info;

    /**
     * Holds the last reply parsed by jsonFormat. sendHandleMsg resets it to null after posting,
     * but syncReadIdCard does not.
     */
    private JSONObject lastResult;

    public void setOnIdentityCardListener(onIdentityCardListener listener) {
        this.listener = listener;
    }


    /**
     * Any Context that is not an Activity leaves activity and handler null, so only getIdCardInfo
     * and syncReadIdCard can be used then.
     */
    public IdentityCardPro(Context context) {
        if (context instanceof Activity) {
            activity = (Activity) context;
            handler = new ResultHandler<>(activity);
        }
        info = new JSONObject();
    }


    /**
     * If the device is not connected, the call returns without a thread or a message, so the
     * listener hears nothing. Otherwise each call starts a new thread, and "0", "1" and "0421" are
     * the only commands CardReadTask acts on.
     */
    public void execute(String command) {
        if (!DeviceManager.getStore().isConnected()) {
            return;
        }
        new Thread(new CardReadTask(command)).start();
    }


    final class CardReadTask implements Runnable {

        private String command;

        public CardReadTask(String command) {
            this.command = command;
        }

        @TargetApi(17)
        @Override
        public final void run() {
            // The connection can drop between execute and the start of this thread. In that case
            // the listener gets this fixed error JSON instead of silence.
            if (!DeviceManager.getStore().isConnected()) {
                String error = "{\"com\":\"0XC009\",\"para\":\"\"}";
                sendHandleMsg(error);
                return;
            }
            // Makes a single read. It also stops any running loop and re-opens the gate, so a
            // following "1" can start a new loop.
            if (command.equals("0")) {
                reading = false;
                readEnabled = true;
                String idRes = DeviceManager.getStore().sendCommand("0420");
                Log.i("Iden", "idRes" + idRes);
                sendHandleMsg(idRes);
            } else if (command.equals("1")) {
                reading = true;
                Log.i("boolean", readEnabled + "");
                // If a loop is already running, this "1" only sets reading to true again and
                // returns, so it sends nothing.
                if (readEnabled) {
                    readEnabled = false;
                    loop = Thread.currentThread();
                    // Every read is delivered, failed ones included. The loop ends only when
                    // reading is cleared by "0", "0421", closeWhileRead() or a finishing activity,
                    // or when a later "1" has started a loop of its own.
                    while (reading && loop == Thread.currentThread()) {
                        String idRes = DeviceManager.getStore().sendCommand("0420");
                        Log.i("idRes", idRes);
                        sendHandleMsg(idRes);
                        //后台关闭读卡任务
                        if (activity.isDestroyed() || activity.isFinishing()) {
                            reading = false;
                        }
                    }
                }
            } else if (command.equals("0421")) {
                reading = false;
                readEnabled = true;
                String idRes = DeviceManager.getStore().sendCommand("0421");
                sendHandleMsg(idRes);
            }
        }
    }

    /**
     * This method and jsonFormat are both synchronized on this object. Replies from concurrent
     * threads are therefore formatted and posted one at a time, and the nested call to jsonFormat
     * re-enters the lock it already holds.
     */
    public synchronized void sendHandleMsg(String result) {
        result = jsonFormat(result);
        Message msg = Message.obtain();
        msg.obj = result;
        handler.sendMessage(msg);
        lastResult = null;
    }

    /**
     * Returns one of four things. A non-"0000" com returns the reply as it is, and an empty para
     * returns the reply as it is too. A para shorter than 2578 returns "", and so does unparsable
     * JSON. Only a full record fills info, and info is returned as a whole.
     */
    public synchronized String jsonFormat(String result) {
        Log.i("IDEN", result + "");
        try {
            lastResult = new JSONObject(result);
            String com = lastResult.getString("com");
            if (com.equals("0000")) {
                // The com key is written before the length check, so a short para still leaves it
                // in info.
                info.put("com", com);
                String para = lastResult.getString("para");
                if (para.equals("")) {
                    return lastResult.toString();
                } else {
                    // 2578 is the end of the photo slice, which is the last slice taken. A shorter
                    // para would make a substring below throw.
                    if (para.length() >= 2578) {
                        //姓名
                        String name = para.substring(18, 78);
                        info.put("name", DigitalTrans.hexStringToStringOfLowBefore(name, 4).trim());

                        //性别
                        String sex = para.substring(78, 82);
                        info.put("sex", formatSex(DigitalTrans.hexStringToStringOfLowBefore(sex, 4).trim()));

                        //民族
                        String nation = para.substring(82, 90);
                        info.put("nation", formatNation(DigitalTrans.hexStringToStringOfLowBefore(nation, 4).trim()));

                        //出生日期
                        String birthday = para.substring(90, 122);
                        info.put("birthday", DigitalTrans.hexStringToStringOfLowBefore(birthday, 4).trim());

                        //地址
                        String address = para.substring(122, 262);
                        info.put("address", DigitalTrans.hexStringToStringOfLowBefore(address, 4).trim());

                        //身份证号
                        String id = para.substring(262, 334);
                        info.put("idNumber", DigitalTrans.hexStringToStringOfLowBefore(id, 4).trim());

                        //签发机关
                        String issuer = para.substring(334, 394);
                        info.put("issuer", DigitalTrans.hexStringToStringOfLowBefore(issuer, 4).trim());

                        //有效期限
                        String valid = para.substring(394, 530);
                        info.put("validDate", DigitalTrans.hexStringToStringOfLowBefore(valid, 4).trim());

                        //图片
                        String photo = para.substring(530, 2578);
                        // decodePhoto returns "1 <hex>" when the native status is 1, and only the
                        // status otherwise, so index 1 is read only after index 0 has been
                        // checked.
                        String[] photoResult = decodePhoto(photo).split(" ");
                        if (photoResult[0].equals("1")) {
                            info.put("picture", photoResult[1]);
                        } else {
                            info.put("picture", "");
                        }
                    } else {
                        return "";
                    }
                }
            } else {
                return lastResult.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return info.toString();
    }

    /**
     * @param command 00：返回所有身份证信息
     *                01：返回姓名字段
     *                02：返回性别字段
     *                03：返回名族字段
     *                04：返回出生年月日信息
     *                05：返回住址字段
     *                06：返回身份证号码字段
     *                07：返回签发机关字段
     *                08：返回有效日期起始
     *                09：返回有效日期截至
     *                0A：返回照片字段
     */
    public String getIdCardInfo(String command) {
        return getIdCardInfo(command, 5);
    }

    /**
     * Synchronous. It blocks the caller for up to timeout while sending 0422 with the field code
     * as data.
     */
    public String getIdCardInfo(String command, int timeout) {
        if (!DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        String result = DeviceManager.getStore().sendCommand("0422", command, timeout);
        JSONObject json = new JSONObject();
        try {
            JSONObject reply = new JSONObject(result);
            String com = reply.getString("com");
            // If com is "0000" but the command is none of the listed codes, nothing is added, and
            // the method returns "{}".
            if (com.equals("0000")){
                String para = reply.getString("para");
                // Unlike jsonFormat, this fills a fresh object, so no fields carry over from an
                // earlier call.
                if (command.equals("00")){
                    // As in jsonFormat, every substring below needs para to be at least 2578 long.
                    if (para.length() < 2578) {
                        return "";
                    }
                    try {
                        //姓名
                        String name = para.substring(18, 78);
                        json.put("name", DigitalTrans.hexStringToStringOfLowBefore(name, 4).trim());

                        //性别
                        String sex = para.substring(78, 82);
                        json.put("sex", formatSex(DigitalTrans.hexStringToStringOfLowBefore(sex, 4).trim()));

                        //民族
                        String nation = para.substring(82, 90);
                        json.put("nation", formatNation(DigitalTrans.hexStringToStringOfLowBefore(nation, 4).trim()));

                        //出生日期
                        String birthday = para.substring(90, 122);
                        json.put("birthday", DigitalTrans.hexStringToStringOfLowBefore(birthday, 4).trim());

                        //地址
                        String address = para.substring(122, 262);
                        json.put("address", DigitalTrans.hexStringToStringOfLowBefore(address, 4).trim());

                        //身份证号
                        String id = para.substring(262, 334);
                        json.put("idNumber", DigitalTrans.hexStringToStringOfLowBefore(id, 4).trim());

                        //签发机关
                        String issuer = para.substring(334, 394);
                        json.put("issuer", DigitalTrans.hexStringToStringOfLowBefore(issuer, 4).trim());

                        //有效期限
                        String valid = para.substring(394, 530);
                        json.put("validDate", DigitalTrans.hexStringToStringOfLowBefore(valid, 4).trim());

                        //图片
                        String photo = para.substring(530,2578);
                        String[] photoResult = decodePhoto(photo).split(" ");
                        if(photoResult[0].equals("1")) {
                            json.put("picture", photoResult[1]);
                        }else{
                            json.put("picture", "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "";
                    }
                }else if (command.equals("01")) {
                    //姓名
                    try {
                        Log.i("name",para);
                        // Each single-field reply drops the first 4 characters of para and decodes
                        // the rest. A para shorter than 4 characters would make substring throw.
                        String name = para.substring(4);
                        json.put("name", DigitalTrans.hexStringToStringOfLowBefore(name, 4).trim());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "";
                    }
                }else if (command.equals("02")) {
                    //性别
                    try {
                        Log.i("sex",para);
                        String sex = para.substring(4);
                        json.put("sex", formatSex(DigitalTrans.hexStringToStringOfLowBefore(sex, 4).trim()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "";
                    }
                }else if (command.equals("03")) {
                    //民族
                    try {
                        Log.i("nation",para);
                        String nation = para.substring(4);
                        json.put("nation", formatNation(DigitalTrans.hexStringToStringOfLowBefore(nation, 4).trim()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "";
                    }
                }else if (command.equals("04")) {
                    //出生年月日
                    try {
                        Log.i("birthday",para);
                        String birthday = para.substring(4);
                        json.put("birthday", DigitalTrans.hexStringToStringOfLowBefore(birthday, 4).trim());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "";
                    }
                }else if (command.equals("05")) {
                    //住址
                    try {
                        Log.i("address", para);
                        String address = para.substring(4);
                        json.put("address", DigitalTrans.hexStringToStringOfLowBefore(address, 4).trim());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "";
                    }
                }else if (command.equals("06")) {
                    //身份证号码
                    try {
                        Log.i("idNumber",para);
                        String idNumber = para.substring(4);
                        json.put("idNumber", DigitalTrans.hexStringToStringOfLowBefore(idNumber, 4).trim());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "";
                    }
                }else if (command.equals("07")) {
                    //签发机关
                    try {
                        Log.i("issuer",para);
                        String issuer = para.substring(4);
                        json.put("issuer", DigitalTrans.hexStringToStringOfLowBefore(issuer, 4).trim());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "";
                    }
                }else if (command.equals("08")) {
                    //有效期起始
                    try {
                        Log.i("validDateStart",para);
                        String validDateStart = para.substring(4);
                        json.put("validDateStart", DigitalTrans.hexStringToStringOfLowBefore(validDateStart, 4).trim());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "";
                    }
                }else if (command.equals("09")) {
                    //有效期截至
                    try {
                        Log.i("validDateEnd",para);
                        String validDateEnd = para.substring(4);
                        json.put("validDateEnd", DigitalTrans.hexStringToStringOfLowBefore(validDateEnd, 4).trim());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "";
                    }
                }else if (command.equals("0A")) {
                    try {
                        //图片
                        Log.i("picture",para);
                        String photo = para.substring(4);
                        String[] photoResult = decodePhoto(photo).split(" ");
                        if (photoResult[0].equals("1")) {
                            json.put("picture", photoResult[1]);
                        } else {
                            json.put("picture", "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "";
                    }
                }

            }else {
                // An error reply is passed back unchanged, with its com and para.
                return reply.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return json.toString();
    }

    /**
     * Only "1" gives 男. Any other string, including an empty one, gives 女.
     */
    private static String formatSex(String sex) {
        return sex.equals("1") ? "男" : "女";
    }

    /**
     * Reads the first two characters as decimal digits, so nation needs at least two characters.
     */
    private static String formatNation(String nation) {
        char[] nationChar = nation.toCharArray();
        // For "01", (1-0)*10 + 1 - 0 gives 1, which maps to 汉族. For "56", 5*10 + 6 gives 56, which
        // maps to 基诺族. Non-digit characters give codes that fall through to the default.
        int code = (nationChar[0] - '0') * 10 + (nationChar[1] - '0');
        String nation_res;
        switch (code) {
            case 1:
                nation_res = "汉族";
                break;
            case 2:
                nation_res = "蒙古族";
                break;
            case 3:
                nation_res = "回族";
                break;
            case 4:
                nation_res = "藏族";
                break;
            case 5:
                nation_res = "维吾尔族";
                break;
            case 6:
                nation_res = "苗族";
                break;
            case 7:
                nation_res = "彝族";
                break;
            case 8:
                nation_res = "壮族";
                break;
            case 9:
                nation_res = "布依族";
                break;
            case 10:
                nation_res = "朝鲜族";
                break;
            case 11:
                nation_res = "满族";
                break;
            case 12:
                nation_res = "侗族";
                break;
            case 13:
                nation_res = "瑶族";
                break;
            case 14:
                nation_res = "白族";
                break;
            case 15:
                nation_res = "土家族";
                break;
            case 16:
                nation_res = "哈尼族";
                break;
            case 17:
                nation_res = "哈萨克族";
                break;
            case 18:
                nation_res = "傣族";
                break;
            case 19:
                nation_res = "黎族";
                break;
            case 20:
                nation_res = "傈僳族";
                break;
            case 21:
                nation_res = "佤族";
                break;
            case 22:
                nation_res = "畲族";
                break;
            case 23:
                nation_res = "高山族";
                break;
            case 24:
                nation_res = "拉祜族";
                break;
            case 25:
                nation_res = "水族";
                break;
            case 26:
                nation_res = "东乡族";
                break;
            case 27:
                nation_res = "纳西族";
                break;
            case 28:
                nation_res = "景颇族";
                break;
            case 29:
                nation_res = "柯尔克孜族";
                break;
            case 30:
                nation_res = "土族";
                break;
            case 31:
                nation_res = "达斡尔族";
                break;
            case 32:
                nation_res = "仫佬族";
                break;
            case 33:
                nation_res = "羌族";
                break;
            case 34:
                nation_res = "布朗族";
                break;
            case 35:
                nation_res = "撒拉族";
                break;
            case 36:
                nation_res = "毛南族";
                break;
            case 37:
                nation_res = "仡佬族";
                break;
            case 38:
                nation_res = "锡伯族";
                break;
            case 39:
                nation_res = "阿昌族";
                break;
            case 40:
                nation_res = "普米族";
                break;
            case 41:
                nation_res = "塔吉克族";
                break;
            case 42:
                nation_res = "怒族";
                break;
            case 43:
                nation_res = "乌孜别克族";
                break;
            case 44:
                nation_res = "俄罗斯族";
                break;
            case 45:
                nation_res = "鄂温克族";
                break;
            case 46:
                nation_res = "德昂族";
                break;
            case 47:
                nation_res = "保安族";
                break;
            case 48:
                nation_res = "裕固族";
                break;
            case 49:
                nation_res = "京族";
                break;
            case 50:
                nation_res = "塔塔尔族";
                break;
            case 51:
                nation_res = "独龙族";
                break;
            case 52:
                nation_res = "鄂伦春族";
                break;
            case 53:
                nation_res = "赫哲族";
                break;
            case 54:
                nation_res = "门巴族";
                break;
            case 55:
                nation_res = "珞巴族";
                break;
            case 56:
                nation_res = "基诺族";
                break;
            case 97:
                nation_res = "其他";
                break;
            case 98:
                nation_res = "外国血统中国籍人士";
                break;
            // Codes 57 to 96, 99 and anything outside the table give a single space, not an empty
            // string.
            default:
                nation_res = " ";

        }
        return nation_res;
    }

    /**
     * activityRef is only stored. handleMessage passes every message straight to the listener,
     * whatever its what value.
     */
    final class ResultHandler<T> extends Handler {

        private WeakReference<T> activityRef;

        public ResultHandler(T activity) {
            activityRef = new WeakReference<>(activity);
        }


        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            String result = (String) msg.obj;
            // msg.obj is always a String here, because sendHandleMsg is the only sender shown.
            listener.onResult(result);
        }
    }

    /**
     * Returns "status hex" on status 1, and the status alone otherwise. Callers split the result
     * on the single space.
     */
    private static String decodePhoto(String str) {
        Log.i("strPhoto", str);
        // This is the output buffer for JniCall.a. On status 1 the whole buffer is hex-dumped,
        // whatever part of it was filled.
        byte[] photo = new byte[38862];
        // 十六进制字符串转为字节后交给本地库解码照片
        byte[] photoData = DigitalTrans.hexStringToByteReal(str);

        int status = JniCall.a(photoData, photo, 0);
        if (status == 1) {
            return status + " " + HexDump.toHexString(photo);
        } else {
            return status + "";
        }
    }

    /**
     * Acts only while reading is true. The running loop sees the cleared flag after its current
     * read, and that read is still delivered.
     */
    public void closeWhileRead() {
        if (reading){
            reading = false;
            readEnabled = true;
        }
    }

    /**
     * Blocks the caller, and it checks no connection first. It shares jsonFormat, and so shares
     * info and lastResult, with the asynchronous path. It returns the same strings that path would
     * post.
     */
    public String syncReadIdCard() {
        String result = DeviceManager.getStore().sendCommand("0420");
        result = jsonFormat(result);
        return result;
    }
}
