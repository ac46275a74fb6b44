package com.alrilor.t10seriallibrary.utils;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

/**
 * Serial port management class
 */
public final class SerialPortManager {


    private static SerialPortSession helper;
    /**
     * The opened serial port
     */
    private static SerialPort serialPort = null;


    /**
     * Get serial port sessions
     *
     * @return SerialPortSession object
     */
    public static SerialPortSession getHelper() {
        // Created lazily on the first call and reused afterwards.
        if (helper == null)
            helper = new SerialPortSession();
        return helper;
    }


    /**
     * Opening a Serial Port
     *
     * @param port     Serial port name
     * @param baudRate baud rate
     * @return the opened serial port
     * @throws SecurityException
     * @throws IOException
     * @throws InvalidParameterException
     */
    public static SerialPort openSerialPort(String port, int baudRate)
            throws SecurityException, IOException, InvalidParameterException {
        // Only one port is kept. Once it is open, later calls return it unchanged and ignore port
        // and baudRate until closeSerialPort runs.
        if (serialPort == null) {
            serialPort = new SerialPort(new File(port), baudRate, 0);
        }
        return serialPort;
    }


    /**
     * The serial port is closed
     */
    public static void closeSerialPort() {
        // With no open port this does nothing, so calling it repeatedly is allowed.
        if (serialPort != null) {
            serialPort.close();
            serialPort.setFileDescriptor(null);
            serialPort.setFileInputStream(null);
            serialPort.setFileOutputStream(null);
            serialPort = null;
        }
    }

}
