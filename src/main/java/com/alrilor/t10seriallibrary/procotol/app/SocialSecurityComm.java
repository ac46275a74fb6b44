/*
 * Drives a smart card through DeviceManager.getStore().sendCommand by building hex command strings
 * and parsing the JSON reply. In each reply, "com" reports the device step ("0000" means it went
 * through), and "para" holds the response hex, ending in a four-character status word where "9000"
 * means success. Every public method returns either card data or a short error code in the same
 * String, so callers tell them apart only by value. The class keeps no fields, so all
 * order-dependent state lives on the card: reads of EF05 and EF06 select their file first, and
 * verificationCard resets and selects with prefix "02" before it runs its authentication commands.
 * Any para shorter than the slice it is cut at throws StringIndexOutOfBoundsException rather than
 * returning a code.
 */
package com.alrilor.t10seriallibrary.procotol.app;

import android.text.TextUtils;
import android.util.Log;

import com.alrilor.t10seriallibrary.DeviceManager;
import com.alrilor.t10seriallibrary.utils.DigitalTrans;
import com.alrilor.t10seriallibrary.utils.HexDump;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state, so any instance can serve any call, but calls on one device must run one at a
 * time because each relies on the card's current selection.
 */
public class SocialSecurityComm {
    /**
     * Sends device command 0300 with cla, and only if com is "0000" sends 0301 with cla followed
     * by "0000". "0001" and "0002" mark failure of the first and second step, and verificationCard
     * tests for exactly these two codes.
     */
    public String cardExitReset(final String cla) throws JSONException {
        final String response = DeviceManager.getStore().sendCommand("0300", cla);
        if (new JSONObject(response).getString("com").equals("0000")) {
            final JSONObject resetReply;
            if ((resetReply = new JSONObject(DeviceManager.getStore().sendCommand("0301", cla + "0000"))).getString("com").equals("0000")) {
                final String para;
                // Keeps only the last 16 characters (8 bytes) of para, so para must be at least
                // that long.
                return (para = resetReply.getString("para")).substring(para.length() - 16);
            }
            return "0002";
        }
        return "0001";
    }

    /**
     * Selects 3F00, then selects by name. The error codes are "0003" when the first command fails
     * at the device, "0004" when its status word is not 9000, and "0005" when the second command
     * fails at the device.
     */
    public String selectSSSE() throws JSONException {
        final JSONObject jsonObject;
        if ((jsonObject = new JSONObject(this.selectFileComm("00", "0000", "3F00"))).getString("com").equals("0000")) {
            final String para = jsonObject.getString("para");
            Log.d("SocialSecurityComm", "MFStr: " + para);
            if (para.substring(para.length() - 4).equals("9000")) {

                // P1P2 "0400" selects by name in ISO 7816 SELECT. The name is 30 hex characters,
                // so selectFileComm sends Lc "0F" (15 bytes).
                final JSONObject jsonObject2 = new JSONObject(this.selectFileComm("00", "0400", "7378312E73682EC9E7BBE1B1A3D5CF"));
                Log.d("SocialSecurityComm", "apduVerJsonObject: " + jsonObject2);
                if (jsonObject2.getString("com").equals("0000")) {
                    // Unlike selectAPPFile, this step does not check the status word, so whatever
                    // para came back, including its last four characters, becomes the result.
                    return jsonObject2.getString("para");
                }
                return "0005";
            } else {
                return "0004";
            }

        } else {
            return "0003";
        }

    }

    /**
     * Selects fileId with P1P2 "0000" and then appFileId with "0200", both under the given cla
     * prefix. Codes "0006" to "0009" name the failing stage, and verificationCard relies on these
     * four values.
     */
    public String selectAPPFile(final String cla, final String fileId, final String appFileId) throws JSONException {
        final JSONObject jsonObject;
        if ((jsonObject = new JSONObject(this.selectFileComm(cla, "0000", fileId))).getString("com").equals("0000")) {
            final String para = jsonObject.getString("para");
            Log.d("SocialSecurityComm", "MFStr: " + para);
            if (!para.substring(para.length() - 4).equals("9000")) {
                return "0007";

            }
            final JSONObject jsonObject2;
            // The second selection, with P1P2 "0200", runs only after fileId was selected with
            // 9000. On success the whole para is returned, including its "9000".
            if ((jsonObject2 = new JSONObject(this.selectFileComm(cla, "0200", appFileId))).getString("com").equals("0000")) {
                final String appPara;
                if ("9000".equals((appPara = jsonObject2.getString("para")).substring(appPara.length() - 4))) {
                    return appPara;
                }
                return "0009";
            } else {
                return "0008";

            }
        } else {
            return "0006";
        }
    }

    /**
     * Reads record 1 with prefix "00" and a length byte of 0x12. The reply is expected in the same
     * tag, length and data layout that readFileData parses.
     */
    public String cityCode() throws JSONException {
        final JSONObject jsonObject;
        if ((jsonObject = new JSONObject(DeviceManager.getStore().sendCommand("0304", "0000B2010412"))).getString("com").equals("0000")) {
            final String para;
            if ((para = jsonObject.getString("para")).substring(para.length() - 4).equals("9000")) {
                // Skips the first two bytes (characters 0 to 3) and converts the next three bytes
                // (characters 4 to 9) with DigitalTrans.StringToAsciiString. A failure returns
                // "000A" from the device or "000B" from the status word.
                return DigitalTrans.StringToAsciiString(para.substring(4, 10));
            }
            return "000B";
        }
        return "000A";
    }

    /**
     * Compares an answer computed by the card against one computed through prefix "02" from the
     * same challenges, and returns "0000" when they match. The error codes are "000C" to "000F",
     * "0016" to "0020", or a step code with "02" appended.
     */
    public String verificationCard(final String csn, final String areaCode) throws JSONException {
        String challenge;
        // getChallenge returns null on any failure, and TextUtils.isEmpty treats that the same as
        // an empty reply.
        if (TextUtils.isEmpty(challenge = getChallenge())) {
            return "000C";
        }
        String challenge2;
        if (TextUtils.isEmpty(challenge2 = getChallenge())) {
            return "000D";
        }
        // Lc "10" is 16 bytes, which is the two 8-byte challenges placed one after the other.
        // Their order must match the later commands, which use challenge2 in the first and
        // challenge in the second.
        final JSONObject jsonObject = new JSONObject(DeviceManager.getStore().sendCommand("0304", "000088000010" + challenge + challenge2));
        String cardAnswer;
        if (jsonObject.getString("com").equals("0000")) {
            final String para = jsonObject.getString("para");
            if (para.substring(para.length() - 4).equals("9000")) {
                // The card's answer is para minus its four-character status word. On failure,
                // cardAnswer holds "000E" or "000F" instead, and that code is returned unchanged.
                cardAnswer = para.substring(0, para.length() - 4);
            } else {
                cardAnswer = "000F";
            }
        } else {
            cardAnswer = "000E";
        }
        String stepCode;
        if (!"000E".equals(cardAnswer) && !"000F".equals(cardAnswer)) {
            // Resets and then selects 3F00 and DF01 with prefix "02", so the commands below run
            // against that selection. The step's code is kept for the error return.
            if (!"0001".equals((stepCode = this.cardExitReset("02"))) && !"0002".equals(stepCode)) {
                if (!"0006".equals((stepCode = this.selectAPPFile("02", "3F00", "DF01"))) && !"0007".equals(stepCode) && !"0008".equals(stepCode) && !"0009".equals(stepCode)) {
                    // areaCode must hold at least 4 characters, because its first four are copied
                    // into the command; challenge2 ends the data.
                    final JSONObject jsonObject2 = new JSONObject(DeviceManager.getStore().sendCommand("0304", "02BFDE670820" + csn + areaCode + "7378" + areaCode.substring(0, 4) + "303030307368" + challenge2));
                    String psamAnswer;
                    if (jsonObject2.getString("com").equals("0000")) {
                        final String authPara = jsonObject2.getString("para");
                        if (authPara.substring(authPara.length() - 4).equals("9000")) {
                            // Sends the first challenge with prefix "02". The data from this
                            // reply, minus its status word, is the value compared with cardAnswer.
                            final JSONObject jsonObject3 = new JSONObject(DeviceManager.getStore().sendCommand("0304", "0280FA000008" + challenge));
                            if (jsonObject3.getString("com").equals("0000")) {
                                final String psamPara = jsonObject3.getString("para");
                                if (psamPara.substring(psamPara.length() - 4).equals("9000")) {
                                    psamAnswer = psamPara.substring(0, psamPara.length() - 4);
                                } else {
                                    psamAnswer = "0019";
                                }
                            } else {
                                psamAnswer = "0018";
                            }
                        } else {
                            psamAnswer = "0017";
                        }
                    } else {
                        psamAnswer = "0016";
                    }
                    // These four codes come only from the branches above, so they report which of
                    // the two "02" commands failed, and how, before any comparison is made.
                    if ("0016".equals(psamAnswer) || "0017".equals(psamAnswer) || "0018".equals(psamAnswer) || "0019".equals(psamAnswer)) {
                        return psamAnswer;
                    }
                    // An exact string match of the two hex answers is the only route to "0000";
                    // any difference gives "0020".
                    if (cardAnswer.equals(psamAnswer)) {
                        return "0000";
                    }
                    return "0020";
                } else {
                    // Appends "02" to mark the failing step. For example, a reset failure "0001"
                    // becomes "000102" and a select failure "0008" becomes "000802".
                    return stepCode + "02";
                }
            } else {
                return stepCode + "02";
            }
        } else {
            return cardAnswer;
        }

    }

    /**
     * Selects with prefix "00" and P1P2 "0000". It returns -1 when com is not "0000", -2 when the
     * status word is not 9000, and 0 on success, and the two card-info readers turn these into
     * their own codes.
     */
    public int selectFile(final String fileId) throws JSONException {
        final JSONObject jsonObject;
        if (!"0000".equals((jsonObject = new JSONObject(this.selectFileComm("00", "0000", fileId))).getString("com"))) {
            return -1;
        }
        final String para;
        if (!"9000".equals((para = jsonObject.getString("para")).substring(para.length() - 4))) {
            return -2;
        }
        return 0;
    }

    /**
     * Selects EF05 and then reads records 1 to 7, returning "0021" or "0022" if the selection
     * fails.
     */
    public String getSendCardInfo() throws IOException, JSONException {
        final int selectFile;
        if ((selectFile = this.selectFile("EF05")) == -1) {
            return "0021";
        }
        if (selectFile == -2) {
            return "0022";
        } else {
            // Joins the seven fields with "|" and leaves a trailing "|" after the last one.
            // Records 2, 3 and 7 are ASCII-decoded, record 2 is then mapped to a card-type label,
            // and the rest stay as hex. An error code from readFileData, such as "0025", lands in
            // its field like any other value.
            return new StringBuilder(readFileData("00B2010012")).append("|")
                    .append(getCardTypeName(DigitalTrans.AsciiStringToString(readFileData("00B2020003")))).append("|")
                    .append(DigitalTrans.AsciiStringToString(readFileData("00B2030006"))).append("|")
                    .append(readFileData("00B204000E")).append("|")
                    .append(readFileData("00B2050006")).append("|")
                    .append(readFileData("00B2060006")).append("|")
                    .append(DigitalTrans.AsciiStringToString(readFileData("00B207000B"))).append("|")
                    .toString();
        }
    }

    /**
     * Selects EF06 and reads records 8 to 13, returning "0027" or "0028" if the selection fails.
     * It has six fields and no trailing separator.
     */
    public String getHolderCardInfo() throws IOException, JSONException {
        final int selectFile;
        if ((selectFile = this.selectFile("EF06")) == -1) {
            return "0027";
        }
        if (selectFile == -2) {
            return "0028";
        } else {
            // Record 9 is decoded from raw bytes as GBK text. That decoding can throw
            // UnsupportedEncodingException, which is an IOException and is why this method
            // declares IOException.
            final StringBuilder append = new StringBuilder(DigitalTrans.AsciiStringToString(readFileData("00B2080014"))).append("|")
                    .append(new String(HexDump.hexStringToByteArray(readFileData("00B2090020")), "GBK")).append("|")
                    .append(getGenderName(DigitalTrans.AsciiStringToString(readFileData("00B20A0003")))).append("|");
            final String s;
            final char[] charArray;
            String s2;
            final StringBuilder sb;
            final StringBuilder sb2;
            final StringBuilder sb3;
            // The nationality record is used as raw hex digits, not ASCII-decoded, and only its
            // first two characters count. For example, "01..." gives 0*10+1 = 1, and "99..." gives
            // 99.
            s = readFileData("00B20B0003");
            charArray = s.toCharArray();
            // Two-digit nationality code
            switch ((charArray[0] - '0') * 10 + (charArray[1] - '0')) {
                case 1:
                    s2 = "汉族";
                    break;
                case 2:
                    s2 = "蒙古族";
                    break;
                case 3:
                    s2 = "回族";
                    break;
                case 4:
                    s2 = "藏族";
                    break;
                case 5:
                    s2 = "维吾尔族";
                    break;
                case 6:
                    s2 = "苗族";
                    break;
                case 7:
                    s2 = "彝族";
                    break;
                case 8:
                    s2 = "壮族";
                    break;
                case 9:
                    s2 = "布依族";
                    break;
                case 10:
                    s2 = "朝鲜族";
                    break;
                case 11:
                    s2 = "满族";
                    break;
                case 12:
                    s2 = "侗族";
                    break;
                case 13:
                    s2 = "瑶族";
                    break;
                case 14:
                    s2 = "白族";
                    break;
                case 15:
                    s2 = "土家族";
                    break;
                case 16:
                    s2 = "哈尼族";
                    break;
                case 17:
                    s2 = "哈萨克族";
                    break;
                case 18:
                    s2 = "傣族";
                    break;
                case 19:
                    s2 = "黎族";
                    break;
                case 20:
                    s2 = "傈僳族";
                    break;
                case 21:
                    s2 = "佤族";
                    break;
                case 22:
                    s2 = "畲族";
                    break;
                case 23:
                    s2 = "高山族";
                    break;
                case 24:
                    s2 = "拉祜族";
                    break;
                case 25:
                    s2 = "水族";
                    break;
                case 26:
                    s2 = "东乡族";
                    break;
                case 27:
                    s2 = "纳西族";
                    break;
                case 28:
                    s2 = "景颇族";
                    break;
                case 29:
                    s2 = "柯尔克孜族";
                    break;
                case 30:
                    s2 = "土族";
                    break;
                case 31:
                    s2 = "达斡尔族";
                    break;
                case 32:
                    s2 = "仫佬族";
                    break;
                case 33:
                    s2 = "羌族";
                    break;
                case 34:
                    s2 = "布朗族";
                    break;
                case 35:
                    s2 = "撒拉族";
                    break;
                case 36:
                    s2 = "毛南族";
                    break;
                case 37:
                    s2 = "仡佬族";
                    break;
                case 38:
                    s2 = "锡伯族";
                    break;
                case 39:
                    s2 = "阿昌族";
                    break;
                case 40:
                    s2 = "普米族";
                    break;
                case 41:
                    s2 = "塔吉克族";
                    break;
                case 42:
                    s2 = "怒族";
                    break;
                case 43:
                    s2 = "乌孜别克族";
                    break;
                case 44:
                    s2 = "俄罗斯族";
                    break;
                case 45:
                    s2 = "鄂温克族";
                    break;
                case 46:
                    s2 = "德昂族";
                    break;
                case 47:
                    s2 = "保安族";
                    break;
                case 48:
                    s2 = "裕固族";
                    break;
                case 49:
                    s2 = "京族";
                    break;
                case 50:
                    s2 = "塔塔尔族";
                    break;
                case 51:
                    s2 = "独龙族";
                    break;
                case 52:
                    s2 = "鄂伦春族";
                    break;
                case 53:
                    s2 = "赫哲族";
                    break;
                case 54:
                    s2 = "门巴族";
                    break;
                case 55:
                    s2 = "珞巴族";
                    break;
                case 56:
                    s2 = "基诺族";
                    break;
                case 99:
                    s2 = "其他";
                    break;
                // Codes with no entry, including 0 and anything built from hex letters, give a
                // single space so that the field stays non-empty.
                default:
                    s2 = " ";
                    break;
            }
            // Records 12 and 13 follow as raw hex.
            sb = append.append(s2).append("|");
            sb2 = sb.append(readFileData("00B20C0005")).append("|");
            sb3 = sb2.append(readFileData("00B20D0006"));
            return sb3.toString();
        }
    }

    /**
     * Sends old and new PINs as one data field. It returns "0000" on 9000, a Chinese retry message
     * on 63Cx, any other status word as-is, or "0020" when the device step fails.
     */
    public String changePassword(final String oldPassword, final String newPassword) throws JSONException {
        // "FF" separates the two PINs. Both must be even-length hex so that the byte count below
        // is exact.
        final String pins = oldPassword + "FF" + newPassword;
        final JSONObject jsonObject;
        final String para;
        final String statusWord;
        // The length is the byte count of pins as two hex digits. For example, 6-character PINs
        // give 6+2+6 = 14 characters, which is 7 bytes and is sent as "07".
        if ((jsonObject = new JSONObject(DeviceManager.getStore().sendCommand("0304", "00805E0100" + DigitalTrans.algorismLongToHEXString(pins.length() / 2, 2) + pins))).getString("com").equals("0000")) {
            if ((statusWord = (para = jsonObject.getString("para")).substring(para.length() - 4)).equals("9000")) {
                return "0000";
            }
            // 63Cx: wrong PIN, x tries left
            if (statusWord.substring(0, 3).equals("63C") || statusWord.substring(0, 3).equals("63c")) {
                return "密码错误，仅剩" + statusWord.substring(3) + "次机会";
            }
            return statusWord;
        } else {
            return "0020";
        }
    }

    /**
     * Sends a "00" prefix and an ISO 7816 GET CHALLENGE asking for 8 bytes, and returns the data
     * without its status word, or null on any failure.
     */
    private static String getChallenge() throws JSONException {
        final JSONObject jsonObject;
        if ("0000".equals((jsonObject = new JSONObject(DeviceManager.getStore().sendCommand("0304", "000084000008"))).getString("com"))) {
            final String para;
            if ("9000".equals((para = jsonObject.getString("para")).substring(para.length() - 4))) {
                return para.substring(0, para.length() - 4);
            }
        }
        return null;
    }

    /**
     * Builds an ISO 7816 SELECT (INS A4) after the cla prefix. An empty p1p2 or fileId returns
     * null with nothing sent, and a caller that then builds a JSONObject from that null would
     * throw.
     */
    public String selectFileComm(final String cla, final String p1p2, final String fileId) {
        if (!TextUtils.isEmpty(p1p2) && !TextUtils.isEmpty(fileId)) {
            // Lc is the byte count of fileId. "3F00" is 4 characters, so 2 bytes, and cla "00"
            // gives "0000A40000023F00".
            return DeviceManager.getStore().sendCommand("0304", cla + "00A4" + p1p2 + DigitalTrans.algorismToHEXString(fileId.length() / 2, 2) + fileId);
        }
        return null;
    }

    // Reads a record; all-zero or all-F data yields an error code instead of the data
    private static String readFileData(final String readRecord) throws IOException, JSONException {
        final JSONObject jsonObject;
        final String para;
        // Prepends the "00" prefix to the record command. A device failure returns "0023" and a
        // non-9000 status word returns "0024".
        if ((jsonObject = new JSONObject(DeviceManager.getStore().sendCommand("0304", "00" + readRecord))).getString("com").equals("0000")) {
            if ((para = jsonObject.getString("para")).substring(para.length() - 4).equals("9000")) {
                // Characters 2 and 3 of para are the length byte, and the data follows from
                // character 4. For example, "xx03" plus "313233" gives length 3 and data "313233",
                // which is 3*2 = 6 hex characters.
                final int length = Integer.parseInt(para.substring(2, 4), 16);
                final String data = para.substring(4, 4 + (length << 1));
                // These six records, the ASCII- and GBK-decoded ones, report "0026" when every hex
                // digit is '0'. The comparison string is built to the same 2*length characters, so
                // a length of 3 compares against "000000".
                if (readRecord.equals("00B2020003") || readRecord.equals("00B2030006") || readRecord.equals("00B207000B") || readRecord.equals("00B2080014") || readRecord.equals("00B2090020") || readRecord.equals("00B20A0003")) {
                    String zeros = "";
                    for (int i = 0; i < (length << 1); ++i) {
                        zeros += "0";
                    }
                    if (data.equals(zeros)) {
                        return "0026";
                    }
                    return data;
                }
                // These seven records report "0025" when every digit is 'F'. Any record not named
                // in either list is returned without a check.
                if (readRecord.equals("00B2010012") || readRecord.equals("00B204000E") || readRecord.equals("00B2050006") || readRecord.equals("00B2060006") || readRecord.equals("00B20B0003") || readRecord.equals("00B20C0005") || readRecord.equals("00B20D0006")) {
                    String fs = "";
                    for (int j = 0; j < (length << 1); ++j) {
                        fs += "F";
                    }
                    if (data.equals(fs)) {
                        return "0025";
                    }
                    return data;
                }
                return data;
            } else
                return "0024";
        } else
            return "0023";
    }

    /**
     * Maps an ASCII-decoded type code to a label: 1 preschool child, 2 student, 3 adult and 4
     * elderly. Empty input, non-numeric input (whose NumberFormatException is caught) and unlisted
     * values all give "".
     */
    private static String getCardTypeName(final String code) {
        try {
            if (code.equals("")) {
                return "";
            }
            String data = code;
            // A single-digit code gets a leading zero so that two characters can be read. For
            // example, "3" becomes "03", which gives 0*10+3 = 3.
            if (Integer.parseInt(code) < 10) {
                data = "0" + code;
            }

            switch ((data.toCharArray()[0] - '0') * 10 + (data.toCharArray()[1] - '0')) {
                case 1:
                    return "学龄前儿童卡";
                case 2:
                    return "学生卡";
                case 3:
                    return "成年人卡";
                case 4:
                    return "老年人卡";
            }

            return "";
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Maps a gender code: 1 gives male, 2 gives female and 9 gives unspecified. Anything else,
     * including unparseable input, gives "".
     */
    private static String getGenderName(final String code) {
        try {
            if (code.equals("")) {
                return "";
            }
            String data = code;
            // Pads the same way as getCardTypeName, so "2" becomes "02" and reads as 2.
            if (Integer.parseInt(code) < 10) {
                data = "0" + code;
            }
            switch ((data.toCharArray()[0] - '0') * 10 + (data.toCharArray()[1] - '0')) {
                case 1:
                    return "男";
                case 2:
                    return "女";
                case 9:
                    return "未说明性别";
            }

            return "";
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }
}
