/*
 * One method to implement, so a lambda may receive magnetic card results.
 */
package com.alrilor.t10seriallibrary.procotol.inter;

/**
 * <p/>
 * 文件描述：磁条卡读卡结果监听接口，结果为 {"com","para"} 形式的 JSON 字符串
 */
public interface onMagneticCardListener {
    void onResult(String result);
}
