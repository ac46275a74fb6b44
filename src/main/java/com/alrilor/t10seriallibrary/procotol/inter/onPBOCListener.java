/*
 * A single-method interface, so a lambda can receive each PBOC result string.
 */
package com.alrilor.t10seriallibrary.procotol.inter;

/**
 * <p/>
 * 文件描述：PBOC 操作结果监听接口，结果为 JSON 字符串，字段如 AppData、CardInfo、iCType、ErrMsg
 */
public interface onPBOCListener {
    void onResult(String result);
}
