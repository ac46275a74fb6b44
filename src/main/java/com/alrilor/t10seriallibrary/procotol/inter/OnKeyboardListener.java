/*
 * A single-method interface, so callers can pass a lambda for keypad results.
 */
package com.alrilor.t10seriallibrary.procotol.inter;

/**
 * <p/>
 * 文件描述：键盘输入结果监听接口，结果为 {"com","para"} 形式的 JSON 字符串
 */
public interface OnKeyboardListener {
    void onKeyboard(String result);
}
