/*
 * Has one abstract method, so a lambda can serve as the identity card callback.
 */
package com.alrilor.t10seriallibrary.procotol.inter;

/**
 * <p/>
 * 文件描述：身份证读卡结果监听接口，结果为 {"com","para"} 形式的 JSON 字符串
 */
public interface onIdentityCardListener {
    void onResult(String result);
}
