/*
 * Wraps each reader operation as one call to DeviceManager.getStore().sendCommand, with a
 * four-character command code and a hex parameter string, and returns the store's JSON reply text
 * without interpreting it. Almost every method first checks isConnected. When the store is not
 * connected, it returns a fixed JSON string with com "0XC009" and an empty para instead of sending
 * anything. Each overload without a time argument delegates with 5. The M1 block methods turn a
 * sector and block pair into an absolute block number before encoding it. Methods with an encoding
 * flag convert amounts or text to hex before sending, or decode the reply's para after a
 * successful reply. The class holds no state, so its methods need no particular call order.
 */
package com.alrilor.t10seriallibrary.procotol;

import android.util.Log;

import com.alrilor.t10seriallibrary.BluetoothConnectionManager;
import com.alrilor.t10seriallibrary.DeviceManager;
import com.alrilor.t10seriallibrary.utils.DigitalTrans;
import com.alrilor.t10seriallibrary.utils.HexDump;

import org.json.JSONException;
import org.json.JSONObject;

/****************
 *
 * 功能介绍：以下方法不解析返回值，返回值可以使用JSONObject来解析，例如：
 *
 * JSONObject reply = new JSONObject(cardDetection(cardMode));
 * String cardTypeCom = reply.getString("com");//通讯码      0XC009:未连接 0000：成功
 * String cardTypePara = reply.getString("para");//卡型
 */
public class ComOperPro {


    /**
     * 寻卡激活
     **/
    public String cardDetection(String cardMode) {
        // Every short overload in this class delegates in the same way, passing 5 as the time
        // value.
        return cardDetection(cardMode, 5);
    }

    public String cardDetection(String cardMode, int time) {
        // No command goes out while disconnected, and the caller gets the canned reply rather than
        // an exception, so callers must check com instead of catching errors.
        if (DeviceManager.getStore().isConnected()) {
            // cardMode is sent unchanged as the whole parameter string.
            return DeviceManager.getStore().sendCommand("0300", cardMode, time);
        } else {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
    }

    /**
     * 关闭天线
     **/
    public String closeRF() {
        return closeRF(5);
    }

    public String closeRF(int time) {
        if (DeviceManager.getStore().isConnected()) {
            // The two-argument sendCommand form is used, so only the code and the time value are
            // sent, with no parameter string.
            return DeviceManager.getStore().sendCommand("040D", time);
        } else {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
    }

    /**
     * APDU指令
     **/
    public String cardApdu(String apdu) {
        return cardApdu(apdu, 5);
    }

    public String cardApdu(String apdu, int time) {
        if (DeviceManager.getStore().isConnected()) {
            // The APDU hex goes out exactly as given; no length or wrapper is added here.
            return DeviceManager.getStore().sendCommand("0411", apdu, time);
        } else {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
    }

    /**
     * 透传APDU指令
     **/
    public String cardApduSource(String apdu) {
        // Unlike cardApdu, this skips the connection check and uses the two-argument sendCommand
        // overload, so no time value is passed and the canned not-connected reply is never
        // produced here.
        return DeviceManager.getStore().sendCommand("0436", apdu);
    }

    /**
     * 复位rf参数
     **/
    public String rFReset() {
        return rFReset(5);
    }

    public String rFReset(int time) {
        if (DeviceManager.getStore().isConnected()) {
            // The command is sent with the code alone and no parameter string.
            return DeviceManager.getStore().sendCommand("0400", time);
        } else {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
    }

    /**
     * 重置rf卡
     **/
    public String rFCardReset() {
        return rFCardReset(5);
    }

    public String rFCardReset(int time) {
        if (DeviceManager.getStore().isConnected()) {
            return DeviceManager.getStore().sendCommand("0410", time);
        } else {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
    }

    /**
     * 设置SAM卡座卡类型 SAM卡上电
     **/
    public String cardColdReset(String separaStation, String supplyVoltage, String protocol) {
        return cardColdReset(separaStation, supplyVoltage, protocol, 5);
    }

    public String cardColdReset(String separaStation, String supplyVoltage, String protocol, int time) {
        if (DeviceManager.getStore().isConnected()) {
            // The three arguments are joined in this order with no separator, so each must already
            // have the exact hex width the device expects; for example "00", "00", "00" yields
            // "000000".
            return DeviceManager.getStore().sendCommand("0301", separaStation + supplyVoltage + protocol, time);
        } else {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
    }

    /**
     * 发送APDU指令
     **/
    public String sendAPDUCommands(String cardStation, String length) {
        return sendAPDUCommands(cardStation, length, 5);
    }

    public String sendAPDUCommands(String cardStation, String length, int time) {
        if (DeviceManager.getStore().isConnected()) {
            // cardStation comes before length in the payload.
            return DeviceManager.getStore().sendCommand("0304", cardStation + length, time);
        } else {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
    }

    /**
     * 设置SAM卡 SAM卡下电
     **/
    public String cardEle(String ele) {
        return cardEle(ele, 5);
    }

    public String cardEle(String ele, int time) {
        if (DeviceManager.getStore().isConnected()) {
            // ele is forwarded unchanged as the parameter string.
            return DeviceManager.getStore().sendCommand("0303", ele, time);
        } else {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
    }

    /**
     * 功能参数设置
     **/
    public String functionCard(String cset) {
        return functionCard(cset, 5);
    }

    public String functionCard(String cset, int time) {
        if (DeviceManager.getStore().isConnected()) {
            return DeviceManager.getStore().sendCommand("0401", cset, time);
        } else {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
    }

    /**
     * 接触式射频卡设置
     **/
    public String contactEqualsFun(String order) {
        return contactEqualsFun(order, 5);
    }

    public String contactEqualsFun(String order, int time) {
        if (DeviceManager.getStore().isConnected()) {
            return DeviceManager.getStore().sendCommand("0402", order, time);
        } else {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
    }

    /**
     * M1卡选卡
     **/
    public String selectCard(String order) {
        return selectCard(order, 5);
    }

    public String selectCard(String order, int time) {
        if (DeviceManager.getStore().isConnected()) {
            return DeviceManager.getStore().sendCommand("0403", order, time);
        } else {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
    }

    /**
     * M1卡二次选卡
     **/
    public String selectCardTwo(String num, String order) {
        return selectCardTwo(num, order, 5);
    }

    public String selectCardTwo(String num, String order, int time) {
        if (DeviceManager.getStore().isConnected()) {
            // num is placed before order in the payload, with no separator.
            return DeviceManager.getStore().sendCommand("0430", num + order, time);
        } else {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
    }

    /**
     * 验证M1密钥
     * 区块密钥验证(无需卡号验证)
     **/
    public String verificationSecretKey(String sectorKeyType, int sectorNumber, int piecePosition,
                                        String password) {
        return verificationSecretKey(sectorKeyType, sectorNumber, piecePosition, password, 5);
    }

    public String verificationSecretKey(String sectorKeyType, int sectorNumber, int piecePosition,
                                        String password, int time) {
        if (DeviceManager.getStore().isConnected()) {
            //区块编号转化为块号
            if (sectorNumber > 0) {
                // Sector n starts at absolute block n*4, so sector 3, block 1 becomes block 13. A
                // sector of 0 or less leaves piecePosition as given, which lets callers pass an
                // absolute block number with sector 0.
                piecePosition = (sectorNumber << 2) + piecePosition;
            }
            // The payload is the key type, then the block number as two hex digits from
            // algorismToHEXString, then the password hex, concatenated in that order.
            return DeviceManager.getStore().sendCommand("0404", sectorKeyType +
                    DigitalTrans.algorismToHEXString(piecePosition, 2)
                    + password, time);
        } else {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
    }


    /**
     * 验证M1密钥
     * 区块密钥验证(无需卡号验证)
     * 密文输入
     **/

    public String verificationSecretKeyCiphertext(String sectorKeyType, int sectorNumber, int piecePosition,
                                                  String password) {
        return verificationSecretKeyCiphertext(sectorKeyType, sectorNumber, piecePosition, password, 5);
    }

    public String verificationSecretKeyCiphertext(String sectorKeyType, int sectorNumber, int piecePosition,
                                                  String password, int time) {
        if (DeviceManager.getStore().isConnected()) {
            // 区块编号转化为块号
            if (sectorNumber > 0) {
                // Applies the same sector-to-block conversion as verificationSecretKey, and the
                // payload layout is identical; only the command code differs.
                piecePosition = (sectorNumber << 2) + piecePosition;
            }
            return DeviceManager.getStore().sendCommand("0440", sectorKeyType
                    + DigitalTrans.algorismToHEXString(piecePosition, 2)
                    + password, time);
        } else {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
    }

    /**
     * 验证M1密钥
     * 区块密钥验证(无需卡号验证)
     * 不带密钥
     **/
    public String verificationSecretNoKey(String sectorKeyType, int num, int piecePosition) {
        return verificationSecretNoKey(sectorKeyType, num, piecePosition, 5);
    }

    public String verificationSecretNoKey(String sectorKeyType, int num, int piecePosition, int time) {
        if (DeviceManager.getStore().isConnected()) {
            // 区块编号转化为块号
            if (num > 0) {
                piecePosition = (num << 2) + piecePosition;
            }
            // No key is appended, so the payload is just the key type followed by the
            // two-hex-digit block number.
            return DeviceManager.getStore().sendCommand("0441", sectorKeyType
                    + DigitalTrans.algorismToHEXString(piecePosition, 2), time);
        } else {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
    }

    /////////////////////////////////////////////// 密钥认证完毕！//////////////////////////

    /////////////////////////////////////////////// 卡片块读写相关////////////////////////

    /**
     * 读指定区块指定块
     * encoding：0 原始数据，1 转换为字符串
     **/
    public String readPieceData(int sectorNumber, int piecePosition) {
        return readPieceData(sectorNumber, piecePosition, 5, 0);
    }

    public String readPieceData(int sectorNumber, int piecePosition, int encoding) {
        return readPieceData(sectorNumber, piecePosition, 5, encoding);
    }

    /**
     * With encoding 0 the reply is returned raw, and with encoding 1 a successful reply has its
     * para decoded to text. Any other encoding sends nothing and returns an empty string.
     */
    public String readPieceData(int sectorNumber, int piecePosition, int time, int encoding) {
        String readResult = "";
        if (!DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        // The conversion happens before the switch, so both encodings read the same block.
        if (sectorNumber > 0) {
            // 区块编号转化为块号
            piecePosition = (sectorNumber << 2) + piecePosition;
        }
        switch (encoding) {
            case 0:
                return DeviceManager.getStore().sendCommand("0405", DigitalTrans.algorismToHEXString(piecePosition, 2), time);
            case 1:
                try {
                    JSONObject reply = new JSONObject(DeviceManager.getStore().sendCommand("0405", DigitalTrans
                            .algorismToHEXString(piecePosition, 2), time));
                    // Only a reply whose com is "0000" is decoded; para is passed to
                    // hexStringToStringOfLowBefore with 4 and replaced by its result.
                    if (reply.getString("com").equals("0000")) {
                        readResult = DigitalTrans.hexStringToStringOfLowBefore(reply.getString("para"), 4);
                        reply.put("para", readResult);
                    } else {
                        // For a failed reply, com and para are written back with their own values,
                        // so the error reply comes out with the same content.
                        reply.put("com", reply.getString("com"));
                        reply.put("para", reply.getString("para"));
                    }
                    return reply.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "";
                }
            // An encoding other than 0 or 1 falls through to return the still-empty readResult,
            // without any command being sent.
            default:
                break;
        }
        return readResult;
    }

    /**
     * 写指定区块指定块
     * encoding：0 原始数据，1 字符串转换后写入
     **/
    public String writePieceData(int sectorNumber, int piecePosition, String writeData) {
        return writePieceData(sectorNumber, piecePosition, writeData, 5, 0);
    }

    public String writePieceData(int sectorNumber, int piecePosition, String writeData, int encoding) {
        return writePieceData(sectorNumber, piecePosition, writeData, 5, encoding);
    }

    /**
     * Mirrors readPieceData's block conversion. Encoding 0 sends writeData as hex already in final
     * form, and encoding 1 converts text first; other values return an empty string.
     */
    public String writePieceData(int sectorNumber, int piecePosition, String writeData, int time, int encoding) {
        String readResult = "";
        if (!DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        if (sectorNumber > 0) {
            // 区块编号转化为块号
            piecePosition = (sectorNumber << 2) + piecePosition;
        }
        switch (encoding) {
            case 0:
                return DeviceManager.getStore().sendCommand("0406",
                        DigitalTrans.algorismToHEXString(piecePosition, 2) + writeData, time);
            case 1:
                // The text is converted by string2unicode with 32 before being appended after the
                // two-hex-digit block number.
                return DeviceManager.getStore().sendCommand("0406",
                        DigitalTrans.algorismToHEXString(piecePosition, 2) + DigitalTrans.string2unicode(writeData, 32), time);
            default:
                break;
        }

        return readResult;
    }

    /**
     * M1初始化钱包
     * encoding：0 十六进制金额，1 十进制金额
     **/
    public String initWallet(int sectorNumber, int piecePosition, String writeCash) {
        return initWallet(sectorNumber, piecePosition, writeCash, 5, 0);
    }

    public String initWallet(int sectorNumber, int piecePosition, String writeCash, int encoding) {
        return initWallet(sectorNumber, piecePosition, writeCash, 5, encoding);
    }

    /**
     * With encoding 0, writeCash must already be hex. With encoding 1, it is a decimal string
     * converted here. Any other encoding returns an empty string without sending anything.
     */
    public String initWallet(int sectorNumber, int piecePosition, String writeCash, int time, int encoding) {
        String readResult = "";
        if (!DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        if (sectorNumber > 0) {
            // 区块编号转化为块号
            piecePosition = (sectorNumber << 2) + piecePosition;
        }
        switch (encoding) {
            case 0:
                readResult = DeviceManager.getStore().sendCommand("0407",
                        DigitalTrans.algorismToHEXString(piecePosition, 2) + writeCash, time);
                break;
            case 1:
                // For example, "1000" is parsed to 1000 and encoded by algorismLongToHEXString
                // with 8. A non-numeric or empty writeCash throws NumberFormatException out of
                // this method before any command is sent.
                readResult = DeviceManager.getStore().sendCommand("0407", DigitalTrans
                        .algorismToHEXString(piecePosition, 2)
                        + DigitalTrans.algorismLongToHEXString(Long.parseLong(writeCash),
                        8), time);
                break;
            default:
                break;
        }
        return readResult;
    }

    /**
     * 读卡片钱包值
     * encoding：0 十六进制，1 十进制
     **/
    public String readWalletValue(int sectorNumber, int piecePosition) {
        return readWalletValue(sectorNumber, piecePosition, 5, 0);
    }

    public String readWalletValue(int sectorNumber, int piecePosition, int encoding) {
        return readWalletValue(sectorNumber, piecePosition, 5, encoding);
    }

    public String readWalletValue(int sectorNumber, int piecePosition, int time, int encoding) {
        String readResult = "";
        if (!DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        if (sectorNumber > 0) {
            // 区块编号转化为块号
            piecePosition = (sectorNumber << 2) + piecePosition;
        }
        switch (encoding) {
            case 0:
                // Encoding 0 returns the device reply as is, with para left in hex.
                return DeviceManager.getStore().sendCommand("0408", DigitalTrans.algorismToHEXString(piecePosition, 2), time);
            case 1:
                try {
                    JSONObject reply = new JSONObject(DeviceManager.getStore().sendCommand("0408", DigitalTrans
                            .algorismToHEXString(piecePosition, 2), time));
                    if (reply.getString("com").equals("0000")) {
                        // para is read as base-16 and re-emitted in decimal; for example, "3E8"
                        // becomes "1000". A long holds any eight-hex-digit value without overflow.
                        readResult = String.valueOf(Long.parseLong(reply.getString("para"), 16));
                        reply.put("para", readResult);
                    } else {
                        reply.put("com", reply.getString("com"));
                        reply.put("para", reply.getString("para"));
                    }
                    return reply.toString();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return "";
            default:
                break;
        }

        return readResult;
    }

    /**
     * 钱包增值
     * encoding：0 十六进制金额，1 十进制金额
     **/
    public String walletAppreciation(int sectorNumber, int piecePosition, String writeCash) {
        return walletAppreciation(sectorNumber, piecePosition, writeCash, 5, 0);
    }

    public String walletAppreciation(int sectorNumber, int piecePosition, String writeCash, int encoding) {
        return walletAppreciation(sectorNumber, piecePosition, writeCash, 5, encoding);
    }

    public String walletAppreciation(int sectorNumber, int piecePosition, String writeCash, int time, int encoding) {
        String readResult = "";
        if (!DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        if (sectorNumber > 0) {
            // 区块编号转化为块号
            piecePosition = (sectorNumber << 2) + piecePosition;
        }
        switch (encoding) {
            case 0:
                // Uses the same payload layout as initWallet, the block followed by the amount,
                // under a different command code.
                readResult = DeviceManager.getStore().sendCommand("0409",
                        DigitalTrans.algorismToHEXString(piecePosition, 2) + writeCash, time);
                break;
            case 1:
                readResult = DeviceManager.getStore().sendCommand("0409", DigitalTrans
                        .algorismToHEXString(piecePosition, 2)
                        + DigitalTrans.algorismLongToHEXString(Long.parseLong(writeCash), 8), time);
                break;
            default:
                break;
        }
        return readResult;
    }

    /**
     * 钱包扣值
     * encoding：0 十六进制金额，1 十进制金额
     **/
    public String walletWithhold(int sectorNumber, int piecePosition, String writeCash) {
        return walletWithhold(sectorNumber, piecePosition, writeCash, 5, 0);
    }

    public String walletWithhold(int sectorNumber, int piecePosition, String writeCash, int encoding) {
        return walletWithhold(sectorNumber, piecePosition, writeCash, 5, encoding);
    }

    public String walletWithhold(int sectorNumber, int piecePosition, String writeCash, int time, int encoding) {
        String readResult = "";
        if (!DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        if (sectorNumber > 0) {
            // 区块编号转化为块号
            piecePosition = (sectorNumber << 2) + piecePosition;
        }
        switch (encoding) {
            case 0:
                // Uses the same block-plus-amount layout and encoding rules as walletAppreciation,
                // only with a different command code.
                readResult = DeviceManager.getStore().sendCommand("040A",
                        DigitalTrans.algorismToHEXString(piecePosition, 2) + writeCash, time);
                break;
            case 1:
                readResult = DeviceManager.getStore().sendCommand("040A", DigitalTrans
                        .algorismToHEXString(piecePosition, 2)
                        + DigitalTrans.algorismLongToHEXString(Long.parseLong(writeCash), 8), time);
                break;
            default:
                break;
        }
        return readResult;
    }

    /**
     * 钱包备份
     **/
    public String walletBackups(int sectorNumberSource, int piecePositionSource,
                                int sectorNumberAim, int piecePositionAim) {
        return walletBackups(sectorNumberSource, piecePositionSource,
                sectorNumberAim, piecePositionAim, 5);
    }

    public String walletBackups(int sectorNumberSource, int piecePositionSource,
                                int sectorNumberAim, int piecePositionAim, int time) {
        String readResult = "";
        if (!DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        // The source and target are converted independently; for example, source sector 1, block 2
        // becomes block 6, while target sector 0, block 9 stays 9.
        if (sectorNumberSource > 0) {
            // 区块编号转化为块号
            piecePositionSource = (sectorNumberSource << 2) + piecePositionSource;
        }
        if (sectorNumberAim > 0) {
            // 区块编号转化为块号
            piecePositionAim = (sectorNumberAim << 2) + piecePositionAim;
        }

        // The payload is the source block followed by the target block, each as two hex digits.
        readResult = DeviceManager.getStore().sendCommand("040B", DigitalTrans
                .algorismToHEXString(piecePositionSource, 2)
                + DigitalTrans.algorismToHEXString(piecePositionAim, 2), time);
        return readResult;
    }

    /**
     * 停卡
     **/
    public String rfTypeAStop(int time) {
        // The argument named time becomes the payload value, and the fixed 5 is the one passed to
        // sendCommand as its time value.
        return rfTypeAStop(time, 5);
    }

    public String rfTypeAStop(int time, int timeOut) {
        if (!DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        // time is sent as four hex digits via algorismToHEXString, and timeOut fills sendCommand's
        // time slot.
        return DeviceManager.getStore().sendCommand("040C",
                DigitalTrans.algorismToHEXString(time, 4), timeOut);
    }

    /**
     * 停卡
     **/
    public String rfTypeAStopNoTimeout() {
        return rfTypeAStopNoTimeout(5);
    }

    public String rfTypeAStopNoTimeout(int time) {// 停卡
        if (!DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        // Unlike rfTypeAStop, this sends the code with no payload value.
        return DeviceManager.getStore().sendCommand("0437", time);// 停卡
    }

    /**
     * 获取读卡器版本信息
     **/
    public String getVersions() {
        return getVersions(5);
    }

    public String getVersions(int time) {
        if (!DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        // The version query sends the code alone, with no parameter string.
        return DeviceManager.getStore().sendCommand("0F10", time);
    }

    /**
     * 写flash数据
     **/
    public String writeFlashData(String addr, String inFlash) {
        if (!DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }
        // inFlash is turned into hex text one char at a time, and the result is sent under an
        // address derived from addr.
        String readResult = inFlash;
        String hex = "";
        char[] chars = null;
        StringBuilder result = new StringBuilder();
        // A null or empty inFlash gives an empty hex string, so a zero-length write is still sent.
        if (readResult == null || "".equals(readResult))
            readResult = "";
        else {
            // Each char becomes two hex digits of its code, zero-padded so that a tab or a newline
            // keeps its byte. For example, "A\tB" becomes "410942".
            chars = readResult.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                //先得到字符串各个字符的十进制ASCII码，再根据ASCII码取得Hex码
                result.append(String.format("%02x", (int) chars[i]));
            }
            readResult = result.toString();
        }
        hex = readResult;
        // Logs the full hex payload under the tag "num: ".
        Log.i("num: ", hex);

        // addr is parsed as decimal and offset by 1500 before num2HexString, and the length field
        // counts two-digit hex groups; for example, inFlash "AB" gives hex "4142" and a length of
        // 2. A non-numeric addr throws NumberFormatException before anything is sent.
        String str = HexDump.num2HexString(Integer.parseInt(addr) + 1500)
                + HexDump.num2HexString(hex.length() / 2) + hex;
        // Uses the two-argument sendCommand overload, so no time value is passed.
        return DeviceManager.getStore().sendCommand("0501", str);
    }

    public String readFlashData(String addr, String len) {//读Flash数据
        if (!DeviceManager.getStore().isConnected()) {
            return "{\"com\":\"0XC009\",\"para\":\"\"}";
        }

        try {
            // Applies the same +1500 offset as writeFlashData, so the same addr string maps to the
            // same address field. len is parsed as decimal.
            JSONObject reply = new JSONObject(DeviceManager.getStore().sendCommand("0500",
                    HexDump.num2HexString(Integer.parseInt(addr) + 1500) +
                            HexDump.num2HexString(Integer.parseInt(len))));
            if (reply.getString("com").equals("0000")) {
                // On success, para is converted with BluetoothConnectionManager.hexToString before
                // being returned.
                reply.put("para", BluetoothConnectionManager.hexToString(reply.getString("para")));
            } else {
                reply.put("com", reply.getString("com"));
                reply.put("para", reply.getString("para"));
            }
            return reply.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This line is reached only after a JSONException. A non-numeric addr or len instead
        // throws NumberFormatException, which is not caught here.
        return "";
    }
}
