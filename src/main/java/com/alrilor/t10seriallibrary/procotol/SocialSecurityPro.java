/*
 * Gates the card operations of SocialSecurityApp on the device connection. Each of the five
 * methods returns a fixed JSON reply with com "0XC009" when the store reports no connection, and
 * otherwise returns the app's result string unchanged, letting its IOException or JSONException
 * reach the caller.
 */
package com.alrilor.t10seriallibrary.procotol;

import com.alrilor.t10seriallibrary.DeviceManager;
import com.alrilor.t10seriallibrary.procotol.app.SocialSecurityApp;

import java.io.IOException;

import org.json.JSONException;

public class SocialSecurityPro {

    /**
     * One SocialSecurityApp, built in the constructor, serves every call made on this instance.
     */
    private SocialSecurityApp socialSecurityApp;

    public SocialSecurityPro() {
        this.socialSecurityApp = new SocialSecurityApp();
    }

    /**
     * 获取卡基础信息
     *
     * @return 返回卡信息
     * @throws IOException
     * @throws JSONException
     */
    public String cardInfo() throws IOException, JSONException {
        // The connection is checked on every call, not once at construction.
        if (! DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        return socialSecurityApp.cardInfo();
    }

    /**
     * 获取卡片详细信息
     *
     * @return 返回卡片详细信息
     * @throws IOException
     * @throws JSONException
     */
    public String cardDetailInfo() throws IOException, JSONException {
        if (! DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        return socialSecurityApp.cardDetailInfo();
    }

    /**
     * 更改社保卡卡片密码，用户输入密码形式
     *
     * @param oldPassword 原密码
     * @param newPassword 新密码
     * @throws IOException
     * @throws JSONException
     */
    public String cardAlterPassword(String oldPassword, String newPassword) throws IOException, JSONException {
        if (! DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        // Both passwords are passed on as given; no checks are made here.
        return socialSecurityApp.cardAlterPassword(oldPassword, newPassword);
    }

    /**
     * 获取卡片详细信息
     *
     * @return 返回卡片详细信息
     * @throws IOException
     * @throws JSONException
     */
    public String cardDetailInfoNoPsam() throws IOException, JSONException {
        if (! DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        // Same guard as cardDetailInfo, but delegates to the app's NoPsam method.
        return socialSecurityApp.cardDetailInfoNoPsam();
    }

    /**
     * 更改社保卡卡片密码，用户输入密码形式
     *
     * @param oldPassword 原密码
     * @param newPassword 新密码
     * @throws IOException
     * @throws JSONException
     */

    public String cardAlterPasswordNoPsam(String oldPassword, String newPassword) throws IOException, JSONException {
        if (! DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        // Mirrors cardAlterPassword, delegating to the NoPsam variant.
        return socialSecurityApp.cardAlterPasswordNoPsam(oldPassword, newPassword);
    }

}
