package com.alrilor.stubs;

import com.alrilor.healthcard.WSRead;
import com.alrilor.portdrivelibrary.procotol.HealthCardPro;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the vendor's dc_health_card native library behind WSRead.readHealthCard(). Like
 * the native library it talks to the reader only through HealthCardPro's calls: the card in contact
 * slot 00 (setCpu, cpureset, cpuapdusource), else the one in the field (reset, card, pro_reset,
 * pro_commandlink, then reset(0) to end). It reads every record of the health card's EF05 and EF06
 * in DDF1 ({@link HealthCard}) and answers {"com":"0000","para":those records as GBK text, joined
 * by "|"}; a step that fails answers the reader's status, or the card's status word, as com.
 */
@Implements(WSRead.class)
public class ShadowWSRead {
    private HealthCardPro pro;
    private boolean contact;

    /** A failed step: the reader's status or the card's status word. */
    private static final class Failed extends Exception {
        final String com;

        Failed(String com) {
            this.com = com;
        }
    }

    @Implementation
    protected String readHealthCard() {
        pro = new HealthCardPro();
        contact = pro.setCpu("00") == 0;
        try {
            if (contact) {
                ok(pro.cpureset("00"));
            } else {
                pro.reset(1);
                ok(pro.card(0));
                ok(pro.pro_reset());
            }
            StringBuilder fields = new StringBuilder();
            data(exchange("00A40000023F00"));
            data(exchange("00A4000002DDF1"));
            for (String file : new String[] {"EF05", "EF06"}) {
                data(exchange("00A4000002" + file));
                for (int record = 1; ; record++) {
                    String answer = exchange(String.format("00B2%02X0400", record));
                    if (answer.endsWith("6A83")) {
                        break;
                    }
                    byte[] value = ReaderStandIn.bytes(data(answer));
                    fields.append(fields.length() == 0 ? "" : "|");
                    fields.append(new String(value, Charset.forName("GBK")));
                }
            }
            return reply("0000", fields.toString());
        } catch (Failed failed) {
            return reply(failed.com, "");
        } finally {
            if (!contact) {
                pro.reset(0);
            }
        }
    }

    /** Sends an APDU to the card; answers its data and status word. */
    private String exchange(String apdu) throws Failed {
        return ok(contact ? pro.cpuapdusource("00", apdu) : pro.pro_commandlink(apdu));
    }

    /** What follows the reader's status "0000" in a HealthCardPro answer. */
    private static String ok(String answer) throws Failed {
        if (!answer.startsWith("0000 ")) {
            throw new Failed(answer.split(" ")[0]);
        }
        return answer.substring(5);
    }

    /** A card response's data when its status word is 9000. */
    private static String data(String response) throws Failed {
        if (!response.endsWith("9000")) {
            throw new Failed(response.substring(Math.max(0, response.length() - 4)));
        }
        return response.substring(0, response.length() - 4);
    }

    private static String reply(String com, String para) {
        try {
            return new JSONObject().put("com", com).put("para", para).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
