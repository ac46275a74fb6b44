/*
 * Polls a card reader and calls a PBOC JNI library from Android background tasks. checkCard and
 * checkCardQPboc each start one polling AsyncTask. That task sends reader commands through
 * DeviceManager.getStore(), reads the JSON replies, and then either parses track data from the
 * reader or calls the JNI library. The public methods and both tasks share the running flag, the
 * amount and the check-card listener, and cancelOperation stops a poll by clearing running. Each
 * poll returns a nine-element Object array to onPostExecute, which reports it through
 * OnCheckCardListener.onCheckCard and clears the task field. execute runs a single named JNI
 * command and passes its outputs, as JSON text, to onPBOCListener.onResult.
 */
package com.alrilor.t10seriallibrary.procotol;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.alrilor.pboc.JNIAlrilorPboc;
import com.alrilor.t10seriallibrary.DeviceManager;
import com.alrilor.t10seriallibrary.inter.OnCheckCardListener;
import com.alrilor.t10seriallibrary.procotol.inter.onPBOCListener;
import com.alrilor.t10seriallibrary.utils.DigitalTrans;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Construct this on a thread that has a Looper, such as the main thread. messageHandler is created
 * in a field initializer with the no-argument Handler constructor, which binds to the current
 * thread's Looper and throws if there is none.
 */
public class PbocPro {
    /**
     * Non-null from the moment checkCard starts a task until that task's onPostExecute runs. While
     * it is set, checkCard starts no second task, and cancelOperation does not clear it.
     */
    private CheckCardTask checkTask; //检卡线程
    /**
     * Non-null while a QpbocCheckTask is pending or running. Unlike checkTask, cancelOperation
     * also clears it, so checkCardQPboc can then create a new task while the old one is still
     * finishing.
     */
    private QpbocCheckTask qpbocTask; //QPBOC检卡线程
    private JNIAlrilorPboc pbocJni; //PbocJNI类
    private OnCheckCardListener checkCardListener; // 刷卡监听对象
    private onPBOCListener listener; // PBOC监听对象
    /**
     * One flag shared by both polling tasks and cancelOperation. A poll loop keeps going only
     * while it is true, and every path that produces a result clears it first. Starting either
     * task therefore sets it for the other task as well.
     */
    private boolean running = false; // 运行标志
    /**
     * The task reads this value only when it reaches the JNI step, not when it starts. A second
     * checkCard call made before that point changes the amount the running task uses.
     */
    private int amount; //刷卡金额

    /**
     * 消息处理
     */
    private Handler messageHandler = new Handler() {

        // Runs on the Looper thread that created the handler. Only what 0 is ever sent, by
        // CheckCardTask. Its obj is a Boolean that is unboxed here, and checkCardListener is read
        // when the message is delivered, not when it was posted.
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    checkCardListener.onCheckCardExist((boolean) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 设置PBOC监听
     */
    public void setOnPBOCListener(onPBOCListener listener) {
        // JniCallTask.onPostExecute calls this listener without a null check, so set it before any
        // execute call finishes.
        this.listener = listener;
    }

    /**
     * QPBOC刷卡监听
     *
     * @param listener 刷卡监听
     * @param amount   刷卡金额
     */
    public void checkCardQPboc(OnCheckCardListener listener, int amount) {
        // The listener and amount are replaced even when a task is already running. That running
        // task reports to the new listener and may use the new amount.
        this.checkCardListener = listener;
        this.amount = amount;
        // At most one QpbocCheckTask is tracked at a time. A repeat call while one is running only
        // swaps the listener and the amount.
        if (qpbocTask == null) {
            qpbocTask = new QpbocCheckTask();
            // running must be true before execute, or the do-while loop would stop after its first
            // pass.
            running = true;
            // execute uses AsyncTask's default executor. Where that executor runs tasks one after
            // another, a JniCallTask queued behind a poll waits for the whole poll to finish.
            qpbocTask.execute();
        }
    }

    /**
     * PBOC刷卡监听
     *
     * @param listener 刷卡监听
     * @param amount   刷卡金额
     */
    public void checkCard(OnCheckCardListener listener, int amount) {
        this.checkCardListener = listener;
        this.amount = amount;
        // Same single-task rule as checkCardQPboc, but checkTask is only reset by
        // CheckCardTask.onPostExecute.
        if (checkTask == null) {
            checkTask = new CheckCardTask();
            running = true;
            checkTask.execute();
        }
    }

    /**
     * 取消操作
     */
    public void cancelOperation() {
        // A running task sees this at its next running check and, at the latest, after the current
        // pass. It then returns null, and its onPostExecute sends "0702" and calls
        // onCheckCard(true, false, ...). The listener can therefore receive this cancel callback
        // and a later one from the task.
        running = false;
        // Only the QPBOC task reference is dropped. A CheckCardTask still holds checkTask until
        // its own onPostExecute runs.
        qpbocTask = null;
        // Called synchronously on the caller's thread. It needs a listener already set by
        // checkCard or checkCardQPboc, otherwise checkCardListener is null.
        checkCardListener
                .onCheckCard(
                        false,
                        false,
                        "",
                        "",
                        "",
                        "",
                        false, "", "");
    }

    /**
     * 初始化与Pboc交互的JNI类
     */
    public PbocPro() {
        // The only assignment of pbocJni. Every JNI call from JniCallTask and from both polling
        // tasks goes through this one instance.
        this.pbocJni = new JNIAlrilorPboc();
    }

    /**
     * 执行PBOC指令
     *
     * @param params 指令名及其参数
     */
    public void execute(String... params) {
        // params[0] picks the command. ICCardInfo and GenARQC read params[1] and params[2],
        // GetTxDetail reads params[1], and ARPCExeICScript reads params[1] to params[5]. A missing
        // index throws inside doInBackground.
        new JniCallTask().execute(params);
    }

    /**
     * Runs one JNI command off the main thread. It returns the command's output buffers as a JSON
     * object string, or "" for an unknown command or when building the JSON fails.
     */
    final class JniCallTask extends AsyncTask<String, String, String> {

        @Override
        protected final String doInBackground(String... params) {

            // Stays "" when the command name matches no branch, and that "" is still delivered to
            // onResult.
            String result = "";
            String command = params[0];
            if (command.equals("ICCardInfo")) {// 获取IC卡初始化信息
                int ret = -1;
                char[] CardInfo = new char[1024]; // IC卡信息
                char[] ICType = new char[50]; // IC卡类型
                char[] AppData = new char[8192]; // App数据 ,通常为TLV串
                char[] ErrMsg = new char[256]; // 错误信息，无错误则返回空
                JSONObject tempJo = new JSONObject();
                if (pbocJni != null) {
                    ret = pbocJni.jniDcGetICCardInfo(params[1].toCharArray(),
                            params[2].toCharArray(), CardInfo, ICType, AppData, ErrMsg);
                }
                // ret starts at -1, so only a 0 returned by the native call takes the success
                // branch.
                if (ret == 0) {
                    try {
                        tempJo.put("AppData", String.valueOf(AppData).trim());
                        tempJo.put("CardInfo", String.valueOf(CardInfo).trim());
                        tempJo.put("iCType", String.valueOf(ICType).trim());
                        tempJo.put("ErrMsg", String.valueOf(ErrMsg).trim());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // On a JSONException the caller gets "" instead of a partly filled object.
                        return "";
                    }
                    result = tempJo.toString();
                } else {

                    try {
                        tempJo.put("AppData", String.valueOf(AppData).trim());
                        // On failure only CardInfo is forced to "". AppData, iCType and ErrMsg
                        // still carry whatever the native call wrote, so ErrMsg can explain the
                        // failure.
                        tempJo.put("CardInfo", "");
                        tempJo.put("iCType", String.valueOf(ICType).trim());
                        tempJo.put("ErrMsg", String.valueOf(ErrMsg).trim());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "";
                    }
                    result = tempJo.toString();
                }
            } else if (command.equals("GetTxDetail")) {// 获取交易明细
                int ret = -1;
                char[] TxDetail = new char[4096]; // 交易数据
                char[] ICType = new char[50]; // IC卡类型
                char[] ErrMsg = new char[256]; // 错误信息，无错误则返回空
                JSONObject tempJo = new JSONObject();
                // GetTxDetail passes only params[1] as input. Its three outputs are handled the
                // same way as for ICCardInfo.
                if (pbocJni != null) {
                    ret = pbocJni.jniDcGetTxDetail(params[1].toCharArray(),
                            TxDetail, ICType, ErrMsg);
                }
                if (ret == 0) {
                    try {
                        tempJo.put("TxDetail", String.valueOf(TxDetail).trim());
                        tempJo.put("iCType", String.valueOf(ICType).trim());
                        tempJo.put("ErrMsg", String.valueOf(ErrMsg).trim());

                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "";
                    }
                    result = tempJo.toString();
                } else {
                    try {
                        // On failure TxDetail is blanked, while the card type and error text are
                        // kept.
                        tempJo.put("TxDetail", "");
                        tempJo.put("iCType", String.valueOf(ICType).trim());
                        tempJo.put("ErrMsg", String.valueOf(ErrMsg).trim());

                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "";
                    }
                    result = tempJo.toString();
                }
            } else if (command.equals("GenARQC")) {// 生成ARQC数据包
                int ret = -1;
                char[] ARQC = new char[1024]; // 55域数据
                char[] ARQCLen = new char[50]; // 55域数据长度
                char[] CardNum = new char[30]; // 卡号
                char[] CardNumLen = new char[4]; // 卡号长度
                char[] TwoTrack = new char[70]; // 二磁道数据
                char[] TwoTrackLen = new char[4]; // 二磁道长度
                char[] AppNum = new char[8]; // 应用序列号
                char[] AppNumLen = new char[4]; // 应用序列号长度
                char[] ICType = new char[50]; // 卡类型
                char[] ErrMsg = new char[256]; // 错误信息，无错误则返回空字符

                JSONObject tempJo = new JSONObject();
                // The same native call that CheckCardTask makes with its own built transaction
                // string. Here, though, both inputs come straight from the caller.
                if (pbocJni != null) {
                    ret = pbocJni.jniDcGenARQC(params[1].toCharArray(),
                            params[2].toCharArray(), ARQC, ARQCLen, CardNum,
                            CardNumLen, TwoTrack, TwoTrackLen, AppNum,
                            AppNumLen, ICType, ErrMsg);
                }
                if (ret == 0) {
                    try {
                        tempJo.put("aRQC", String.valueOf(ARQC).trim());
                        tempJo.put("aRQCLen", String.valueOf(ARQCLen).trim());
                        tempJo.put("CardNum", String.valueOf(CardNum).trim());
                        tempJo.put("CardNumLen", String.valueOf(CardNumLen).trim());
                        tempJo.put("TwoTrack", String.valueOf(TwoTrack).trim());
                        tempJo.put("TwoTrackLen", String.valueOf(TwoTrackLen).trim());
                        tempJo.put("AppNum", String.valueOf(AppNum).trim());
                        tempJo.put("AppNumLen", String.valueOf(AppNumLen).trim());
                        tempJo.put("iCType", String.valueOf(ICType).trim());
                        tempJo.put("ErrMsg", String.valueOf(ErrMsg).trim());

                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "";
                    }
                    result = tempJo.toString();
                } else {

                    try {
                        // On failure every card output is blanked, and only iCType and ErrMsg come
                        // from the library.
                        tempJo.put("aRQC", "");
                        tempJo.put("aRQCLen", "");
                        tempJo.put("CardNum", "");
                        tempJo.put("CardNumLen", "");
                        tempJo.put("TwoTrack", "");
                        tempJo.put("TwoTrackLen", "");
                        tempJo.put("AppNum", "");
                        tempJo.put("AppNumLen", "");
                        tempJo.put("iCType", String.valueOf(ICType).trim());
                        tempJo.put("ErrMsg", String.valueOf(ErrMsg).trim());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "";
                    }
                    result = tempJo.toString();
                }
            } else if (command.equals("ARPCExeICScript")) {// ARPC认证并执行发卡行脚本
                int ret = -1;
                char[] tC = new char[1024]; // 发卡行授权后55域数据
                char[] ScriptResult = new char[512]; // 脚本执行结果
                char[] ErrMsg = new char[256]; // 错误信息，无错误则返回空
                JSONObject tempJo = new JSONObject();
                if (pbocJni != null) {
                    // All five inputs are passed in order as char arrays. Fewer than six params
                    // throws ArrayIndexOutOfBoundsException before any native call is made.
                    ret = pbocJni.jniDcARPCExeICScript(params[1].toCharArray(),
                            params[2].toCharArray(), params[3].toCharArray(),
                            params[4].toCharArray(), params[5].toCharArray(),
                            tC, ScriptResult, ErrMsg);
                }
                if (ret == 0) {
                    try {
                        tempJo.put("tC", String.valueOf(tC).trim());
                        tempJo.put("ScriptResult",String.valueOf(ScriptResult).trim());
                        tempJo.put("ErrMsg", String.valueOf(ErrMsg).trim());

                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "";
                    }
                    result = tempJo.toString();
                } else {
                    try {
                        tempJo.put("tC", "");
                        // Unlike tC, ScriptResult is kept on failure, so the caller still sees any
                        // script result the library reported.
                        tempJo.put("ScriptResult", String.valueOf(ScriptResult).trim());
                        tempJo.put("ErrMsg", String.valueOf(ErrMsg).trim());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "";
                    }
                    result = tempJo.toString();
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread. The listener gets either the JSON text or "".
            listener.onResult(result);
        }
    }

    /**
     * PBOC检卡线程
     */
    final class CheckCardTask extends AsyncTask<Object, Object, Object[]> {

        /**
         * 注意readCard的时候不要发送任何命令
         */
        @Override
        protected final Object[] doInBackground(Object... params) {
            // The poll budget in milliseconds. Each pass subtracts its real elapsed time,
            // including the 1000 ms sleep. For example, 200 ms of commands plus 1000 ms of sleep
            // is 1200 ms a pass, so about 25 passes fit.
            int sumTime = 30000;/** 轮寻刷卡总时间 */
            long timeStart = 0;
            do {
                // 开始计时
                timeStart = SystemClock.elapsedRealtime();
                // A return inside this try still runs the finally block. Every result is therefore
                // handed back only after one more 1000 ms sleep.
                try {
                    /** 检卡 */
                    JSONObject jResult = new JSONObject(DeviceManager.getStore().sendCommandWithPara("0300", "00", 5));
                    // A reply missing the "com" key makes getString throw JSONException, which
                    // stops the poll through the catch below.
                    String status = jResult.getString("com");
                    // The check reply takes one of three ways. "0302" goes on to the "0401"
                    // search, "0000" while running goes straight to the ARQC step, and any other
                    // reply ends the poll as no card.
                    if (status.equals("0302")) {
                        /** 0302 M1剁卡 */
                        Message msg = new Message();
                        // Sends false to onCheckCardExist before the search, so the listener is
                        // told through the handler on its Looper thread.
                        msg.what = 0;
                        msg.obj = false;
                        messageHandler.sendMessage(msg);
                        /** 寻卡 */
                        JSONObject jPiccResult = new JSONObject(
                                DeviceManager.getStore().sendCommandWithPara("0401", "52", 5));
                        String piccStatus = jPiccResult.getString("com");
                        // After the search, "0402" reads track data with "0703", "0000" while
                        // running runs the JNI debit, and anything else fails.
                        if (piccStatus.equals("0402")) {
                            /** 刷卡过程, 读卡信息 */
                            JSONObject jICResult = new JSONObject(
                                    DeviceManager.getStore().sendCommand("0703", 5));
                            String icStatus = jICResult.getString("com");
                            // If running was cleared by cancelOperation, a "0000" reply skips
                            // every branch below, since it is none of 0703, 0704 or 0705. The loop
                            // then exits and returns null.
                            if (icStatus.equals("0000") && running) {
                                /** 成功读取到卡 */
                                String message = jICResult.getString("para");
                                // 卡号长度
                                int iCardNoLen = DigitalTrans.hexStringToAlgorism(message.substring(0, 2)) * 2;
                                // 卡号
                                String sCardNo = iCardNoLen == 0 ? ""
                                        : message.substring(2, 2 + iCardNoLen);
                                // 二磁道数据长度
                                int i2TrackDataLen = DigitalTrans.hexStringToAlgorism(message.substring(
                                        iCardNoLen + 2, iCardNoLen + 2 + 2)) * 2;
                                // 二磁道数据
                                String s2TrackData = i2TrackDataLen == 0 ? ""
                                        : message.substring(3 + 1 + iCardNoLen,
                                        3 + 1 + iCardNoLen + i2TrackDataLen);
                                // 三磁道数据长度
                                int i3TrackDataLen = DigitalTrans.hexStringToAlgorism(message.substring(
                                        iCardNoLen + 2 + 2 + i2TrackDataLen,
                                        iCardNoLen + 2 + 2 + i2TrackDataLen + 2)) * 2;
                                // 三磁道数据
                                String s3TrackData = i3TrackDataLen == 0 ? ""
                                        : message.substring(
                                        3 + 1 + iCardNoLen
                                                + i2TrackDataLen + 2,
                                        3 + 1
                                                + iCardNoLen
                                                + i2TrackDataLen
                                                + 2
                                                + i3TrackDataLen);
                                // para is read as length-prefixed fields. Each has a two-char
                                // prefix whose hexStringToAlgorism value, doubled, is the field
                                // length in chars, and 3 + 1 equals 2 + 2, so each field starts
                                // right after its prefix. Example: a prefix giving 4 puts the card
                                // number at chars 2–10 and the track-two prefix at 10–12. If that
                                // prefix gives 10, track two is chars 12–32 and the track-three
                                // prefix is 32–34. A para that is too short throws
                                // StringIndexOutOfBoundsException, which the JSONException catch
                                // does not handle.
                                running = false;
                                // M1卡
                                String sM1CardNo = sCardNo.equals("") ? ""
                                        : DigitalTrans
                                        .AsciiStringToString(sCardNo);
                                // 二磁道
                                String trackTwo = s2TrackData.equals("") ? ""
                                        : DigitalTrans
                                        .AsciiStringToString(s2TrackData);
                                // 三磁道
                                String trackThree = s3TrackData.equals("") ? ""
                                        : DigitalTrans
                                        .AsciiStringToString(s3TrackData);
                                // 二磁道 "=" 之前的卡号
                                String cardNumber = "";
                                // cardNumber is the text before the first "=" with its first
                                // character dropped, so "X1234=5678" gives "1234". The converted
                                // track needs at least one character before "=", or substring(1)
                                // throws.
                                if (!trackTwo.equals("")) {
                                    String secondTrack[] = trackTwo.split("=");
                                    String control = secondTrack[0];
                                    cardNumber = control.substring(1);
                                }
                                // A success result from track data. Index 6 is false here and the
                                // last two slots are empty, whereas the JNI paths set index 6
                                // true.
                                return new Object[]{true, true, cardNumber,
                                        sM1CardNo, trackTwo, trackThree, false,
                                        "", ""};
                            } else if (icStatus.equals("0703") || icStatus.equals("0704")) {
                                // 设备回复卡片已剁卡
                                JSONObject jResult_PiccRemove = new JSONObject(
                                        DeviceManager.getStore().sendCommand("0701", 5));
                                // For "0703" or "0704" the task sends "0701". If that reply is
                                // "0000" nothing is returned, and polling goes on until the card
                                // changes state or the time budget runs out.
                                String status_PiccRemove = jResult_PiccRemove
                                        .getString("com");
                                // A failed "0701" counts as a result only while running. After a
                                // cancel the loop simply exits with null.
                                if (!status_PiccRemove.equals("0000")
                                        && running) {
                                    // 剁卡命令发送失败
                                    running = false;
                                    return new Object[]{true, false, null, null, null, null, false,
                                            "", ""};
                                }
                                // 这里也还有未剁卡，等待时间完毕返回卡片超时的时候啊
                            } else if (icStatus.equals("0705")) {
                                // 这里设备回复未剁卡
                            } else if (running) {
                                // 这里是失败
                                running = false;
                                // Any other code from "0703" ends the poll at once as a failure.
                                return new Object[]{true, false, null, null, null, null, false, "", ""};
                            }
                        } else if (piccStatus.equals("0000") && running) {
                            /** 发送激活非接触卡命令 */
                            /** 发送 0702 剁卡命令 */
                            DeviceManager.getStore().sendCommand("0702", 5);
                            /** 这里调用 JNI */
                            int ret = -1;
                            // Left-pads the amount with zeros to 12 chars. For example, 1500
                            // becomes "000000001500", while -5 becomes "0000000000-5", because the
                            // sign is kept in place.
                            String mon = String.valueOf(amount);
                            if (mon.length() < 12) {
                                int len = 12 - mon.length();
                                for (int i = 0; i < len; i++) {
                                    mon = "0" + mon;
                                }
                            }
                            char Amount[] = mon.toCharArray();
                            // No cashback flag is passed; the library gets an empty array.
                            char CashbackAmountFlag[] = "".toCharArray();
                            char aRQC[] = new char[1024];//55
                            char CardNum[] = new char[30];
                            char CardNumLen[] = new char[4];
                            char TwoTrack[] = new char[70];
                            char TwoTrackLen[] = new char[4];
                            char AppNum[] = new char[8];
                            char AppNumLen[] = new char[4];
                            char ICType[] = new char[50];
                            char ErrMsg[] = new char[256];
                            if (pbocJni != null) {
                                ret = pbocJni.jniDcQpbocDebit(CashbackAmountFlag, Amount, aRQC, CardNum, CardNumLen,
                                        TwoTrack, TwoTrackLen, AppNum,
                                        AppNumLen, ICType, ErrMsg);
                            }
                            // This path accepts a return of 11 as well as 0, whereas
                            // QpbocCheckTask accepts only 0.
                            if (ret == 0 || ret == 11) {
                                String cardNumber = String.copyValueOf(CardNum).replace("F", "").trim();
                                String appNumber = String.copyValueOf(AppNum).trim();
                                String trackTwo = String.copyValueOf(TwoTrack).trim();
                                String arqcData = String.copyValueOf(aRQC).trim();
                                // If a cancel arrived during the native call, the card data is
                                // dropped and the loop ends with null.
                                if (running) {
                                    running = false;
                                    return new Object[]{true, true, cardNumber, "",
                                            trackTwo, "", true,
                                            arqcData, appNumber};
                                }
                            } else if (running) {
                                // 这里是失败
                                running = false;
                                return new Object[]{true, false, null, null, null, null, true, "", ""};
                            }
                        } else {
                            // A search reply other than "0402" or "0000" fails. Index 6 is true
                            // here, while the unknown-check-reply branch uses false.
                            if (running) {
                                running = false;
                                return new Object[]{true, false, null, null, null, null, true, "", ""};
                            }
                        }
                    } else if (status.equals("0000") && running) {
                        /** 剁卡成功 */
                        /** 检卡成功发送信号 */
                        Message msg = new Message();
                        // true tells onCheckCardExist that a card was detected, before the slower
                        // ARQC step runs.
                        msg.what = 0;
                        msg.obj = true;
                        messageHandler.sendMessage(msg);
                        /** 发送 0702 剁卡命令 */
                        DeviceManager.getStore().sendCommand("0702", 5);
                        /** 这里调用 JNI */
                        int ret = -1;
                        // Same 12-char zero padding as the search path.
                        String mon = String.valueOf(amount);
                        if (mon.length() < 12) {
                            int len = 12 - mon.length();
                            for (int i = 0; i < len; i++) {
                                mon = "0" + mon;
                            }
                        }
                        // The formatter uses the default locale and time zone. Splitting on the
                        // single space gives parts[0] as the six-digit date and parts[1] as the
                        // six-digit time.
                        SimpleDateFormat format = new SimpleDateFormat("yyMMdd HHmmss");
                        String startTime = format.format(new Date());
                        String[] parts = startTime.split(" ");
                        // Each segment is a letter, three digits and then a value; the digits give
                        // the value's length in chars. So P012 carries the 12-char amount, S006
                        // the date, U006 the time and W007 the 7-char "QFXTest". With amount 1500
                        // the string starts "P012000000001500Q012000000000000R003156S006".
                        String qfxStr = "P012" + mon + "Q012000000000000R003156S006"
                                + parts[0] + "T00296U006" + parts[1] + "W007QFXTest";
                        char TxData[] = qfxStr.toCharArray();
                        // No extra data is sent to the library.
                        char ExtraData[] = "".toCharArray();
                        char aRQC[] = new char[1024];//55
                        char aRQCLen[] = new char[50];
                        char CardNum[] = new char[30];
                        char CardNumLen[] = new char[4];
                        char TwoTrack[] = new char[70];
                        char TwoTrackLen[] = new char[4];
                        char AppNum[] = new char[8];
                        char AppNumLen[] = new char[4];
                        char ICType[] = new char[50];
                        char ErrMsg[] = new char[256];
                        if (pbocJni != null) {
                            ret = pbocJni.jniDcGenARQC(TxData, ExtraData, aRQC, aRQCLen, CardNum,
                                    CardNumLen, TwoTrack, TwoTrackLen, AppNum, AppNumLen, ICType, ErrMsg);
                        }
                        // Only 0 counts as success for GenARQC on this path.
                        if (ret == 0) {
                            String cardNumber = String.copyValueOf(CardNum).replace("F", "").trim();
                            String appNumber = String.copyValueOf(AppNum).trim();
                            String trackTwo = String.copyValueOf(TwoTrack).trim();
                            String arqcData = String.copyValueOf(aRQC).trim();
                            if (running) {
                                running = false;
                                return new Object[]{true, true, cardNumber, "",
                                        trackTwo, "", true,
                                        arqcData, appNumber};
                            }
                        } else if (running) {
                            // 这里是失败
                            running = false;
                            return new Object[]{true, false, null, null, null, null, true, "", ""};
                        }
                    } else {
                        /** 发送未检到卡信号 */
                        Message msg = new Message();
                        // An unknown check reply reports false to onCheckCardExist and, while
                        // running, fails with index 6 false.
                        msg.what = 0;
                        msg.obj = false;
                        messageHandler.sendMessage(msg);
                        // When cancelled, no array is returned; the loop exits and onPostExecute
                        // reports no card.
                        if (running) {
                            running = false;
                            return new Object[]{true, false, null, null, null, null, false, "", ""};
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply stops polling. doInBackground then returns null, which
                    // onPostExecute reports as no card.
                    running = false;
                    e.printStackTrace();
                } finally {
                    /** 每次执行任务暂停1000毫秒 */
                    SystemClock.sleep(1000);/** 每隔一秒寻一次卡 */
                }
                // The elapsed time includes the finally sleep, because the finally block runs
                // before this line.
                sumTime -= SystemClock.elapsedRealtime() - timeStart;/** 剩余时间 */
                // Once the budget reaches zero or below, the loop ends without a card and null is
                // returned.
                if (sumTime <= 0) {
                    running = false;
                }
            } while (running);
            // null covers a timeout, a cancel, and a JSONException.
            return null;
        }

        @Override
        protected final void onPostExecute(Object[] result) {
            super.onPostExecute(result);
            try {
                // Runs on the main thread. A null result becomes "0702" followed by
                // onCheckCard(true, false, null, ...).
                if (result != null) {
                    // Indexes 0, 1 and 6 are unboxed, so they must be Booleans. Indexes 2 to 5
                    // keep null as null, while 7 and 8 always hold strings in the arrays built
                    // above.
                    checkCardListener.onCheckCard((Boolean) result[0],
                            (Boolean) result[1],
                            result[2] == null ? null : String.valueOf(result[2]),
                            result[3] == null ? null : String.valueOf(result[3]),
                            result[4] == null ? null : String.valueOf(result[4]),
                            result[5] == null ? null : String.valueOf(result[5]),
                            (boolean) result[6], String.valueOf(result[7]), String.valueOf(result[8]));
                    // A failure result is reported first, and then "0702" is sent.
                    if (!(Boolean) result[1]) { // 如果操作失败，剁卡
                        DeviceManager.getStore().sendCommand("0702", 5);
                    }
                } else {
                    // 剁卡
                    DeviceManager.getStore().sendCommand("0702", 5);
                    /** 回调没刷到卡 */
                    checkCardListener.onCheckCard(true, false, null,
                            null, null, null, false, "", "");
                }
            } finally {
                // Cleared in finally, so even a listener that throws does not block the next
                // checkCard call.
                checkTask = null;
            }
        }
    }

    /**
     * QPBOC检卡线程
     */
    final class QpbocCheckTask extends AsyncTask<Object, Object, Object[]> {

        /**
         * 注意readCard的时候不要发送任何命令
         */
        @Override
        protected final Object[] doInBackground(Object... params) {
            // A 6000 ms budget with a 100 ms sleep. For example, 100 ms of commands plus 100 ms of
            // sleep is 200 ms a pass, giving about 30 passes.
            int sumTime = 6000;/** 轮寻刷卡总时间 */
            long timeStart = 0;
            do {
                // 获取开始计时
                timeStart = SystemClock.elapsedRealtime();
                try {
                    /** 检卡 */
                    JSONObject jResult = new JSONObject(DeviceManager.getStore().sendCommandWithPara("0300", "00", 5));
                    String status = jResult.getString("com");
                    // Same reply handling as CheckCardTask, but no onCheckCardExist messages are
                    // sent. The "0000" check path also calls jniDcQpbocDebit instead of building a
                    // GenARQC transaction.
                    if (status.equals("0302")) {
                        /** 0302M1剁卡 */
                        /** 寻卡 */
                        JSONObject jPiccResult = new JSONObject(
                                DeviceManager.getStore().sendCommandWithPara("0401", "52", 5));
                        String piccStatus = jPiccResult.getString("com");
                        if (piccStatus.equals("0402")) {
                            // 刷卡过程, 读卡信息
                            JSONObject jICResult = new JSONObject(
                                    DeviceManager.getStore().sendCommand("0703", 5));
                            String icStatus = jICResult.getString("com");
                            // A cancel makes a "0000" reply fall through every branch, so the loop
                            // exits with null.
                            if (icStatus.equals("0000") && running) {
                                /** 成功读取到卡 */
                                String message = jICResult.getString("para");
                                // 卡号长度
                                int iCardNoLen = DigitalTrans.hexStringToAlgorism(message.substring(0, 2)) * 2;
                                // 卡号
                                String sCardNo = iCardNoLen == 0 ? ""
                                        : message.substring(2, 2 + iCardNoLen);
                                // 二磁道数据长度
                                int i2TrackDataLen = DigitalTrans.hexStringToAlgorism(message.substring(
                                        iCardNoLen + 2, iCardNoLen + 2 + 2)) * 2;
                                // 二磁道数据
                                String s2TrackData = i2TrackDataLen == 0 ? ""
                                        : message.substring(3 + 1 + iCardNoLen,
                                        3 + 1 + iCardNoLen + i2TrackDataLen);
                                // 三磁道数据长度
                                int i3TrackDataLen = DigitalTrans.hexStringToAlgorism(message.substring(
                                        iCardNoLen + 2 + 2 + i2TrackDataLen,
                                        iCardNoLen + 2 + 2 + i2TrackDataLen + 2)) * 2;
                                // 三磁道数据
                                String s3TrackData = i3TrackDataLen == 0 ? ""
                                        : message.substring(
                                        3 + 1 + iCardNoLen
                                                + i2TrackDataLen + 2,
                                        3 + 1
                                                + iCardNoLen
                                                + i2TrackDataLen
                                                + 2
                                                + i3TrackDataLen);
                                // para uses the same length-prefixed layout as in CheckCardTask,
                                // with the same offsets.
                                running = false;
                                // M1卡
                                String sM1CardNo = sCardNo.equals("") ? ""
                                        : DigitalTrans
                                        .AsciiStringToString(sCardNo);
                                // 二磁道
                                String trackTwo = s2TrackData.equals("") ? ""
                                        : DigitalTrans
                                        .AsciiStringToString(s2TrackData);
                                // 三磁道
                                String trackThree = s3TrackData.equals("") ? ""
                                        : DigitalTrans
                                        .AsciiStringToString(s3TrackData);
                                // 二磁道 "=" 之前的卡号
                                String cardNumber = "";
                                if (!trackTwo.equals("")) {
                                    String secondTrack[] = trackTwo.split("=");
                                    String control = secondTrack[0];
                                    // The first char before "=" is dropped, as in CheckCardTask.
                                    cardNumber = control.substring(1);
                                }
                                return new Object[]{true, true, cardNumber,
                                        sM1CardNo, trackTwo, trackThree, false,
                                        "", ""};
                            } else if (icStatus.equals("0703") || icStatus.equals("0704")) {
                                // 设备回复卡片已剁卡
                                JSONObject jResult_PiccRemove = new JSONObject(
                                        DeviceManager.getStore().sendCommand("0701", 5));
                                String status_PiccRemove = jResult_PiccRemove
                                        .getString("com");
                                if (!status_PiccRemove.equals("0000")
                                        && running) {
                                    // 剁卡命令发送失败
                                    running = false;
                                    return new Object[]{true, false, null, null, null, null, false,
                                            "", ""};
                                }
                                // 这里也还有未剁卡，等待时间完毕返回卡片超时的时候啊
                            } else if (icStatus.equals("0705")) {
                                // 这里设备回复未剁卡
                            } else if (running) {
                                // 这里是失败
                                running = false;
                                return new Object[]{true, false, null, null, null, null, false, "", ""};
                            }
                        } else if (piccStatus.equals("0000") && running) {
                            /** 发送激活非接触卡命令 */
                            /** 发送 0702 剁卡命令 */
                            DeviceManager.getStore().sendCommand("0702", 5);
                            /** 这里调用 JNI */
                            int ret = -1;
                            // No cashback flag is passed, and the amount below is zero-padded to
                            // 12 chars.
                            char CashbackAmountFlag[] = "".toCharArray();
                            String mon = String.valueOf(amount);
                            if (mon.length() < 12) {
                                int len = 12 - mon.length();
                                for (int i = 0; i < len; i++) {
                                    mon = "0" + mon;
                                }
                            }
                            char Amount[] = mon.toCharArray();
                            char aRQC[] = new char[1024];
                            char CardNum[] = new char[30];
                            char CardNumLen[] = new char[4];
                            char TwoTrack[] = new char[70];
                            char TwoTrackLen[] = new char[4];
                            char AppNum[] = new char[8];
                            char AppNumLen[] = new char[4];
                            char ICType[] = new char[50];
                            char ErrMsg[] = new char[256];
                            if (pbocJni != null) {
                                ret = pbocJni.jniDcQpbocDebit(CashbackAmountFlag, Amount, aRQC, CardNum, CardNumLen,
                                        TwoTrack, TwoTrackLen,
                                        AppNum, AppNumLen, ICType, ErrMsg);
                            }
                            // Only 0 counts as success here. A return of 11, which CheckCardTask
                            // accepts, fails on this path.
                            if (ret == 0) {
                                // Every uppercase F is removed and the zero tail is trimmed, as in
                                // CheckCardTask.
                                String cardNumber = String.valueOf(CardNum).replace("F", "").trim();
                                String appNumber = String.valueOf(AppNum).trim();
                                String trackTwo = String.valueOf(TwoTrack).trim();
                                String arqcData = String.valueOf(aRQC).trim();
                                if (running) {
                                    running = false;
                                    return new Object[]{true, true, cardNumber, "", trackTwo,
                                            "", true, arqcData, appNumber};
                                }
                            } else if (running) {
                                // 这里是失败
                                running = false;
                                return new Object[]{true, false, null, null, null, null, true, "", ""};
                            }
                        } else {
                            // An unexpected search reply fails with index 6 true.
                            if (running) {
                                running = false;
                                return new Object[]{true, false, null, null, null, null, true, "", ""};
                            }
                        }
                    } else if (status.equals("0000") && running) {
                        /** 剁卡成功 */
                        /** 发送 0702 剁卡命令 */
                        DeviceManager.getStore().sendCommand("0702", 5);
                        /** 调用 JNI */
                        int ret = -1;
                        char CashbackAmountFlag[] = "".toCharArray();
                        String mon = String.valueOf(amount);
                        if (mon.length() < 12) {
                            int len = 12 - mon.length();
                            for (int i = 0; i < len; i++) {
                                mon = "0" + mon;
                            }
                        }
                        char Amount[] = mon.toCharArray();
                        char aRQC[] = new char[1024];
                        char CardNum[] = new char[30];
                        char CardNumLen[] = new char[4];
                        char TwoTrack[] = new char[70];
                        char TwoTrackLen[] = new char[4];
                        char AppNum[] = new char[8];
                        char AppNumLen[] = new char[4];
                        char ICType[] = new char[50];
                        char ErrMsg[] = new char[256];
                        if (pbocJni != null) {
                            ret = pbocJni.jniDcQpbocDebit(CashbackAmountFlag, Amount, aRQC, CardNum,
                                    CardNumLen, TwoTrack, TwoTrackLen, AppNum,
                                    AppNumLen, ICType, ErrMsg);
                        }
                        // Only 0 counts as success on this path as well.
                        if (ret == 0) {
                            String cardNumber = String.valueOf(CardNum).replace("F", "").trim();
                            String appNumber = String.valueOf(AppNum).trim();
                            String trackTwo = String.valueOf(TwoTrack).trim();
                            String arqcData = String.valueOf(aRQC).trim();
                            if (running) {
                                running = false;
                                return new Object[]{true, true, cardNumber, "", trackTwo,
                                        "", true, arqcData, appNumber};
                            }
                        } else if (running) {
                            // 这里是失败
                            running = false;
                            return new Object[]{true, false, null, null, null, null, true, "", ""};
                        }
                    } else {
                        // Any other check reply fails at once with index 6 false, without waiting
                        // for the budget to run out.
                        if (running) {
                            running = false;
                            return new Object[]{true, false, null, null, null, null, false, "", ""};
                        }
                    }
                } catch (JSONException e) {
                    // A JSONException ends the poll, and the null result is reported as no card.
                    running = false;
                    e.printStackTrace();
                } finally {
                    /** 每隔0.1秒寻卡 */
                    SystemClock.sleep(100);
                }
                // Includes the 100 ms sleep, since the finally block has already run.
                sumTime -= SystemClock.elapsedRealtime() - timeStart;/** 剩余时间 */
                if (sumTime <= 0) {
                    running = false;
                }
            } while (running);
            // null means a timeout, a cancel, or a reply that could not be read as JSON.
            return null;
        }

        @Override
        protected final void onPostExecute(Object[] result) {
            super.onPostExecute(result);
            try {
                if (result != null) {
                    // Unpacks the nine-slot array the same way as CheckCardTask.onPostExecute.
                    checkCardListener.onCheckCard((Boolean) result[0],
                            (Boolean) result[1],
                            result[2] == null ? null : String.valueOf(result[2]),
                            result[3] == null ? null : String.valueOf(result[3]),
                            result[4] == null ? null : String.valueOf(result[4]),
                            result[5] == null ? null : String.valueOf(result[5]),
                            (boolean) result[6], String.valueOf(result[7]), String.valueOf(result[8]));
                    // As with checkCard, "0702" is sent after a failure has been reported.
                    if (!(Boolean) result[1]) { // 如果操作失败，剁卡
                        DeviceManager.getStore().sendCommand("0702", 5);
                    }
                } else {
                    // 剁卡
                    DeviceManager.getStore().sendCommand("0702", 5);
                    /** 回调没刷到卡 */
                    checkCardListener.onCheckCard(true, false, null,
                            null, null, null, false, "", "");
                }
            } finally {
                // Cleared even if the listener throws, so checkCardQPboc can start a new task
                // afterwards.
                qpbocTask = null;
            }
        }
    }
}
