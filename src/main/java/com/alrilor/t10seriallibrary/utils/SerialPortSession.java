package com.alrilor.t10seriallibrary.utils;

/**
 * The serial port session that SerialPortManager.getHelper hands out. It holds no state of its
 * own: the open port lives in SerialPortManager.
 */
public final class SerialPortSession {
}
