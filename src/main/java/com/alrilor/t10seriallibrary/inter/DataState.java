/*
 * Two-valued data state: DATA_NONE or DATA_SUCCESS.
 */
package com.alrilor.t10seriallibrary.inter;

/**
 * <p/>
 * 文件描述：数据状态
 */
public enum  DataState {
    DATA_NONE,
    DATA_SUCCESS
}
