package com.alrilor.stubs;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The Bluetooth SPP link to the reader stand-in: when a socket to a {@link BluetoothReaderLink}
 * address connects, a thread serves its far end, reading the host's bytes and writing the
 * stand-in's replies. While the reader does not answer and a request waits, the thread moves
 * Robolectric's clock (100 ms every 10 ms), so that the host's reply waits, which poll that clock,
 * time out as they would on a device.
 */
@Implements(BluetoothSocket.class)
public class ShadowReaderBluetoothSocket extends ShadowBluetoothSocket {
    @RealObject
    private BluetoothSocket socket;
    private volatile boolean closed;

    @Implementation
    @Override
    protected void connect() throws IOException {
        super.connect();
        String address = socket.getRemoteDevice().getAddress();
        BluetoothReaderLink.Far far = BluetoothReaderLink.far(address);
        if (far != null) {
            Thread server = new Thread(() -> serve(address, far), "bluetooth-reader-stand-in");
            server.setDaemon(true);
            server.start();
        }
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        closed = true;
        getOutputStream().close();
        super.close();
    }

    /** Serves until the socket closes or its test ends. */
    private void serve(String address, BluetoothReaderLink.Far far) {
        InputStream requests = getOutputStreamSink();
        OutputStream replies = getInputStreamFeeder();
        byte[] buf = new byte[1024];
        boolean unanswered = false;
        while (!closed && BluetoothReaderLink.far(address) == far) {
            try {
                if (unanswered && requests.available() == 0) {
                    ShadowSystemClock.advanceBy(Duration.ofMillis(100));
                    Thread.sleep(10);
                    continue;
                }
                int n = requests.read(buf);
                if (n < 0) {
                    return;
                }
                if (far.answering) {
                    replies.write(far.reader.accept(buf, n));
                } else {
                    unanswered = true;
                }
            } catch (IOException e) {
                // A piped stream fails while the thread that last wrote into it has ended; the
                // host may write again from another thread.
                sleep();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
