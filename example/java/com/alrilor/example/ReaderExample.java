/*
 * Runs one pass of typical app calls against a ReaderStandIn reached through a SerialReaderLink,
 * and prints each JSON reply. The shared T10Reader from DeviceManager is opened once on the link's
 * path at 115200. Every protocol object created after that works over that one connection, so none
 * of them is given a port. The reader is closed inside the try block, before the link itself
 * closes when the block exits.
 */
package com.alrilor.example;

import com.alrilor.stubs.M1Card;
import com.alrilor.stubs.ReaderStandIn;
import com.alrilor.stubs.SerialReaderLink;
import com.alrilor.t10seriallibrary.DeviceManager;
import com.alrilor.t10seriallibrary.T10Reader;
import com.alrilor.t10seriallibrary.procotol.ComOperPro;
import com.alrilor.t10seriallibrary.procotol.CustomCommandsPro;
import com.alrilor.t10seriallibrary.procotol.VoiceLightsPro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the library, against the reader stand-in on a serial pair:
 * mvn test -Dtest=ReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

    @Test
    public void run() throws Exception {
        ReaderStandIn standIn = new ReaderStandIn();
        try (SerialReaderLink link = new SerialReaderLink(standIn)) {
            T10Reader reader = DeviceManager.getStore();
            System.out.println("open: " + reader.open(RuntimeEnvironment.getApplication(), link.path(), "115200"));
            System.out.println("versions: " + new ComOperPro().getVersions());
            System.out.println("custom 0F06: " + new CustomCommandsPro().sendCustomCommands("0F06"));
            ComOperPro pro = new ComOperPro();
            pro.writeFlashData("0", "hello");
            System.out.println("flash: " + pro.readFlashData("0", "5"));
            // Keys are queued on the panel before continuousKey runs, so the call finds them
            // already typed.
            standIn.panel.press("1234\r");
            System.out.println("keys: " + new VoiceLightsPro().continuousKey());
            // The M1 card goes into the field before any card call. One ComOperPro then runs
            // functionCard, selectCard, verificationSecretKey, writePieceData and readPieceData in
            // that sequence.
            standIn.cards.m1Card = new M1Card("1A2B3C4D");
            pro.functionCard("52");
            pro.selectCard("93");
            pro.verificationSecretKey("60", 1, 0, "FFFFFFFFFFFF");
            pro.writePieceData(1, 0, "Hello", 1);
            System.out.println("M1 block: " + pro.readPieceData(1, 0, 1));
            reader.close();
        }
    }
}
