/*
 * Reads the stream in chunks of up to 64 bytes and passes each chunk with its byte count to the
 * listener, until the thread is interrupted, the stream or listener is null, or a read throws.
 */
package com.alrilor.t10seriallibrary;

import java.io.IOException;
import java.io.InputStream;

import com.alrilor.t10seriallibrary.inter.DataListener;

public final class ReadThread extends Thread {
    private DataListener listener;
    private InputStream inputStream;

    public ReadThread(InputStream inputStream, DataListener listener) {
        this.listener = listener;
        this.inputStream = inputStream;
    }

    @Override
    public final void run() {
        super.run();

        while (!isInterrupted()) {
            try {
                // A fresh array for each read, so a listener that keeps the array does not see it
                // overwritten.
                byte[] buffer = new byte[64];
                if (inputStream == null) {
                    return;
                }

                if (listener != null) {
                    int bytes = inputStream.read(buffer);

                    // Only positive counts reach the listener; the rest of the array beyond bytes
                    // is zero.
                    if (bytes > 0) {
                        listener.onDataReceived(buffer, bytes);
                    }
                } else {
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
    }
}
