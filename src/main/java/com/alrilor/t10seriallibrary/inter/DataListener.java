/*
 * Callback that is handed a received byte buffer and a size.
 */
package com.alrilor.t10seriallibrary.inter;

/**
 * <p/>
 * 文件描述：数据监听接口
 */
public interface DataListener {
    void onDataReceived(byte[] buffer, int size);
}
