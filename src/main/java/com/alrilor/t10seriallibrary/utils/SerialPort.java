package com.alrilor.t10seriallibrary.utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.InvalidParameterException;

/**
 * A serial device file opened for reading and writing, set to the given speed and to raw mode by
 * the system's stty.
 */
public final class SerialPort {
    private static final String TAG = "SerialPort";

    private RandomAccessFile file;
    private FileDescriptor mFd;
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    /**
     * @param device   the device file, such as /dev/ttyS1
     * @param baudrate the speed
     * @param flags    open flags; the file is always opened for reading and writing
     * @throws SecurityException         the file can't be read and written
     * @throws InvalidParameterException the port refuses the speed
     */
    public SerialPort(File device, int baudrate, int flags)
            throws SecurityException, IOException, InvalidParameterException {
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("no read/write access to " + device);
        }
        // Reads return after 0.1 s without data (min 0 time 1), so the read thread sees an
        // interrupt without needing more bytes.
        Process stty = new ProcessBuilder("stty", "-F", device.getAbsolutePath(),
                String.valueOf(baudrate), "raw", "-echo", "min", "0", "time", "1")
                .redirectErrorStream(true).start();
        try {
            if (stty.waitFor() != 0) {
                throw new InvalidParameterException("speed " + baudrate + " refused by " + device);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        file = new RandomAccessFile(device, "rw");
        mFd = file.getFD();
        mFileInputStream = new FileInputStream(mFd);
        mFileOutputStream = new FileOutputStream(mFd);
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            if (file != null) {
                file.close();
                file = null;
            }
        } catch (IOException e) {
            LogUtil.e(TAG, e.getMessage());
        }
    }

    public void setFileDescriptor(FileDescriptor fd) {
        mFd = fd;
    }

    public void setFileInputStream(FileInputStream inputStream) {
        mFileInputStream = inputStream;
    }

    public void setFileOutputStream(FileOutputStream outputStream) {
        mFileOutputStream = outputStream;
    }
}
