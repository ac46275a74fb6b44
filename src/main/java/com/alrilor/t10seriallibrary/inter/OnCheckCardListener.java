package com.alrilor.t10seriallibrary.inter;

/**
 * <p/>
 * 文件描述：检卡接口
 */
public interface OnCheckCardListener {
    /**
     * 检卡响应事件
     * @param code 返回码
     * @param isContact 是否是接触式 true 接触式 false 非接触式
     * @param serialNumber 卡号
     * @param version CPU卡版本号
     * @param atr ATR 复位信息
     * @param uid 身份证唯一号
     * @param isSuproted 接触式卡认证方式
     * @param name 真实姓名
     * @param idNumber 身份证号
     */
    void onCheckCard(boolean code,boolean isContact,String serialNumber,
                     String version,String atr,String uid,boolean isSuproted,String name,String idNumber);

    /**
     * 检测是否在位响应事件
     * @param code 返回码
     */
    void onCheckCardExist(boolean code);
}
