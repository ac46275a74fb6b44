package com.alrilor.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;

/**
 * The serial cable to the reader stand-in: socat makes a null-modem pair of ptys; the library
 * opens {@link #path()}, and a thread here serves the other end with the stand-in's replies.
 */
public final class SerialReaderLink implements AutoCloseable {
    private final Process socat;
    private final File dir;
    private final Thread server;
    /** Kept open so the host's end never has no opener: socat stops carrying data after one. */
    private final FileOutputStream hostHold;

    public SerialReaderLink(ReaderStandIn reader) throws IOException {
        dir = Files.createTempDirectory("t10").toFile();
        socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0,link=" + new File(dir, "host"),
                "pty,raw,echo=0,link=" + new File(dir, "reader")).redirectErrorStream(true).start();
        BufferedReader log = new BufferedReader(new InputStreamReader(socat.getInputStream()));
        for (String line; (line = log.readLine()) != null && !line.contains("starting data transfer loop"); ) {
            // socat sets both ptys up before it starts carrying data.
        }
        File readerEnd = new File(dir, "reader");
        hostHold = new FileOutputStream(path());
        FileInputStream in = new FileInputStream(readerEnd);
        FileOutputStream out = new FileOutputStream(readerEnd);
        server = new Thread(() -> {
            byte[] buf = new byte[1024];
            try (in; out) {
                for (int n; (n = in.read(buf)) >= 0; ) {
                    out.write(reader.accept(buf, n));
                }
            } catch (IOException e) {
                // socat is gone: the cable is unplugged.
            }
        }, "serial-reader-stand-in");
        server.setDaemon(true);
        server.start();
    }

    /** The host's end, the path the library opens. */
    public String path() {
        return new File(dir, "host").getPath();
    }

    @Override
    public void close() throws InterruptedException, IOException {
        hostHold.close();
        socat.destroy();
        socat.waitFor();
        server.join(2000);
    }
}
