package com.alrilor.t10seriallibrary.procotol;

import static org.junit.Assert.assertEquals;

import com.alrilor.t10seriallibrary.ReaderTestBase;

import org.json.JSONObject;
import org.junit.Test;

public class FlashTest extends ReaderTestBase {

    @Test
    public void textWrittenAtAnAddressReadsBackFromIt() throws Exception {
        openSerial();
        ComOperPro flash = new ComOperPro();
        String note = "terminal 0042\tshop: Main St.\nopen 08-20";
        assertEquals("0000", new JSONObject(flash.writeFlashData("0", "hello")).getString("com"));
        assertEquals("0000", new JSONObject(flash.writeFlashData("100", note)).getString("com"));
        // Writing "LL" at address 2 replaces the third and fourth bytes of "hello", so reading
        // five bytes from address 0 gives "heLLo".
        assertEquals("0000", new JSONObject(flash.writeFlashData("2", "LL")).getString("com"));
        assertEquals("{\"com\":\"0000\",\"para\":\"heLLo\"}", flash.readFlashData("0", "5"));
        // The length read is the note's character count, and the note holds a tab and a newline,
        // so the equality shows these characters come back unchanged.
        assertEquals(note, new JSONObject(flash.readFlashData("100", String.valueOf(note.length()))).getString("para"));
    }

    @Test
    public void writingNoTextAnswersAndLeavesTheFlashAsItWas() throws Exception {
        openSerial();
        ComOperPro flash = new ComOperPro();
        assertEquals("0000", com(flash.writeFlashData("0", "hello")));
        assertEquals("0000", com(flash.writeFlashData("0", "")));
        assertEquals("0000", com(flash.writeFlashData("0", null)));
        assertEquals("hello", para(flash.readFlashData("0", "5")));
    }

    @Test
    public void aRefusedReadPassesTheReadersStatusThrough() throws Exception {
        openSerial();
        // The reader refuses this address, so its status "0001" comes back as com and para is
        // empty.
        assertEquals("{\"com\":\"0001\",\"para\":\"\"}", new ComOperPro().readFlashData("64030", "10"));
    }
}
