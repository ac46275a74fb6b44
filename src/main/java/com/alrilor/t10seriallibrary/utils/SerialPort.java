/*
 * Opens a serial device as a pair of streams after setting its line with an stty process. The
 * constructor checks access, runs stty and waits for it. Only when stty succeeds does it open the
 * device twice, once for input and once for output; reads go through a stream over the input
 * FileChannel. close() shuts that channel and then the output stream. The setters replace the
 * stored descriptor and file streams, but getInputStream keeps returning the channel stream built
 * in the constructor.
 */
package com.alrilor.t10seriallibrary.utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.security.InvalidParameterException;

/**
 * A serial device file opened for reading and writing, set to the given speed and to raw mode by
 * the system's stty.
 */
public final class SerialPort {
    private static final String TAG = "SerialPort";

    private InputStream inputStream;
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
        // A missing file also fails canRead, so it is reported here as a SecurityException before
        // stty runs.
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("no read/write access to " + device);
        }
        Process stty = new ProcessBuilder("stty", "-F", device.getAbsolutePath(),
                String.valueOf(baudrate), "raw", "-echo")
                .redirectErrorStream(true).start();
        try {
            // waitFor blocks until stty exits. Any non-zero status is reported as a refused speed,
            // as with 12345 in SerialLinkTest.
            if (stty.waitFor() != 0) {
                throw new InvalidParameterException("speed " + baudrate + " refused by " + device);
            }
        } catch (InterruptedException e) {
            // An interruption while waiting for stty reaches the caller as an IOException that
            // wraps it.
            throw new IOException(e);
        }
        mFileInputStream = new FileInputStream(device);
        mFileOutputStream = new FileOutputStream(device);
        // mFd is the input stream's descriptor; the output stream has its own.
        mFd = mFileInputStream.getFD();
        // Read through the channel: closing it, or interrupting the reading thread, ends a read
        // that is waiting for bytes.
        inputStream = Channels.newInputStream(mFileInputStream.getChannel());
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            if (mFileInputStream != null) {
                // Closes the channel rather than the stream, which also ends a read waiting on
                // inputStream.
                mFileInputStream.getChannel().close();
            }
            if (mFileOutputStream != null) {
                mFileOutputStream.close();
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
