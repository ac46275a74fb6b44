/*
 * Exposes IC card operations. The reset goes through ComOperPro's cold-reset command and maps its
 * JSON reply to 0 or -1, while reading and writing are delegated one-to-one to ElectricityApp.
 * Both helpers are created in the constructor and kept for the object's life.
 */
package com.alrilor.t10seriallibrary.procotol;

import com.alrilor.t10seriallibrary.procotol.app.ElectricityApp;

import org.json.JSONException;
import org.json.JSONObject;

/***************
 *
 * 功能介绍：圈存工具类
 */

public class ElectricityPro {

    private ElectricityApp electricityApp;
    private ComOperPro comOperPro;

    public ElectricityPro() {
        this.electricityApp = new ElectricityApp();
        this.comOperPro = new ComOperPro();
    }

    /**
     * IC卡复位
     **/
    public int icCardReset() {
        try {
            // The reset uses all-"00" arguments. Any com other than "0000", including the
            // not-connected reply, returns -1, as does a reply that fails to parse, so 0 means
            // only a successful reset.
            JSONObject resetData = new JSONObject(comOperPro.cardColdReset("00", "00", "00"));
            if (!"0000".equals(resetData.getString("com"))) {
                return -1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * 圈存读卡
     **/
    public ElectricityApp.RevData icReadCard(String psw) {
        // psw is handed to ElectricityApp unchanged, and its RevData is returned as is.
        return electricityApp.readCard(psw);
    }

    /**
     * 获取用户编号
     **/
    public ElectricityApp.RevData icReadNo() {
        return electricityApp.readNo();
    }

    /**
     * 获取IC卡用户信息
     **/
    public ElectricityApp.RevData icReadInfo() {
        return electricityApp.readInfo();
    }

    /**
     * 读取圈存随机数
     **/
    public ElectricityApp.RevData icReadSeed() {
        return electricityApp.readSeed();
    }

    /**
     * 圈存写卡
     **/
    public int icWriteCard(String psw) {
        // The int result comes straight from ElectricityApp.writeCard and is not mapped here.
        return electricityApp.writeCard(psw);
    }
}
