/*
 * Checks VoiceLightsPro's buzzer and light calls against the state they leave in reader.panel,
 * each reply being the OK JSON. It then closes the link after a successful open and expects every
 * panel and flash call of VoiceLightsPro and ComOperPro to answer NOT_CONNECTED.
 */
package com.alrilor.t10seriallibrary.procotol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alrilor.stubs.PanelCommands;
import com.alrilor.t10seriallibrary.DeviceManager;
import com.alrilor.t10seriallibrary.ReaderTestBase;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.junit.Test;

public class VoiceLightsTest extends ReaderTestBase {
    private static final String OK = "{\"com\":\"0000\",\"para\":\"\"}";

    @Test
    public void buzzerAndLightsFollowTheCalls() throws Exception {
        openSerial();
        VoiceLightsPro v = new VoiceLightsPro();
        PanelCommands panel = reader.panel;
        assertEquals(OK, v.buzzStart());
        assertTrue(panel.buzzing);
        // The string argument becomes the panel's buzz interval, here 300.
        assertEquals(OK, v.buzzStart("300"));
        assertEquals(300, panel.buzzInterval);
        assertEquals(OK, v.buzzStop());
        assertFalse(panel.buzzing);

        assertEquals(OK, v.allLightOpen());
        assertEquals(Set.of("blue", "red", "orange", "green"), panel.lightsOn);
        v.blueLightClose();
        v.redLightClose();
        assertEquals(Set.of("orange", "green"), panel.lightsOn);
        v.orangeLightClose();
        v.greenLightClose();
        assertEquals(Set.of(), panel.lightsOn);
        v.blueLightOpen();
        v.redLightOpen();
        assertEquals(Set.of("blue", "red"), panel.lightsOn);
        // allLightClose clears blue and red, so only the two lights opened after it stay on.
        v.allLightClose();
        v.orangeLightOpen();
        assertEquals(OK, v.greenLightOpen());
        assertEquals(Set.of("orange", "green"), panel.lightsOn);
    }

    @Test
    public void everyPanelCallRefusesWithoutALink() throws Exception {
        openSerial();
        // Closing after a successful open means the calls below meet a closed link rather than one
        // never opened.
        DeviceManager.getStore().close();
        VoiceLightsPro v = new VoiceLightsPro();
        ComOperPro c = new ComOperPro();
        // The unparsable interval still gets NOT_CONNECTED, so the missing link is reported before
        // the argument is read.
        List<Supplier<String>> calls = List.of(v::buzzStart, v::buzzStop, () -> v.buzzStart("not a number"),
                v::blueLightOpen, v::blueLightClose, v::redLightOpen, v::redLightClose, v::orangeLightOpen,
                v::orangeLightClose, v::greenLightOpen, v::greenLightClose, v::allLightOpen, v::allLightClose,
                v::singleKey, v::continuousKey, () -> c.writeFlashData("0", "x"), () -> c.readFlashData("0", "1"));
        for (Supplier<String> call : calls) {
            assertEquals(NOT_CONNECTED, call.get());
        }
    }
}
