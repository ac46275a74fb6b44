/*
 * Drives the buzzer, lights and key reading by sending fixed command codes and payloads through
 * DeviceManager's store and returning its reply string. Every method checks the connection first
 * and, if it is down, returns a fixed JSON reply with com "0XC009" without sending. All light
 * methods use command "0200" with a two-byte payload whose first byte picks the light and whose
 * second byte is 00 to turn it on or 01 to turn it off.
 */
package com.alrilor.t10seriallibrary.procotol;

import com.alrilor.t10seriallibrary.DeviceManager;

/**
 * 灯与语音
 */

public class VoiceLightsPro {

    /***
     * 蜂鸣器鸣响
     *
     * 指令格式: "0100", "00"
     */
    public String buzzStart() {
        if (! DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        // Buzzer on and off share command "0100" and differ only in payload, "00" here and "01" in
        // buzzStop.
        return DeviceManager.getStore().sendCommand("0100", "00");
    }

    /***
     * 蜂鸣器停止
     *
     * 指令格式："0100", "01"
     *
     * @return the state of buzz's operate
     */
    public String buzzStop() {
        if (! DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        return DeviceManager.getStore().sendCommand("0100", "01");
    }

    /***
     * 蜂鸣器设置声音间隔
     *
     * 指令格式 ： "0101", 十六进制间隔值
     *
     * @return the state of set interval value
     */
    public String buzzStart(String timeScale) {
        if (! DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        // timeScale must be a decimal string; it is sent as lowercase hex without padding, so "10"
        // becomes "a" and "255" becomes "ff", and a non-numeric value throws NumberFormatException
        // to the caller.
        return DeviceManager.getStore().sendCommand("0101", Integer.toHexString(Integer.parseInt(timeScale)));
    }

    /***
     * 亮蓝灯
     *
     * 指令格式： 0200, 0100
     *
     * @return 灯操作结果
     */
    public String blueLightOpen() {
        if (! DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        // Light byte 01 with 00 for on; blueLightClose sends 0101.
        return DeviceManager.getStore().sendCommand("0200", "0100");
    }

    /***
     * 灭蓝灯
     *
     * 指令格式： 0200, 0101
     *
     * @return  灯操作结果
     */
    public String blueLightClose() {
        if (! DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        return DeviceManager.getStore().sendCommand("0200", "0101");
    }

    /***
     * 亮红灯
     *
     * 指令格式： 0200, 0200
     *
     * @return 灯操作结果
     */
    public String redLightOpen() {
        if (! DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        // Red is light byte 02, following the same on and off pattern.
        return DeviceManager.getStore().sendCommand("0200", "0200");
    }

    /***
     * 灭红灯
     *
     * 指令格式： 0200, 0201
     *
     * @return 灯操作结果
     */
    public String redLightClose() {
        if (! DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        return DeviceManager.getStore().sendCommand("0200", "0201");
    }

    /***
     * 亮橙灯
     *
     * 指令格式： 0200, 0300
     *
     * @return 灯操作结果
     */
    public String orangeLightOpen() {
        if (! DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        // Orange is light byte 03 and green 04, each with 00 for on and 01 for off.
        return DeviceManager.getStore().sendCommand("0200", "0300");
    }

    /***
     * 灭橙灯
     *
     * 指令格式： 0200， 0301
     *
     * @return 灯操作结果
     */
    public String orangeLightClose() {
        if (! DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        return DeviceManager.getStore().sendCommand("0200","0301");
    }

    /***
     * 亮绿灯
     *
     * 指令格式： 0200, 0400
     *
     * @return 灯操作结果
     */
    public String greenLightOpen() {
        if (! DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        return DeviceManager.getStore().sendCommand("0200","0400");
    }

    /***
     * 灭绿灯
     *
     * 指令格式： 0200, 0401
     *
     * @return 灯操作结果
     */
    public String greenLightClose() {
        if (! DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        return DeviceManager.getStore().sendCommand("0200","0401");
    }

    /***
     * 亮所有灯
     *
     * 指令格式 "0200", "0000"
     *
     * @return 灯操作结果
     */
    public String allLightOpen() {
        if (! DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        // Light byte 00 addresses all lights at once; allLightClose sends 0001.
        return DeviceManager.getStore().sendCommand("0200","0000");
    }

    /***
     * 灭所有灯
     *
     * 指令格式 "0200", "0001"
     *
     * @return 灯操作结果
     */
    public String allLightClose() {
        if (! DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        return DeviceManager.getStore().sendCommand("0200", "0001");
    }

    /**
     * 获取键盘值 单次监测
     *
     * 指令格式 "0600", "10"
     */
    public String singleKey() {
        if (! DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        // A single key read uses command "0600" with "10"; continuousKey uses a separate command,
        // "0601" with "20", and both return the store's reply as is.
        return DeviceManager.getStore().sendCommand("0600", "10");
    }

    /**
     * 获取键盘值 循环监测
     *
     * 指令格式 "0601", "20"
     */
    public String continuousKey() {
        if (! DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        return DeviceManager.getStore().sendCommand("0601", "20");
    }




}
