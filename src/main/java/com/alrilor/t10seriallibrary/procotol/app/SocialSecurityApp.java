/*
 * Authenticates a social security card against a second chip and then reads or changes the card's
 * data, all through DeviceManager.getStore().sendCommand. Each command returns a JSON string. Its
 * "com" must be "0000" and the hex in its "para" must end in the status word 9000 before the next
 * step is sent. cardInfo, cardDetailInfo and cardAlterPassword share one fixed sequence: reset and
 * select on target 00, fetch two random values, derive an expected reply, reset and select on
 * target 02, then check the card's reply against the expected one. Any failed step ends the call
 * with a code naming that step. cardDetailInfoNoPsam hands its work to SocialSecurityComm, while
 * cardAlterPasswordNoPsam sends the password change without the comparison.
 */
package com.alrilor.t10seriallibrary.procotol.app;

import android.util.Log;

import com.alrilor.t10seriallibrary.DeviceManager;
import com.alrilor.t10seriallibrary.utils.DigitalTrans;
import com.alrilor.t10seriallibrary.utils.HexDump;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 社保
 */
public class SocialSecurityApp {
    /**
     * Created once in the constructor and used only by readCardDetail. The three authenticated
     * methods bypass it and call DeviceManager.getStore() directly.
     */
    private SocialSecurityComm comm;
    /**
     * Set by each authenticated method to the last 16 hex characters (8 bytes) of the target-00 ID
     * reply. In this class it is read only by the debug log in cardDetailInfo.
     */
    private String csn;
    /**
     * Comes from record 1 of EF05 on target 00: the 6 hex characters after the tag and length
     * bytes, passed through DigitalTrans.StringToAsciiString. The whole value and its first four
     * characters are both spliced into the BFDE card command, so it must be set earlier in the
     * same call.
     */
    private String areaCode;
    /**
     * The first 8-byte random reply from target 00, with its 9000 status word removed. It goes
     * second into the 0088 command and is later sent to the card with 80FA, so both uses must see
     * the same value within one call.
     */
    private String randomA;
    /**
     * The second 8-byte random reply, with its status word removed. It goes first into the 0088
     * command and last into the BFDE command sent to the card.
     */
    private String randomB;
    /**
     * Holds the reply data of the 0088 command on target 00, with the status word removed. The
     * card's 80FA reply must equal it as a case-sensitive string before any read or password
     * change goes ahead. Every authenticated call overwrites this field and the four above with no
     * locking, so two calls on one instance at the same time would mix values.
     */
    private String challenge;

    /**
     * Only builds the SocialSecurityComm helper. No device command is sent until a method is
     * called.
     */
    public SocialSecurityApp() {
        comm = new SocialSecurityComm();
    }



    /**
     * Runs the authentication sequence. On success it returns JSON with "com" set to "0000" plus
     * card_num, identity_card_num and name; after an earlier failure the JSON holds only a "com"
     * code for the failed step. These step codes do not match those of cardDetailInfo for the same
     * step: here the area-code failures give "0021" and "0022", and the later steps sit one
     * higher.
     */
    public  String cardInfo() throws IOException, JSONException {//读取外部认证以及读卡
        // Holds the result. Fields are added only after the final EF05 select succeeds, so an
        // early failure leaves "com" as the only key.
        JSONObject jsonObject = new JSONObject();
        String info = "";
        String recvStr = "";
        JSONObject apduVerJsonObject;
        String apduVerStr;
        // The leading para byte, 00 or 02, picks the target for the reset (0300), ID (0301) and
        // APDU (0304) commands. new JSONObject throws JSONException if the reply is not JSON, and
        // getString throws if "com" is missing, so a malformed reply ends the method with an
        // exception instead of a code.
        String resetPsamStr = DeviceManager.getStore().sendCommand("0300", "00");
        JSONObject resetPsamJsonObject = new JSONObject(resetPsamStr);
        String psamId ="";
        // Every step below follows this pattern: a "com" other than "0000" means the device
        // command failed, and the matching else near the bottom stores that step's code. A failed
        // reset of target 00 gives "0001", and nothing else is sent.
        if (resetPsamJsonObject.getString("com").equals("0000")) {
            String getPsamIdStr = DeviceManager.getStore().sendCommand("0301", "000000");
            JSONObject getPsamIdJsonObject = new JSONObject(getPsamIdStr);
            if (getPsamIdJsonObject.getString("com").equals("0000")) {
                psamId = getPsamIdJsonObject.getString("para");
                // Keeps the last 16 hex characters, i.e. the final 8 bytes; for a 40-character
                // para this is substring(24). A para shorter than 16 characters throws
                // StringIndexOutOfBoundsException, which is not caught.
                String psamIdStr = psamId.substring(psamId.length() - 16);
                csn = psamIdStr;
                // APDU 00 A4 00 00 02 3F00 is a SELECT of file 3F00, the master file identifier,
                // on target 00. A device failure gives "0003" and a non-9000 status gives "0004".
                String selectPsamMfStr = DeviceManager.getStore().sendCommand("0304", "0000A40000023F00");
                JSONObject selectPsamMfJsonObject = new JSONObject(selectPsamMfStr);
                if (selectPsamMfJsonObject.getString("com").equals("0000")) {
                    recvStr = selectPsamMfJsonObject.getString("para");
                    // The last four hex characters are the status word, and only 9000 continues. A
                    // para shorter than four characters throws StringIndexOutOfBoundsException
                    // rather than producing a code; the same holds for every status check in this
                    // class.
                    if (recvStr.substring(recvStr.length() - 4).equals("9000")) {
                        // A SELECT by name with Lc 0F, so exactly 30 hex characters (15 bytes)
                        // follow the header. Changing the name means changing Lc to match.
                        String aidStr = "0000A404000F7378312E73682EC9E7BBE1B1A3D5CF";//应用名称
                        String selectPsamAidStr = DeviceManager.getStore().sendCommand("0304", aidStr);
                        JSONObject selectPsamAidJsonObject = new JSONObject(selectPsamAidStr);
                        // In this method both the device result and the 9000 status of the
                        // application select are required ("0005" and "0006" on failure).
                        // cardDetailInfo and cardAlterPassword check only the first of these.
                        if (selectPsamAidJsonObject.getString("com").equals("0000")) {
                            recvStr = selectPsamAidJsonObject.getString("para");
                            if (recvStr.substring(recvStr.length() - 4).equals("9000")) {
                                // Selects EF05 (SELECT with P1 00) under the application on target
                                // 00; its record 1 supplies the area code. Failures give "0007"
                                // (device) or "0008" (status).
                                String readPsamPublicInfoStr = DeviceManager.getStore().sendCommand("0304", "0000A4000002EF05");
                                JSONObject readPsamPublicInfoJsonObject = new JSONObject(readPsamPublicInfoStr);
                                if (readPsamPublicInfoJsonObject.getString("com").equals("0000")) {
                                    recvStr = readPsamPublicInfoJsonObject.getString("para");
                                    if (recvStr.substring(recvStr.length() - 4).equals("9000")) {
                                        // READ RECORD of record 1 with P2 04 and Le 0x12 (18
                                        // bytes). The reply is read as a tag byte, a length byte,
                                        // the data and the status word.
                                        String getAreaCodeStr = DeviceManager.getStore().sendCommand("0304", "0000B2010412");
                                        JSONObject getAreaCodeJsonObject = new JSONObject(getAreaCodeStr);
                                        if (getAreaCodeJsonObject.getString("com").equals("0000")) {
                                            recvStr = getAreaCodeJsonObject.getString("para");
                                            if (recvStr.substring(recvStr.length() - 4).equals("9000")) {
                                                // Characters 4 to 9 are the first three data bytes
                                                // after the tag and length. For a para of the form
                                                // TTLLAABBCC…9000 this picks "AABBCC" before the
                                                // DigitalTrans conversion.
                                                areaCode = recvStr.substring(4, 10);
                                                // The BFDE command later takes both this converted
                                                // string and areaCode.substring(0, 4), so the
                                                // conversion must yield at least four characters or
                                                // that substring throws.
                                                areaCode = DigitalTrans.StringToAsciiString(areaCode);
                                                // GET CHALLENGE (INS 84) with Le 08 on target 00, so
                                                // a successful para has 16 data characters plus
                                                // 9000. The command is sent twice, and the two
                                                // replies become randomA and randomB.
                                                String getRandomAStr = DeviceManager.getStore().sendCommand("0304", "000084000008");
                                                JSONObject getRandomAJsonObject = new JSONObject(getRandomAStr);
                                                if (getRandomAJsonObject.getString("com").equals("0000")) {
                                                    randomA = getRandomAJsonObject.getString("para");
                                                    // A device failure of the first fetch gives "000B"
                                                    // and of this second fetch "000C". Neither status
                                                    // word is checked until both fetches have returned.
                                                    String getRandomBStr = DeviceManager.getStore().sendCommand("0304", "000084000008");
                                                    JSONObject getRandomBJsonObject = new JSONObject(getRandomBStr);
                                                    if (getRandomBJsonObject.getString("com").equals("0000")) {
                                                        randomB = getRandomBJsonObject.getString("para");
                                                        // Both status words are checked together, so a
                                                        // missing 9000 on either one gives "000D".
                                                        if (randomA.substring(randomA.length() - 4).equals("9000") && randomB.substring(randomB.length() - 4).equals("9000")) {
                                                            // Removes the status word, so an 8-byte reply
                                                            // shrinks from 20 characters to 16.
                                                            randomA = randomA.substring(0, randomA.length() - 4);
                                                            randomB = randomB.substring(0, randomB.length() - 4);
                                                            // INS 88 with Lc 0x10 carries 16 bytes: randomB
                                                            // followed by randomA, 32 hex characters. The order
                                                            // matters because the card's later reply to randomA
                                                            // is compared with the result of this command.
                                                            String setRandomBStr = DeviceManager.getStore().sendCommand("0304", "000088000010" + randomB + randomA);
                                                            JSONObject setRandomBJsonObject = new JSONObject(setRandomBStr);
                                                            if (setRandomBJsonObject.getString("com").equals("0000")) {
                                                                recvStr = setRandomBJsonObject.getString("para");
                                                                if (recvStr.substring(recvStr.length() - 4).equals("9000")) {
                                                                    // Keeps all of the reply data, whatever its length.
                                                                    // The card's reply later has to match it in length
                                                                    // and in letter case.
                                                                    challenge = recvStr.substring(0, recvStr.length() - 4);
                                                                    // From here on, commands go to target 02. The reset
                                                                    // and the ID read only gate progress: their paras
                                                                    // are not used, and their failures give "0010" and
                                                                    // "0011".
                                                                    String resetCardStr = DeviceManager.getStore().sendCommand("0300", "02");
                                                                    JSONObject resetCardJsonObject = new JSONObject(resetCardStr);
                                                                    if (resetCardJsonObject.getString("com").equals("0000")) {
                                                                        String getCardIdStr = DeviceManager.getStore().sendCommand("0301", "020000");
                                                                        JSONObject getCardIdJsonObject = new JSONObject(getCardIdStr);
                                                                        if (getCardIdJsonObject.getString("com").equals("0000")) {
                                                                            // Selects the master file on target 02; a device
                                                                            // failure gives "0012" and a non-9000 status gives
                                                                            // "0013".
                                                                            String selectMfStr = DeviceManager.getStore().sendCommand("0304", "0200A40000023F00");
                                                                            JSONObject selectMfJsonObject = new JSONObject(selectMfStr);
                                                                            if (selectMfJsonObject.getString("com").equals("0000")) {
                                                                                recvStr = selectMfJsonObject.getString("para");
                                                                                if (recvStr.substring(recvStr.length() - 4).equals("9000")) {
                                                                                    // DF01 on target 02 must be current when the BFDE
                                                                                    // command arrives. A failure here gives "0014"
                                                                                    // (device) or "0015" (status).
                                                                                    String getCardAppInfoStr = DeviceManager.getStore().sendCommand("0304", "0200A4000002DF01");
                                                                                    JSONObject getCardAppInfoJsonObject = new JSONObject(getCardAppInfoStr);
                                                                                    if (getCardAppInfoJsonObject.getString("com").equals("0000")) {
                                                                                        recvStr = getCardAppInfoJsonObject.getString("para");
                                                                                        if (recvStr.substring(recvStr.length() - 4).equals("9000")) {
                                                                                            // Builds the card command from the prefix 02, the
                                                                                            // fixed bytes BFDE67, 08 and 20, the 16-character
                                                                                            // psamIdStr, areaCode, fixed hex, the first four
                                                                                            // characters of areaCode, more fixed hex and
                                                                                            // randomB. Any change in the length of psamIdStr or
                                                                                            // areaCode shifts every byte after it.
                                                                                            String extenalAuthStr = DeviceManager.getStore().sendCommand("0304", "02BFDE67" + "08" + "20" + psamIdStr + areaCode + "7378" + areaCode.substring(0, 4) + "303030307368" + randomB);
                                                                                            JSONObject extenalAuthJsonObject = new JSONObject(extenalAuthStr);
                                                                                            if (extenalAuthJsonObject.getString("com").equals("0000")) {
                                                                                                recvStr = extenalAuthJsonObject.getString("para");
                                                                                                // A device failure of the BFDE command gives "0016",
                                                                                                // and a non-9000 reply gives "0017".
                                                                                                if (recvStr.substring(recvStr.length() - 4).equals("9000")) {

                                                                                                    // Sends randomA to the card with 80FA and Lc 08. The
                                                                                                    // card's reply, minus its status word, must equal
                                                                                                    // challenge.
                                                                                                    String verifyCardStr = DeviceManager.getStore().sendCommand("0304", "0280FA000008" + randomA);
                                                                                                    JSONObject verifyCardJsonObject = new JSONObject(verifyCardStr);
                                                                                                    if (verifyCardJsonObject.getString("com").equals("0000")) {
                                                                                                        recvStr = verifyCardJsonObject.getString("para");
                                                                                                        // A device failure of 80FA gives "0018", and a
                                                                                                        // non-9000 status gives "0019".
                                                                                                        if (recvStr.substring(recvStr.length() - 4).equals("9000")) {
                                                                                                            // Removes the status word so that only the card's
                                                                                                            // data is compared.
                                                                                                            recvStr = recvStr.substring(0, recvStr.length() - 4);
                                                                                                            // String.equals is case-sensitive, so both targets
                                                                                                            // must return hex in the same letter case. A
                                                                                                            // mismatch gives "001A" and no card data.
                                                                                                            if (recvStr.equals(challenge)) {
                                                                                                                // Selects EF05 with P1 02 on target 00; the record
                                                                                                                // reads that follow also use prefix 00.
                                                                                                                // cardDetailInfo sends P1 00 for this select
                                                                                                                // instead.
                                                                                                                String selectApduVerStr = DeviceManager.getStore().sendCommand("0304", "0000A4020002EF05");
                                                                                                                apduVerJsonObject = new JSONObject(selectApduVerStr);
                                                                                                                if (apduVerJsonObject.getString("com").equals("0000")) {
                                                                                                                    recvStr = apduVerJsonObject.getString("para");
                                                                                                                    // Switches on the status word: 9000 reads the fields
                                                                                                                    // and anything else sets "001C". A device failure of
                                                                                                                    // this select gives "001B".
                                                                                                                    switch (recvStr.substring(recvStr.length() - 4)) {
                                                                                                                        case "9000":
                                                                                                                            // "com" is set to success before any field is read,
                                                                                                                            // so a later per-field failure still reports "0000",
                                                                                                                            // with that field empty.
                                                                                                                            jsonObject.put("com", "0000");
                                                                                                                            // Reads record 7 with Le 0x0B. The data bytes, whose
                                                                                                                            // count comes from the reply's second byte, are
                                                                                                                            // turned into card_num by
                                                                                                                            // DigitalTrans.AsciiStringToString.
                                                                                                                            String getCardNumStr = DeviceManager.getStore().sendCommand("0304", "0000B207040B");
                                                                                                                            JSONObject getCardNumJsonObject = new JSONObject(getCardNumStr);
                                                                                                                            if (getCardNumJsonObject.getString("com").equals("0000")) {
                                                                                                                                recvStr = getCardNumJsonObject.getString("para");
                                                                                                                                if (recvStr.substring(recvStr.length() - 4).equals("9000")) {
                                                                                                                                    // The length byte sits at characters 2–3 in hex:
                                                                                                                                    // "0B" is 11, so 22 characters are taken from index
                                                                                                                                    // 4. A length beyond the reply throws
                                                                                                                                    // StringIndexOutOfBoundsException, and a non-hex
                                                                                                                                    // byte throws NumberFormatException; neither is
                                                                                                                                    // caught here.
                                                                                                                                    apduVerStr = recvStr.substring(4, 4 + (Integer.parseInt(recvStr.substring(2, 4), 16) * 2));
                                                                                                                                    jsonObject.put("card_num", DigitalTrans.AsciiStringToString(apduVerStr));

                                                                                                                                } else {
                                                                                                                                    // A non-9000 reply still adds the key, with an empty
                                                                                                                                    // value, so card_num is always present once EF05 has
                                                                                                                                    // been selected.
                                                                                                                                    jsonObject.put("card_num", "");

                                                                                                                                }
                                                                                                                            } else {
                                                                                                                                jsonObject.put("card_num", "");
                                                                                                                            }

                                                                                                                            // EF06 is selected next; its records 1 and 2 give
                                                                                                                            // the identity number and the name. If the select
                                                                                                                            // fails, "com" is overwritten with "001F" (device)
                                                                                                                            // or "0020" (status), while card_num stays in the
                                                                                                                            // JSON.
                                                                                                                            selectApduVerStr = DeviceManager.getStore().sendCommand("0304", "0000A4020002EF06");
                                                                                                                            apduVerJsonObject = new JSONObject(selectApduVerStr);
                                                                                                                            if (apduVerJsonObject.getString("com").equals("0000")) {
                                                                                                                                recvStr = apduVerJsonObject.getString("para");
                                                                                                                                switch (recvStr.substring(recvStr.length() - 4)) {
                                                                                                                                    case "9000":
                                                                                                                                        // Record 1 of EF06, Le 0x14 (20 bytes), parsed and
                                                                                                                                        // converted the same way as the card number.
                                                                                                                                        String getUserIdStr = DeviceManager.getStore().sendCommand("0304", "0000B2010414");
                                                                                                                                        JSONObject getUserIdJsonObject = new JSONObject(getUserIdStr);
                                                                                                                                        if (getUserIdJsonObject.getString("com").equals("0000")) {
                                                                                                                                            recvStr = getUserIdJsonObject.getString("para");
                                                                                                                                            if (recvStr.substring(recvStr.length() - 4).equals("9000")) {
                                                                                                                                                apduVerStr = recvStr.substring(4, 4 + (Integer.parseInt(recvStr.substring(2, 4), 16) * 2));
                                                                                                                                                jsonObject.put("identity_card_num", DigitalTrans.AsciiStringToString(apduVerStr));

                                                                                                                                            } else {
                                                                                                                                                // Like card_num, identity_card_num is added empty
                                                                                                                                                // when the read fails, and "com" stays "0000".
                                                                                                                                                jsonObject.put("identity_card_num", "");
                                                                                                                                            }
                                                                                                                                        } else {
                                                                                                                                            jsonObject.put("identity_card_num", "");
                                                                                                                                        }
                                                                                                                                        // Record 2 of EF06, Le 0x20 (32 bytes); getUserIdStr
                                                                                                                                        // and getUserIdJsonObject are reused for this read.
                                                                                                                                        getUserIdStr = DeviceManager.getStore().sendCommand("0304", "0000B2020420");
                                                                                                                                        getUserIdJsonObject = new JSONObject(getUserIdStr);
                                                                                                                                        if (getUserIdJsonObject.getString("com").equals("0000")) {
                                                                                                                                            recvStr = getUserIdJsonObject.getString("para");
                                                                                                                                            if (recvStr.substring(recvStr.length() - 4).equals("9000")) {
                                                                                                                                                // With a length byte of "20" (32), 64 hex characters
                                                                                                                                                // are taken and turned into 32 bytes for GBK
                                                                                                                                                // decoding.
                                                                                                                                                int len = Integer.parseInt(recvStr.substring(2, 4), 16);
                                                                                                                                                apduVerStr = recvStr.substring(4, 4 + (len * 2));
                                                                                                                                                // The bytes are decoded as GBK rather than ASCII, so
                                                                                                                                                // Chinese names come out as text. new String with a
                                                                                                                                                // charset name throws UnsupportedEncodingException,
                                                                                                                                                // which is an IOException, if the charset is
                                                                                                                                                // unavailable.
                                                                                                                                                jsonObject.put("name", new String(HexDump.hexStringToByteArray(apduVerStr), "GBK"));

                                                                                                                                            } else {
                                                                                                                                                jsonObject.put("name", "");
                                                                                                                                            }
                                                                                                                                        } else {
                                                                                                                                            jsonObject.put("name", "");
                                                                                                                                        }

                                                                                                                                        // The only early return: a full success leaves here,
                                                                                                                                        // and every other path breaks out of the switches
                                                                                                                                        // and reaches the final return.
                                                                                                                                        info = jsonObject.toString();
                                                                                                                                        return info;
                                                                                                                                    default:
                                                                                                                                        // A non-9000 EF06 status replaces "com" with "0020",
                                                                                                                                        // then the switch breaks.
                                                                                                                                        jsonObject.put("com", "0020");

                                                                                                                                        break;
                                                                                                                                }
                                                                                                                            } else {
                                                                                                                                jsonObject.put("com", "001F");
                                                                                                                            }
                                                                                                                            // Reached only after an EF06 failure, because the
                                                                                                                            // success path has already returned.
                                                                                                                            break;
                                                                                                                        default:
                                                                                                                            // A non-9000 EF05 status ends the reads with "001C"
                                                                                                                            // and no fields.
                                                                                                                            jsonObject.put("com", "001C");

                                                                                                                            break;
                                                                                                                    }
                                                                                                                } else {
                                                                                                                    jsonObject.put("com", "001B");
                                                                                                                }
                                                                                                            } else {
                                                                                                                // The card's reply did not match challenge.
                                                                                                                jsonObject.put("com", "001A");

                                                                                                            }
                                                                                                        } else {
                                                                                                            jsonObject.put("com", "0019");

                                                                                                        }
                                                                                                    } else {
                                                                                                        jsonObject.put("com", "0018");

                                                                                                    }
                                                                                                } else {
                                                                                                    jsonObject.put("com", "0017");

                                                                                                }
                                                                                            } else {
                                                                                                jsonObject.put("com", "0016");

                                                                                            }
                                                                                        } else {
                                                                                            jsonObject.put("com", "0015");

                                                                                        }
                                                                                    } else {
                                                                                        jsonObject.put("com", "0014");

                                                                                    }
                                                                                } else {
                                                                                    jsonObject.put("com", "0013");

                                                                                }
                                                                            } else {
                                                                                jsonObject.put("com", "0012");

                                                                            }
                                                                        } else {
                                                                            jsonObject.put("com", "0011");

                                                                        }
                                                                    } else {
                                                                        jsonObject.put("com", "0010");

                                                                    }
                                                                } else {
                                                                    jsonObject.put("com", "000F");

                                                                }
                                                            } else {
                                                                jsonObject.put("com", "000E");
                                                            }
                                                        } else {
                                                            // Either random reply lacked 9000.
                                                            jsonObject.put("com", "000D");

                                                        }
                                                    } else {
                                                        jsonObject.put("com", "000C");

                                                    }
                                                } else {
                                                    jsonObject.put("com", "000B");

                                                }
                                            } else {
                                                // Here the area-code failures use "0022" (status)
                                                // and "0021" (device). sendReadCommand returns the
                                                // same two values for a failed record read.
                                                jsonObject.put("com", "0022");
                                            }
                                        } else {
                                            jsonObject.put("com", "0021");
                                        }
                                    } else {
                                        jsonObject.put("com", "0008");

                                    }
                                } else {
                                    jsonObject.put("com", "0007");
                                }
                            } else {
                                jsonObject.put("com", "0006");
                            }
                        } else {
                            jsonObject.put("com", "0005");
                        }
                    } else {
                        jsonObject.put("com", "0004");
                    }
                } else {
                    jsonObject.put("com", "0003");
                }
            } else {
                jsonObject.put("com", "0002");

            }
        } else {
            // The target-00 reset failed, so nothing else was sent.
            jsonObject.put("com", "0001");
        }
        // Returned for every failure before the reads and after an EF06 failure. The JSON then
        // holds "com" and possibly card_num.
        return jsonObject.toString();
    }



    /**
     * Runs the same sequence as cardInfo, then returns thirteen fields joined by "|", or a bare
     * code without "|", so the two kinds of result can be told apart. The fields are: EF05 record
     * 1 raw, the card type, record 3 as ASCII, records 4–6 raw and record 7 as ASCII; then EF06
     * record 8 as ASCII, record 9 as GBK, the gender, the nation name and records 12 and 13 raw. A
     * raw field may hold a code from sendReadCommand instead of data.
     */
    public  String cardDetailInfo() throws IOException, JSONException {
        String info = "";
        String recvStr = "";
        String resetPsamStr = DeviceManager.getStore().sendCommand("0300", "00");
        JSONObject resetPsamJsonObject = new JSONObject(resetPsamStr);
        String psamId ="";
        // Codes run from "0001" to "001C" in step order, one per failed check, plus the text 认证失败
        // for a mismatched reply. They are returned directly, not wrapped in JSON.
        if (resetPsamJsonObject.getString("com").equals("0000")) {
            String getPsamIdStr = DeviceManager.getStore().sendCommand("0301", "000000");
            JSONObject getPsamIdJsonObject = new JSONObject(getPsamIdStr);
            if (getPsamIdJsonObject.getString("com").equals("0000")) {
                psamId = getPsamIdJsonObject.getString("para");
                String psamIdStr = psamId.substring(psamId.length() - 16);
                csn = psamIdStr;
                // Debug log under the tag SocialSecurityApp; the separator is U+3000, an
                // ideographic space.
                Log.d("SocialSecurityApp", "csnStr:\u3000" + csn);
                String selectPsamMfStr = DeviceManager.getStore().sendCommand("0304", "0000A40000023F00");
                JSONObject selectPsamMfJsonObject = new JSONObject(selectPsamMfStr);
                if (selectPsamMfJsonObject.getString("com").equals("0000")) {
                    recvStr = selectPsamMfJsonObject.getString("para");
                    // Logging only; it logs the raw MF reply here and the application-select JSON
                    // below, and decides nothing.
                    Log.d("SocialSecurityApp", "quoteStr: " + recvStr);
                    if (recvStr.substring(recvStr.length() - 4).equals("9000")) {
                        String aidStr = "0000A404000F7378312E73682EC9E7BBE1B1A3D5CF";//应用名称
                        String selectPsamAidStr = DeviceManager.getStore().sendCommand("0304", aidStr);
                        JSONObject selectPsamAidJsonObject = new JSONObject(selectPsamAidStr);
                        Log.d("SocialSecurityApp", "apduVerJsonObject: " + selectPsamAidJsonObject);
                        // Only the device result of the application select is checked. Its status
                        // word is never looked at, so a non-9000 reply still goes on to EF05.
                        if (selectPsamAidJsonObject.getString("com").equals("0000")) {
                            String readPsamPublicInfoStr = DeviceManager.getStore().sendCommand("0304", "0000A4000002EF05");
                            JSONObject readPsamPublicInfoJsonObject = new JSONObject(readPsamPublicInfoStr);
                            if (readPsamPublicInfoJsonObject.getString("com").equals("0000")) {
                                recvStr = readPsamPublicInfoJsonObject.getString("para");
                                if (recvStr.substring(recvStr.length() - 4).equals("9000")) {
                                    String getAreaCodeStr = DeviceManager.getStore().sendCommand("0304", "0000B2010412");
                                    JSONObject getAreaCodeJsonObject = new JSONObject(getAreaCodeStr);
                                    if (getAreaCodeJsonObject.getString("com").equals("0000")) {
                                        recvStr = getAreaCodeJsonObject.getString("para");
                                        if (recvStr.substring(recvStr.length() - 4).equals("9000")) {
                                            // Same extraction as in cardInfo; the failure codes
                                            // here are "0008" (device) and "0009" (status).
                                            areaCode = recvStr.substring(4, 10);
                                            areaCode = DigitalTrans.StringToAsciiString(areaCode);
                                            // Random fetch codes in this method: "000A" and "000B"
                                            // for device failures, and "000C" for a missing 9000
                                            // on either reply.
                                            String getRandomAStr = DeviceManager.getStore().sendCommand("0304", "000084000008");
                                            JSONObject getRandomAJsonObject = new JSONObject(getRandomAStr);
                                            if (getRandomAJsonObject.getString("com").equals("0000")) {
                                                randomA = getRandomAJsonObject.getString("para");
                                                String getRandomBStr = DeviceManager.getStore().sendCommand("0304", "000084000008");
                                                JSONObject getRandomBJsonObject = new JSONObject(getRandomBStr);
                                                if (getRandomBJsonObject.getString("com").equals("0000")) {
                                                    randomB = getRandomBJsonObject.getString("para");
                                                    if (randomA.substring(randomA.length() - 4).equals("9000") && randomB.substring(randomB.length() - 4).equals("9000")) {
                                                        randomA = randomA.substring(0, randomA.length() - 4);
                                                        randomB = randomB.substring(0, randomB.length() - 4);
                                                        // Deriving challenge fails with "000D" (device) or
                                                        // "000E" (status).
                                                        String setRandomBStr = DeviceManager.getStore().sendCommand("0304", "000088000010" + randomB + randomA);
                                                        JSONObject setRandomBJsonObject = new JSONObject(setRandomBStr);
                                                        if (setRandomBJsonObject.getString("com").equals("0000")) {
                                                            recvStr = setRandomBJsonObject.getString("para");
                                                            if (recvStr.substring(recvStr.length() - 4).equals("9000")) {
                                                                challenge = recvStr.substring(0, recvStr.length() - 4);
                                                                // Card-side steps fail with "000F" (reset) and
                                                                // "0010" (ID), then in device/status pairs:
                                                                // "0011"/"0012" for the MF, "0013"/"0014" for DF01,
                                                                // "0015"/"0016" for BFDE and "0017"/"0018" for 80FA.
                                                                String resetCardStr = DeviceManager.getStore().sendCommand("0300", "02");
                                                                JSONObject resetCardJsonObject = new JSONObject(resetCardStr);
                                                                if (resetCardJsonObject.getString("com").equals("0000")) {
                                                                    String getCardIdStr = DeviceManager.getStore().sendCommand("0301", "020000");
                                                                    JSONObject getCardIdJsonObject = new JSONObject(getCardIdStr);
                                                                    if (getCardIdJsonObject.getString("com").equals("0000")) {
                                                                        String selectMfStr = DeviceManager.getStore().sendCommand("0304", "0200A40000023F00");
                                                                        JSONObject selectMfJsonObject = new JSONObject(selectMfStr);
                                                                        if (selectMfJsonObject.getString("com").equals("0000")) {
                                                                            recvStr = selectMfJsonObject.getString("para");
                                                                            if (recvStr.substring(recvStr.length() - 4).equals("9000")) {
                                                                                String getCardAppInfoStr = DeviceManager.getStore().sendCommand("0304", "0200A4000002DF01");
                                                                                JSONObject getCardAppInfoJsonObject = new JSONObject(getCardAppInfoStr);
                                                                                if (getCardAppInfoJsonObject.getString("com").equals("0000")) {
                                                                                    recvStr = getCardAppInfoJsonObject.getString("para");
                                                                                    if (recvStr.substring(recvStr.length() - 4).equals("9000")) {
                                                                                        // Built exactly as in cardInfo. DF01 must have been
                                                                                        // selected on the card, and randomB must be the same
                                                                                        // value that went into the 0088 command.
                                                                                        String extenalAuthStr = DeviceManager.getStore().sendCommand("0304", "02BFDE67" + "08" + "20" + psamIdStr + areaCode + "7378" + areaCode.substring(0, 4) + "303030307368" + randomB);
                                                                                        JSONObject extenalAuthJsonObject = new JSONObject(extenalAuthStr);
                                                                                        if (extenalAuthJsonObject.getString("com").equals("0000")) {
                                                                                            recvStr = extenalAuthJsonObject.getString("para");
                                                                                            if (recvStr.substring(recvStr.length() - 4).equals("9000")) {

                                                                                                String verifyCardStr = DeviceManager.getStore().sendCommand("0304", "0280FA000008" + randomA);
                                                                                                JSONObject verifyCardJsonObject = new JSONObject(verifyCardStr);
                                                                                                if (verifyCardJsonObject.getString("com").equals("0000")) {
                                                                                                    recvStr = verifyCardJsonObject.getString("para");
                                                                                                    if (recvStr.substring(recvStr.length() - 4).equals("9000")) {
                                                                                                        recvStr = recvStr.substring(0, recvStr.length() - 4);
                                                                                                        // A mismatch returns the text 认证失败, the only failure
                                                                                                        // result of this method that is not a hex code.
                                                                                                        if (recvStr.equals(challenge)) {
                                                                                                            // Selects EF05 with P1 00 on target 00. Every
                                                                                                            // sendReadCommand below also adds the prefix 00, so
                                                                                                            // the records come from whichever file was selected
                                                                                                            // last on that target.
                                                                                                            String selectApduVerStr = DeviceManager.getStore().sendCommand("0304", "0000A4000002EF05");
                                                                                                            JSONObject apduVerJsonObject = new JSONObject(selectApduVerStr);
                                                                                                            if (apduVerJsonObject.getString("com").equals("0000")) {
                                                                                                                recvStr = apduVerJsonObject.getString("para");
                                                                                                                // EF05 select failures give "0019" (device) or
                                                                                                                // "001A" (non-9000).
                                                                                                                switch (recvStr.substring(recvStr.length() - 4)) {
                                                                                                                    case "9000":

                                                                                                                        // Record 1 (Le 0x12) is kept as raw hex; an all-F
                                                                                                                        // record comes back as "0023".
                                                                                                                        info = sendReadCommand("00B2010012") + "|";

                                                                                                                        // Record 2 goes through AsciiStringToString and then
                                                                                                                        // getCardType, which turns 1–4 into a card-type name
                                                                                                                        // and anything else, including non-numeric text,
                                                                                                                        // into an empty string.
                                                                                                                        info += getCardType(DigitalTrans.AsciiStringToString(sendReadCommand("00B2020003"))) + "|";

                                                                                                                        // Record 3 (Le 06) as ASCII text. sendReadCommand
                                                                                                                        // replaces an all-zero record with "0024" before the
                                                                                                                        // conversion.
                                                                                                                        info += DigitalTrans.AsciiStringToString(sendReadCommand("00B2030006")) + "|";

                                                                                                                        // Records 4, 5 and 6 stay raw hex; each is "0023" if
                                                                                                                        // it is entirely F.
                                                                                                                        info += sendReadCommand("00B204000E") + "|";

                                                                                                                        info += sendReadCommand("00B2050006") + "|";
                                                                                                                        info += sendReadCommand("00B2060006") + "|";

                                                                                                                        // Record 7, which cardInfo reports as card_num, as
                                                                                                                        // ASCII text.
                                                                                                                        info += DigitalTrans.AsciiStringToString(sendReadCommand("00B207000B")) + "|";

                                                                                                                        // EF06 has to be selected before records 8 to 13 (P1
                                                                                                                        // 08–0D) can be read. A failure returns "001B" or
                                                                                                                        // "001C" and discards the seven fields already
                                                                                                                        // gathered.
                                                                                                                        String detailStr = "0000A4000002EF06";
                                                                                                                        String getDetailStr = DeviceManager.getStore().sendCommand("0304", detailStr);
                                                                                                                        JSONObject getDetailJsonObject = new JSONObject(getDetailStr);
                                                                                                                        if (getDetailJsonObject.getString("com").equals("0000")) {
                                                                                                                            recvStr = getDetailJsonObject.getString("para");
                                                                                                                            if (recvStr.substring(recvStr.length() - 4).equals("9000")) {
                                                                                                                                // Record 8 (Le 0x14), which cardInfo reports as
                                                                                                                                // identity_card_num, as ASCII text.
                                                                                                                                info += DigitalTrans.AsciiStringToString(sendReadCommand("00B2080014")) + "|";
                                                                                                                                // Record 9 (Le 0x20), which cardInfo reports as the
                                                                                                                                // name, decoded as GBK.
                                                                                                                                info += new String(HexDump.hexStringToByteArray(sendReadCommand("00B2090020")), "GBK") + "|";
                                                                                                                                // Record 10 (P1 0A) goes through getGender: 1 gives
                                                                                                                                // 男, 2 gives 女, 9 gives 未说明性别, and anything else
                                                                                                                                // gives an empty string.
                                                                                                                                info += getGender(DigitalTrans.AsciiStringToString(sendReadCommand("00B20A0003"))) + "|";
                                                                                                                                // Record 11 (P1 0B) stays raw hex, and only its
                                                                                                                                // first two characters are used.
                                                                                                                                String nation = sendReadCommand("00B20B0003");
                                                                                                                                char[] nationChar = nation.toCharArray();
                                                                                                                                // Subtracts 0x30, the code of '0', from each of the
                                                                                                                                // first two characters: "01…" gives 1 and "56…"
                                                                                                                                // gives 56. The all-F code "0023" gives 0, and a hex
                                                                                                                                // letter such as "A1" gives 171; both land in
                                                                                                                                // default. A reply shorter than two characters
                                                                                                                                // throws ArrayIndexOutOfBoundsException.
                                                                                                                                int nationNumber = (nationChar[0] - 0x30) * 10 + (nationChar[1] - 0x30);
                                                                                                                                String nationStr;//民族判断
                                                                                                                                // Codes 1 to 56 map to the listed names, 99 to 其他,
                                                                                                                                // and any other value to a single space.
                                                                                                                                switch (nationNumber) {
                                                                                                                                    // Literals 01 to 07 are octal in Java but equal
                                                                                                                                    // their decimal values. 08 and 09 would not compile,
                                                                                                                                    // which is why 8 and 9 are written plainly.
                                                                                                                                    case 01:
                                                                                                                                        nationStr = "汉族";
                                                                                                                                        break;
                                                                                                                                    case 02:
                                                                                                                                        nationStr = "蒙古族";
                                                                                                                                        break;
                                                                                                                                    case 03:
                                                                                                                                        nationStr = "回族";
                                                                                                                                        break;
                                                                                                                                    case 04:
                                                                                                                                        nationStr = "藏族";
                                                                                                                                        break;
                                                                                                                                    case 05:
                                                                                                                                        nationStr = "维吾尔族";
                                                                                                                                        break;
                                                                                                                                    case 06:
                                                                                                                                        nationStr = "苗族";
                                                                                                                                        break;
                                                                                                                                    case 07:
                                                                                                                                        nationStr = "彝族";
                                                                                                                                        break;
                                                                                                                                    case 8:
                                                                                                                                        nationStr = "壮族";
                                                                                                                                        break;
                                                                                                                                    case 9:
                                                                                                                                        nationStr = "布依族";
                                                                                                                                        break;
                                                                                                                                    case 10:
                                                                                                                                        nationStr = "朝鲜族";
                                                                                                                                        break;
                                                                                                                                    case 11:
                                                                                                                                        nationStr = "满族";
                                                                                                                                        break;
                                                                                                                                    case 12:
                                                                                                                                        nationStr = "侗族";
                                                                                                                                        break;
                                                                                                                                    case 13:
                                                                                                                                        nationStr = "瑶族";
                                                                                                                                        break;
                                                                                                                                    case 14:
                                                                                                                                        nationStr = "白族";
                                                                                                                                        break;
                                                                                                                                    case 15:
                                                                                                                                        nationStr = "土家族";
                                                                                                                                        break;
                                                                                                                                    case 16:
                                                                                                                                        nationStr = "哈尼族";
                                                                                                                                        break;
                                                                                                                                    case 17:
                                                                                                                                        nationStr = "哈萨克族";
                                                                                                                                        break;
                                                                                                                                    case 18:
                                                                                                                                        nationStr = "傣族";
                                                                                                                                        break;
                                                                                                                                    case 19:
                                                                                                                                        nationStr = "黎族";
                                                                                                                                        break;
                                                                                                                                    case 20:
                                                                                                                                        nationStr = "傈僳族";
                                                                                                                                        break;
                                                                                                                                    case 21:
                                                                                                                                        nationStr = "佤族";
                                                                                                                                        break;
                                                                                                                                    case 22:
                                                                                                                                        nationStr = "畲族";
                                                                                                                                        break;
                                                                                                                                    case 23:
                                                                                                                                        nationStr = "高山族";
                                                                                                                                        break;
                                                                                                                                    case 24:
                                                                                                                                        nationStr = "拉祜族";
                                                                                                                                        break;
                                                                                                                                    case 25:
                                                                                                                                        nationStr = "水族";
                                                                                                                                        break;
                                                                                                                                    case 26:
                                                                                                                                        nationStr = "东乡族";
                                                                                                                                        break;
                                                                                                                                    case 27:
                                                                                                                                        nationStr = "纳西族";
                                                                                                                                        break;
                                                                                                                                    case 28:
                                                                                                                                        nationStr = "景颇族";
                                                                                                                                        break;
                                                                                                                                    case 29:
                                                                                                                                        nationStr = "柯尔克孜族";
                                                                                                                                        break;
                                                                                                                                    case 30:
                                                                                                                                        nationStr = "土族";
                                                                                                                                        break;
                                                                                                                                    case 31:
                                                                                                                                        nationStr = "达斡尔族";
                                                                                                                                        break;
                                                                                                                                    case 32:
                                                                                                                                        nationStr = "仫佬族";
                                                                                                                                        break;
                                                                                                                                    case 33:
                                                                                                                                        nationStr = "羌族";
                                                                                                                                        break;
                                                                                                                                    case 34:
                                                                                                                                        nationStr = "布朗族";
                                                                                                                                        break;
                                                                                                                                    case 35:
                                                                                                                                        nationStr = "撒拉族";
                                                                                                                                        break;
                                                                                                                                    case 36:
                                                                                                                                        nationStr = "毛南族";
                                                                                                                                        break;
                                                                                                                                    case 37:
                                                                                                                                        nationStr = "仡佬族";
                                                                                                                                        break;
                                                                                                                                    case 38:
                                                                                                                                        nationStr = "锡伯族";
                                                                                                                                        break;
                                                                                                                                    case 39:
                                                                                                                                        nationStr = "阿昌族";
                                                                                                                                        break;
                                                                                                                                    case 40:
                                                                                                                                        nationStr = "普米族";
                                                                                                                                        break;
                                                                                                                                    case 41:
                                                                                                                                        nationStr = "塔吉克族";
                                                                                                                                        break;
                                                                                                                                    case 42:
                                                                                                                                        nationStr = "怒族";
                                                                                                                                        break;
                                                                                                                                    case 43:
                                                                                                                                        nationStr = "乌孜别克族";
                                                                                                                                        break;
                                                                                                                                    case 44:
                                                                                                                                        nationStr = "俄罗斯族";
                                                                                                                                        break;
                                                                                                                                    case 45:
                                                                                                                                        nationStr = "鄂温克族";
                                                                                                                                        break;
                                                                                                                                    case 46:
                                                                                                                                        nationStr = "德昂族";
                                                                                                                                        break;
                                                                                                                                    case 47:
                                                                                                                                        nationStr = "保安族";
                                                                                                                                        break;
                                                                                                                                    case 48:
                                                                                                                                        nationStr = "裕固族";
                                                                                                                                        break;
                                                                                                                                    case 49:
                                                                                                                                        nationStr = "京族";
                                                                                                                                        break;
                                                                                                                                    case 50:
                                                                                                                                        nationStr = "塔塔尔族";
                                                                                                                                        break;
                                                                                                                                    case 51:
                                                                                                                                        nationStr = "独龙族";
                                                                                                                                        break;
                                                                                                                                    case 52:
                                                                                                                                        nationStr = "鄂伦春族";
                                                                                                                                        break;
                                                                                                                                    case 53:
                                                                                                                                        nationStr = "赫哲族";
                                                                                                                                        break;
                                                                                                                                    case 54:
                                                                                                                                        nationStr = "门巴族";
                                                                                                                                        break;
                                                                                                                                    case 55:
                                                                                                                                        nationStr = "珞巴族";
                                                                                                                                        break;
                                                                                                                                    case 56:
                                                                                                                                        nationStr = "基诺族";
                                                                                                                                        break;
                                                                                                                                    case 99:
                                                                                                                                        nationStr = "其他";
                                                                                                                                        break;
                                                                                                                                    default:
                                                                                                                                        // An unknown code still adds a field (a space), so
                                                                                                                                        // the field count stays at thirteen.
                                                                                                                                        nationStr = " ";
                                                                                                                                        break;
                                                                                                                                }
                                                                                                                                info += nationStr + "|";
                                                                                                                                // Records 12 and 13 (P1 0C and 0D) stay raw hex. The
                                                                                                                                // last field has no trailing "|", which gives 13
                                                                                                                                // fields and 12 separators.
                                                                                                                                info += sendReadCommand("00B20C0005") + "|";

                                                                                                                                info += sendReadCommand("00B20D0006");
                                                                                                                                return info;
                                                                                                                            } else {
                                                                                                                                return "001C";
                                                                                                                            }
                                                                                                                        } else {
                                                                                                                            return "001B";
                                                                                                                        }

                                                                                                                    // A non-9000 EF05 status. The case above always
                                                                                                                    // returns, so it never falls through to here.
                                                                                                                    default:
                                                                                                                        return "001A";

                                                                                                                }
                                                                                                            } else {
                                                                                                                return "0019";
                                                                                                            }
                                                                                                        } else {
                                                                                                            return "认证失败";

                                                                                                        }
                                                                                                    } else {
                                                                                                        return "0018";

                                                                                                    }
                                                                                                } else {
                                                                                                    return "0017";

                                                                                                }
                                                                                            } else {
                                                                                                return "0016";

                                                                                            }
                                                                                        } else {
                                                                                            return "0015";

                                                                                        }
                                                                                    } else {
                                                                                        return "0014";

                                                                                    }
                                                                                } else {
                                                                                    return "0013";

                                                                                }
                                                                            } else {
                                                                                return "0012";

                                                                            }
                                                                        } else {
                                                                            return "0011";

                                                                        }
                                                                    } else {
                                                                        return "0010";

                                                                    }
                                                                } else {
                                                                    return "000F";

                                                                }
                                                            } else {
                                                                return "000E";

                                                            }
                                                        } else {
                                                            return "000D";
                                                        }
                                                    } else {
                                                        return "000C";

                                                    }
                                                } else {
                                                    return "000B";

                                                }
                                            } else {
                                                return "000A";

                                            }
                                        } else {
                                            return "0009";
                                        }
                                    } else {
                                        return "0008";
                                    }
                                } else {
                                    return "0007";

                                }
                            } else {
                                return "0006";
                            }
                        } else {
                            return "0005";
                        }
                    } else {
                        return "0004";
                    }
                } else {
                    return "0003";

                }
            } else {
                return "0002";
            }
        } else {
            return "0001";
        }
    }

    private static String getCardType(String str) {//卡类型判断
        try {
            String cardStr = "";
            if (str.equals("")) {
                return "" ;
            }
            if (Integer.parseInt(str) < 10) {
                str = "0" + str;
            }
            char[] data = str.toCharArray();
            switch (((data[0] - 0x30) * 10 + (data[1] - 0x30))) {
                case 1:
                    cardStr = "学龄前儿童卡";
                    break;
                case 2:
                    cardStr = "学生卡";
                    break;
                case 3:
                    cardStr = "成年人卡";
                    break;
                case 4:
                    cardStr = "老年人卡";
                    break;
                default:
                    break;
            }

            return cardStr;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String getGender(String str) {
        try {
            String genderStr = "";
            if (str.equals("")) {
                return "" ;
            }
            if (Integer.parseInt(str) < 10) {
                str = "0" + str;
            }
            char[] data = str.toCharArray();

            switch ((data[0] - 0x30) * 10 + (data[1] - 0x30)) {
                case 1:
                    genderStr = "男";
                    break;
                case 2:
                    genderStr = "女";
                    break;
                case 9:
                    genderStr = "未说明性别";
                    break;
                default:
                    break;
            }
            return genderStr;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String sendReadCommand(String inputStr) throws IOException, JSONException {
        String dataStr = "";
        String recvStr = "";
        String readCardStr = DeviceManager.getStore().sendCommand("0304", "00" + inputStr);
        JSONObject readCardJsonObject = new JSONObject(readCardStr);
        if (readCardJsonObject.getString("com").equals("0000")) {
            recvStr = readCardJsonObject.getString("para");
            if (recvStr.substring(recvStr.length() - 4).equals("9000")) {
                int len = Integer.parseInt(recvStr.substring(2, 4), 16);
                dataStr = recvStr.substring(4, 4 + (len * 2));
                if (inputStr.equals("00B2020003") || inputStr.equals("00B2030006") || inputStr.equals("00B207000B")
                        || inputStr.equals("00B2080014") || inputStr.equals("00B2090020") ||
                        inputStr.equals("00B20A0003")) {
                    String reStr = "";
                    for (int i = 0; i < len * 2; i++) {
                        reStr += 0;
                    }
                    if (dataStr.equals(reStr)) {
                        return "0024";
                    } else {
                        return dataStr;
                    }
                } else if (inputStr.equals("00B2010012") || inputStr.equals("00B204000E") || inputStr.equals("00B2050006")
                        || inputStr.equals("00B2060006") || inputStr.equals("00B20B0003")
                        || inputStr.equals("00B20C0005") || inputStr.equals("00B20D0006")) {
                    String reStr = "";
                    for (int i = 0; i < len * 2; i++) {
                        reStr += "F";
                    }
                    if (dataStr.equals(reStr)) {
                        return "0023";
                    } else {
                        return dataStr;
                    }
                }
                return dataStr;
            } else {
                return "0022";
            }
        } else {
            return "0021";
        }
    }

    /**
     * 修改卡密码
     *
     * @param oldPassword 原密码
     * @param newPassword 新密码
     * @return 成功返回0000
     * @throws IOException
     * @throws JSONException
     */
    public  String cardAlterPassword(String oldPassword, String newPassword) throws IOException, JSONException {
        // Authenticates the same way cardDetailInfo does, then sends a password change to target
        // 00. It returns "0000" on 9000, a message with the tries left on 63Cx, or the raw status
        // word otherwise. Both values go into the APDU unchanged, so each must already be a hex
        // string of even length.
        String recvStr = "";
        String resetPsamStr = DeviceManager.getStore().sendCommand("0300", "00");
        JSONObject resetPsamJsonObject = new JSONObject(resetPsamStr);
        String psamId ="";
        // Codes: "0001" to "0005" for the target-00 reset, ID, MF and application steps, then
        // "0007"/"0008" for EF05 and "0009"/"000A" for the area code. From "000B" on, the codes
        // sit one higher than cardDetailInfo's, ending with "0019" for the 80FA status and "0020"
        // for a device failure of the change command.
        if (resetPsamJsonObject.getString("com").equals("0000")) {
            String getPsamIdStr = DeviceManager.getStore().sendCommand("0301", "000000");
            JSONObject getPsamIdJsonObject = new JSONObject(getPsamIdStr);
            if (getPsamIdJsonObject.getString("com").equals("0000")) {
                psamId = getPsamIdJsonObject.getString("para");
                String psamIdStr = psamId.substring(psamId.length() - 16);
                csn = psamIdStr;
                String selectPsamMfStr = DeviceManager.getStore().sendCommand("0304", "0000A40000023F00");
                JSONObject selectPsamMfJsonObject = new JSONObject(selectPsamMfStr);
                if (selectPsamMfJsonObject.getString("com").equals("0000")) {
                    recvStr = selectPsamMfJsonObject.getString("para");
                    if (recvStr.substring(recvStr.length() - 4).equals("9000")) {
                        String aidStr = "0000A404000F7378312E73682EC9E7BBE1B1A3D5CF";//应用名称
                        String selectPsamAidStr = DeviceManager.getStore().sendCommand("0304", aidStr);
                        JSONObject selectPsamAidJsonObject = new JSONObject(selectPsamAidStr);
                        // As in cardDetailInfo, the status word of the application select is not
                        // checked.
                        if (selectPsamAidJsonObject.getString("com").equals("0000")) {
                            String readPsamPublicInfoStr = DeviceManager.getStore().sendCommand("0304", "0000A4000002EF05");
                            JSONObject readPsamPublicInfoJsonObject = new JSONObject(readPsamPublicInfoStr);
                            if (readPsamPublicInfoJsonObject.getString("com").equals("0000")) {
                                recvStr = readPsamPublicInfoJsonObject.getString("para");
                                if (recvStr.substring(recvStr.length() - 4).equals("9000")) {
                                    String getAreaCodeStr = DeviceManager.getStore().sendCommand("0304", "0000B2010412");
                                    JSONObject getAreaCodeJsonObject = new JSONObject(getAreaCodeStr);
                                    if (getAreaCodeJsonObject.getString("com").equals("0000")) {
                                        recvStr = getAreaCodeJsonObject.getString("para");
                                        if (recvStr.substring(recvStr.length() - 4).equals("9000")) {
                                            areaCode = recvStr.substring(4, 10);
                                            areaCode = DigitalTrans.StringToAsciiString(areaCode);
                                            String getRandomAStr = DeviceManager.getStore().sendCommand("0304", "000084000008");
                                            JSONObject getRandomAJsonObject = new JSONObject(getRandomAStr);
                                            if (getRandomAJsonObject.getString("com").equals("0000")) {
                                                randomA = getRandomAJsonObject.getString("para");
                                                String getRandomBStr = DeviceManager.getStore().sendCommand("0304", "000084000008");
                                                JSONObject getRandomBJsonObject = new JSONObject(getRandomBStr);
                                                if (getRandomBJsonObject.getString("com").equals("0000")) {
                                                    randomB = getRandomBJsonObject.getString("para");
                                                    if (randomA.substring(randomA.length() - 4).equals("9000") && randomB.substring(randomB.length() - 4).equals("9000")) {
                                                        randomA = randomA.substring(0, randomA.length() - 4);
                                                        randomB = randomB.substring(0, randomB.length() - 4);
                                                        // The challenge is derived again from this call's
                                                        // randomA and randomB, so a password change never
                                                        // relies on values left over from an earlier read.
                                                        String setRandomBStr = DeviceManager.getStore().sendCommand("0304", "000088000010" + randomB + randomA);
                                                        JSONObject setRandomBJsonObject = new JSONObject(setRandomBStr);
                                                        if (setRandomBJsonObject.getString("com").equals("0000")) {
                                                            recvStr = setRandomBJsonObject.getString("para");
                                                            if (recvStr.substring(recvStr.length() - 4).equals("9000")) {
                                                                challenge = recvStr.substring(0, recvStr.length() - 4);
                                                                String resetCardStr = DeviceManager.getStore().sendCommand("0300", "02");
                                                                JSONObject resetCardJsonObject = new JSONObject(resetCardStr);
                                                                if (resetCardJsonObject.getString("com").equals("0000")) {
                                                                    String getCardIdStr = DeviceManager.getStore().sendCommand("0301", "020000");
                                                                    JSONObject getCardIdJsonObject = new JSONObject(getCardIdStr);
                                                                    if (getCardIdJsonObject.getString("com").equals("0000")) {
                                                                        String selectMfStr = DeviceManager.getStore().sendCommand("0304", "0200A40000023F00");
                                                                        JSONObject selectMfJsonObject = new JSONObject(selectMfStr);
                                                                        if (selectMfJsonObject.getString("com").equals("0000")) {
                                                                            recvStr = selectMfJsonObject.getString("para");
                                                                            if (recvStr.substring(recvStr.length() - 4).equals("9000")) {
                                                                                String getCardAppInfoStr = DeviceManager.getStore().sendCommand("0304", "0200A4000002DF01");
                                                                                JSONObject getCardAppInfoJsonObject = new JSONObject(getCardAppInfoStr);
                                                                                if (getCardAppInfoJsonObject.getString("com").equals("0000")) {
                                                                                    recvStr = getCardAppInfoJsonObject.getString("para");
                                                                                    if (recvStr.substring(recvStr.length() - 4).equals("9000")) {
                                                                                        // The same card command as in the read methods; a
                                                                                        // failure gives "0016" (device) or "0017" (status).
                                                                                        String extenalAuthStr = DeviceManager.getStore().sendCommand("0304", "02BFDE67" + "08" + "20" + psamIdStr + areaCode + "7378" + areaCode.substring(0, 4) + "303030307368" + randomB);
                                                                                        JSONObject extenalAuthJsonObject = new JSONObject(extenalAuthStr);
                                                                                        if (extenalAuthJsonObject.getString("com").equals("0000")) {
                                                                                            recvStr = extenalAuthJsonObject.getString("para");
                                                                                            if (recvStr.substring(recvStr.length() - 4).equals("9000")) {

                                                                                                String verifyCardStr = DeviceManager.getStore().sendCommand("0304", "0280FA000008" + randomA);
                                                                                                JSONObject verifyCardJsonObject = new JSONObject(verifyCardStr);
                                                                                                if (verifyCardJsonObject.getString("com").equals("0000")) {
                                                                                                    recvStr = verifyCardJsonObject.getString("para");
                                                                                                    if (recvStr.substring(recvStr.length() - 4).equals("9000")) {
                                                                                                        recvStr = recvStr.substring(0, recvStr.length() - 4);
                                                                                                        // Only a matching card reply lets the change go out.
                                                                                                        // Otherwise 认证失败 is returned and nothing is changed.
                                                                                                        if (recvStr.equals(challenge)) {
                                                                                                            // Joins the old and new values with the byte FF
                                                                                                            // between them: "123456" and "654321" give
                                                                                                            // "123456FF654321".
                                                                                                            String changePsdStr = oldPassword + "FF" + newPassword;
                                                                                                            // Sends APDU 80 5E 01 00 to target 00, with the
                                                                                                            // length byte taken from the data length in bytes:
                                                                                                            // 14 characters give 7, which is passed to
                                                                                                            // algorismLongToHEXString with width 2. Integer
                                                                                                            // division rounds an odd character count down.
                                                                                                            String changeCardPsdStr = DeviceManager.getStore().sendCommand("0304", "00805E0100" + DigitalTrans.algorismLongToHEXString(changePsdStr.length()/2, 2) + changePsdStr);
                                                                                                            JSONObject changeCardPsdJsonObject = new JSONObject(changeCardPsdStr);
                                                                                                            if (changeCardPsdJsonObject.getString("com").equals("0000")) {
                                                                                                                recvStr = changeCardPsdJsonObject.getString("para");
                                                                                                                // Takes the status word without checking it first,
                                                                                                                // because every value is handled by the branches
                                                                                                                // below.
                                                                                                                String statusWord = recvStr.substring(recvStr.length() - 4);
                                                                                                                if (statusWord.equals("9000")) {
                                                                                                                    return "0000";
                                                                                                                } else if (statusWord.substring(0, 3).equals("63C") || statusWord.substring(0, 3).equals("63c")) {
                                                                                                                    return "密码错误，仅剩" + statusWord.substring(3) + "次机会";
                                                                                                                } else {
                                                                                                                    // Any other status word is returned unchanged, so
                                                                                                                    // callers can receive four-character hex values
                                                                                                                    // besides the numbered codes.
                                                                                                                    return statusWord;
                                                                                                                }
                                                                                                            } else {
                                                                                                                // A device-level failure of the change command.
                                                                                                                return "0020";
                                                                                                            }


                                                                                                        } else {
                                                                                                            return "认证失败";

                                                                                                        }
                                                                                                    } else {
                                                                                                        return "0019";

                                                                                                    }
                                                                                                } else {
                                                                                                    return "0018";

                                                                                                }
                                                                                            } else {
                                                                                                return "0017";

                                                                                            }
                                                                                        } else {
                                                                                            return "0016";

                                                                                        }
                                                                                    } else {
                                                                                        return "0015";

                                                                                    }
                                                                                } else {
                                                                                    return "0014";

                                                                                }
                                                                            } else {
                                                                                return "0013";

                                                                            }
                                                                        } else {
                                                                            return "0012";

                                                                        }
                                                                    } else {
                                                                        return "0011";

                                                                    }
                                                                } else {
                                                                    return "0010";

                                                                }
                                                            } else {
                                                                return "000F";

                                                            }
                                                        } else {
                                                            return "000E";
                                                        }
                                                    } else {
                                                        return "000D";

                                                    }
                                                } else {
                                                    return "000C";

                                                }
                                            } else {
                                                return "000B";

                                            }
                                        } else {
                                            return"000A";
                                        }
                                    } else {
                                        return "0009";
                                    }
                                } else {
                                    return "0008";

                                }
                            } else {
                                return"0007";
                            }
                        } else {
                            return"0005";
                        }
                    } else {
                        return"0004";

                    }
                } else {
                    return"0003";
                }
            } else {
                return "0002";
            }
        } else {
            return "0001";
        }
    }


    /**
     * 不使用PSAM卡，直接与卡通信
     *
     * @throws IOException
     * @throws JSONException
     */
    public String cardDetailInfoNoPsam() throws IOException, JSONException {
        // Returns the two data blocks or a failure code; an IOException or JSONException from
        // readCardDetail is thrown on.
        return readCardDetail();
    }

    /**
     * 不使用PSAM卡，直接与卡通信
     *
     * @param oldPassword 旧密码
     * @param newPassword 新密码
     * @throws IOException
     * @throws JSONException
     */
    public String cardAlterPasswordNoPsam(String oldPassword, String newPassword) throws IOException, JSONException {
        /**
         * 初始化PSAM
         */
        String resetPsamStr = DeviceManager.getStore().sendCommand("0300", "00");
        // Target 00 is reset and selected as in the authenticated path, but no random values are
        // fetched and target 02 is never addressed. The change command goes straight to target 00
        // after the application select.
        JSONObject resetPsamJsonObject = new JSONObject(resetPsamStr);
        // Codes: "0001" for the reset, "0002" for the ID, "0003"/"0004" for the MF
        // (device/status), "0005" for the application select and "0007" for the change command;
        // "0006" is not used here.
        if (resetPsamJsonObject.getString("com").equals("0000")) {
            /**
             * 获取PSAM卡ID
             */
            String getPsamIdStr = DeviceManager.getStore().sendCommand("0301", "000000");
            JSONObject getPsamIdJsonObject = new JSONObject(getPsamIdStr);
            // The ID reply is only checked, not stored, so csn keeps whatever the last
            // authenticated call set.
            if (getPsamIdJsonObject.getString("com").equals("0000")) {
                /**
                 * 选择PSAM卡MF文件
                 */
                String selectPsamMfStr = DeviceManager.getStore().sendCommand("0304", "0000A40000023F00");
                JSONObject selectPsamMfJsonObject = new JSONObject(selectPsamMfStr);
                if (selectPsamMfJsonObject.getString("com").equals("0000")) {
                    String recvStr = selectPsamMfJsonObject.getString("para");
                    if (recvStr.substring(recvStr.length() - 4).equals("9000")) {
                        String aidStr = "0000A404000F7378312E73682EC9E7BBE1B1A3D5CF";//应用名称
                        String selectPsamAidStr = DeviceManager.getStore().sendCommand("0304", aidStr);
                        JSONObject selectPsamAidJsonObject = new JSONObject(selectPsamAidStr);
                        // Only the device result of the application select is checked. Its status
                        // word is ignored, as in cardAlterPassword.
                        if (selectPsamAidJsonObject.getString("com").equals("0000")) {
                            /**
                             * 修改密码
                             */
                            String changePsdStr = oldPassword + "FF" + newPassword;
                            // Same APDU layout as in cardAlterPassword: 80 5E 01 00, a length
                            // byte, then the old value, FF and the new value.
                            String changeCardPsdStr = DeviceManager.getStore().sendCommand("0304", "00805E0100" + DigitalTrans.algorismLongToHEXString(changePsdStr.length() / 2, 2) + changePsdStr);
                            JSONObject changeCardPsdJsonObject = new JSONObject(changeCardPsdStr);
                            if (changeCardPsdJsonObject.getString("com").equals("0000")) {
                                recvStr = changeCardPsdJsonObject.getString("para");
                                String statusWord = recvStr.substring(recvStr.length() - 4);
                                // Same mapping as cardAlterPassword: 9000 gives "0000", a 63C or
                                // 63c prefix gives the tries-left message, and anything else gives
                                // the status word itself.
                                return statusWord.equals("9000") ? "0000" : (statusWord.substring(0, 3).equals("63C") || statusWord.substring(0, 3).equals("63c")) ? "密码错误，仅剩" + statusWord.substring(3) + "次机会" : statusWord;
                            } else {
                                // A device-level failure of the change command. cardAlterPassword
                                // uses "0020" for the same condition.
                                return "0007";
                            }
                        } else {
                            return "0005";
                        }
                    } else {
                        return "0004";
                    }
                } else {
                    return "0003";
                }
            } else {
                return "0002";
            }
        } else {
            return "0001";
        }
    }

    /**
     * 不使用psam卡情况下读取社保卡数据详情
     *
     * @return 社保卡数据详情(包括状态码)
     */
    private String readCardDetail() throws JSONException, IOException {
        // null is only a starting value. When no exception occurs, every path either returns a
        // code or assigns result before the return.
        String result = null;
        try {
            // Each SocialSecurityComm call returns either data or a code. Only the codes listed
            // for that step stop the sequence, so any other value, including other codes, is
            // treated as data.
            String resetCardResult = comm.cardExitReset("00");
            // Reset codes "0001" and "0002" end the read. The reset is called with "00".
            if ("0001".equals(resetCardResult) || "0002".equals(resetCardResult)) {
                return resetCardResult;
            }
            String selectSSSEResult = comm.selectSSSE();
            // Codes "0003" to "0005" from selectSSSE end the read before any data is requested.
            if ("0003".equals(selectSSSEResult) || "0004".equals(selectSSSEResult) || "0005".equals(selectSSSEResult)) {
                return selectSSSEResult;
            }
            String sendCardInfo = comm.getSendCardInfo();
            // Codes "0021" to "0026" from getSendCardInfo end the read, and getHolderCardInfo is
            // then never called.
            if ("0021".equals(sendCardInfo) || "0022".equals(sendCardInfo) || "0023".equals(sendCardInfo)
                    || "0024".equals(sendCardInfo) || "0025".equals(sendCardInfo) || "0026".equals(sendCardInfo)) {
                return sendCardInfo;
            }

            String holderCardInfo = comm.getHolderCardInfo();
            // getHolderCardInfo stops the read on "0027", "0028" or "0023" to "0026"; "0021" and
            // "0022" are not in this list.
            if ("0027".equals(holderCardInfo) || "0028".equals(holderCardInfo) || "0023".equals(holderCardInfo)
                    || "0024".equals(holderCardInfo) || "0025".equals(holderCardInfo) || "0026".equals(holderCardInfo)) {
                return holderCardInfo;
            }

            // The two results are joined with no separator, so a caller has to know the length of
            // the first part to split them.
            result = sendCardInfo + holderCardInfo;

        } catch (JSONException e) {
            // Both catch blocks print the stack trace and rethrow the same exception, so the
            // caller still receives it. Any other exception type passes through without being
            // printed.
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        return result;
    }
}
