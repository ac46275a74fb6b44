/*
 * Collects the device's USB identity, parameter codes and two-byte command codes as hex strings,
 * and builds complete command frames from them. buildFrame appends the shared sequence value bseq
 * and the hex data to a command. It pads, length-prefixes or converts the data according to the
 * command's first two digits. It then wraps the result as 02, a byte-count field, the body, an XOR
 * checksum from checksum and a closing 03. decodeHexDigits turns a reply made of ASCII digit bytes
 * back into digits.
 */
package com.alrilor.t10seriallibrary.utils;

public class Quantity {
	//USB 权限帮助
	public static final String ACTION_USB_PERMISSION = "com.alrilor.t10.usb";
	/**
	 * 厂商 id；vendorId=9595
	 */
	public static final int vendorId = 9595;
	/**
	 * 产品 id；productId=12305
	 */
	public static final int productId = 12305;
	/**
	 * 类 id，UsbConstants.USB_CLASS_HID ,classId=3
	 */
	public static final int classId = 3;
	/**
	 * 子类 id，； subclassId=0
	 */
	public static final int subclassId = 0;
	/**
	 * 协议 id，protocolId=0
	 */
	public static final int protocolId = 0;

	// -------------------------------------1、复位卡座------------------------------
	/**
	 * 触点卡卡座1（co）
	 */
	public static final String TOUCH_CASSETTE_1 = "00";

	/**
	 * 触点卡卡座2（共小卡槽）
	 */
	public static final String TOUCH_CASSETTE_2 = "01";

	/**
	 * SIM卡卡座1（co）
	 */
	public static final String SIM_1 = "02";

	/**
	 * SIM卡卡座2（共小卡槽）
	 */
	public static final String SIM_2 = "03";

	/**
	 * SIM卡卡座3（sam）
	 */
	public static final String SIM_3 = "04";

	/**
	 * SIM卡卡座4（ps）
	 */
	public static final String SIM_4 = "05";

	/**
	 * ESAM 卡卡座
	 */
	public static final String ESAM = "07";

	// ----------------------------2、设置触点波特率--------------------------------

	/**
	 * 波特率9600
	 */
	public static final String BAUD_RATE_9600 = "00";

	/**
	 * 波特率19200
	 */
	public static final String BAUD_RATE_19200 = "01";

	/**
	 * 波特率38400
	 */
	public static final String BAUD_RATE_38400 = "02";

	/**
	 * 波特率57600
	 */
	public static final String BAUD_RATE_57600 = "03";

	/**
	 * 波特率115200
	 */
	public static final String BAUD_RATE_115200 = "04";


	// ----------------------------3、初始化卡片--------------------------------

	public static final String VOLTAGE_5 = "00";    //5v

	public static final String VOLTAGE_3_3 = "01";  //3.3v

	public static final String VOLTAGE_1_8 = "02";  //1.8v


	// ----------------------------4、选择卡片模式--------------------------------

	public static final String MODE_SELEC_FREE = "26";  //非接寻卡工作方式为寻空闲卡

	public static final String MODE_SELEC_ALL = "52";  //非接寻卡工作方式为寻所有卡

	//M1卡片类型

	public static final String CONTACT_EQUALS_ONE = "93";

	public static final String CONTACT_EQUALS_TWO = "95";

	public static final String CONTACT_EQUALS_THREE = "97";


	// ----------------------------5、二代证卡常量值--------------------------------

	public static final String ALL_INFO = "00";
	public static final String NAME = "01";
	public static final String SEX = "02";
	public static final String NATION = "03";
	public static final String BIRTH = "04";
	public static final String ADDRESS = "05";
	public static final String ID_NUM = "06";
	public static final String ISS_AUTH = "07";
	public static final String EXP_DATA_START = "08";
	public static final String EXP_DATA_END = "09";
	public static final String PICTURE = "0A";
	public static final String FINGER_PRINTSTR = "0B";

	//IC卡指令
	/**
	 * IC卡信息
	 */
	public static final String IC_CARD_INFO = "ICCardInfo";

	/**
	 * 获取交易信息
	 */
	public static final String GET_TX_DETAIL = "GetTxDetail";

	/**
	 * 生成联机数据包请求
	 */
	public static final String GEN_ARQC = "GenARQC";


	/**
	 * ARPC 验证和执行发卡行指令
	 */
	public static final String ARPC_EXE_IC_SCRIPT = "ARPCExeICScript";


	// ----------------------------6、M1卡片类型常量值--------------------------------

	public static final String CARD_GRADE_1 = "93";

	/**
	 * Same three values as CONTACT_EQUALS_ONE to THREE, so code comparing against one set also
	 * matches the other.
	 */
	public static final String CARD_GRADE_2 = "95";

	public static final String CARD_GRADE_3 = "97";


	// ----------------------------7、M1卡验证密钥类型常量值--------------------------------

	public static final String VERIFICATION_TYPE_A = "60";

	public static final String VERIFICATION_TYPE_B = "61";


	//---------------------------8、密码键盘加密密钥分类---------------------------
	/**
	 * 明文密钥
	 */
	public static final String PLAINTEXT_KEY = "00";

	/**
	 * PIN密钥
	 */
	public static final String PIN_KEY = "01";

	/**
	 * MAC密钥
	 */
	public static final String MAC_KEY = "02";

	/**
	 * TDK密钥
	 */
	public static final String TDK_KEY = "03";

	/**
	 * 清除所有密钥
	 */
	public static final String CLEAR_ALL_KEY = "F0";

	/**
	 * 清除PIN密钥
	 */
	public static final String CLEAR_PIN = "F1";

	/**
	 * 清除MAC密钥
	 */
	public static final String CLEAR_MAC = "F2";

	/**
	 * 清除TDK密钥
	 */
	public static final String CLEAR_TDK = "F3";

	//---------------------------9、设置密钥加密密钥---------------

	/**
	 * 主算法加密
	 */
	public static final String SECRET_KEY_TYPE_0 = "00";

	/**
	 * TDES加密
	 */
	public static final String SECRET_KEY_TYPE_1 = "01";

	//---------------------------10、工作密钥类型---------------
	/**
	 * PIN工作密钥
	 */
	public static final String WORK_SECRET_KEY_TYPE_1 = "01";

	/**
	 * MAC工作密钥
	 */
	public static final String WORK_SECRET_KEY_TYPE_2 = "02";

	/**
	 * TDK 工作密钥
	 */
	public static final String WORK_SECRET_KEY_TYPE_3 = "03";

	//---------------------------11、工作密钥操作方式---------------
	/**
	 * 装载工作密钥
	 */
	public static final String OPERATION_MODE_0 = "00";

	/**
	 * 直接使用已有的同类工作密钥
	 */
	public static final String OPERATION_MODE_1 = "01";

	//---------------------------12、PIN BLOCK标准加密时明文类型---------------
	/**
	 * 返回原文
	 */
	public static final String ENCRYPTION_PLAINTEXT_MODE_0 = "00";

	/**
	 * 返回密文
	 */
	public static final String ENCRYPTION_PLAINTEXT_MODE_1 = "01";


	/**
	 * Sequence value written into every frame right after the command code; it is public, static
	 * and mutable, so all callers share it, and nothing in this class changes it between frames.
	 */
	public static int bseq = 0;
	/**
	 * Status strings for write outcomes per transport (serial, USB, BLE) and for empty parameters,
	 * null results and BLE activation; their 0XC0 prefix and six-character length keep them
	 * distinct from the four-digit command codes.
	 */
	public static final String SERIAL_WRITE_SUCCEED = "0XC001";
	public static final String SERIAL_WRITE_ERROR = "0XC002";
	public static final String USB_WRITE_SUCCEED = "0XC003";
	public static final String USB_WRITE_ERROR = "0XC004";
	public static final String BLE_WRITE_SUCCEED = "0XC005";
	public static final String BLE_WRITE_ERROR = "0XC006";
	public static final String COM_PARA_EMPTY = "0XC007";
	public static final String RESULT_NULL = "0XC008";
	public static final String ACTIVITE_BLE_ERROR = "0XC009";


	/**
	 * Command codes: buildFrame looks only at their first four digits, and the first two pick the
	 * framing rule, with 03xx contact-card and 04xx RF-card commands getting odd-length data
	 * padded and other groups taking data as given.
	 */
	public static final String buzz = "0100";       //蜂鸣声（蜂鸣器，字头）
	public static final String buzzTime = "0101";    //蜂鸣时间（蜂鸣器时间，字头）
	public static final String indicatorLight = "0200";      //指示灯
	public static final String singleKey = "0600";
	public static final String continuousKey = "0601";

	public static final String writeData1 = "0550";

	public static final String exist = "0300";       //判断卡是否存在
	public static final String coldReset = "0301";
	public static final String APDU = "0304";        //接触式发送APDU
	public static final String downElec = "0303";

	public static final String rfReset = "0400";       //射频复位
	public static final String rfRats = "0401";
	public static final String rfContact = "0402";       //射频卡直接上电
	public static final String selectCard_1 = "0403";     //选卡

	public static final String selectCard_2 = "0430";     //选卡

	public static final String verification_secret_key = "0404";     //验证密钥指令
	public static final String verification_secret_key_ciphertext = "0440";     //验证密钥指令(密文)
	public static final String verification_secret_no_key = "0441";

	public static final String read_piece_data = "0405";     //读数据块
	public static final String write_piece_data = "0406";     //写入数据
	public static final String writeFRAMData = "0501";     //写入数据
	public static final String readFRAMData = "0500";     //读取数据
	public static final String init_wallet = "0407";     //电子钱包初始化
	public static final String read_wallet_value = "0408";     //电子钱包读值
	public static final String wallet_appreciation = "0409";     //电子钱包增值
	public static final String wallet_withhold = "040A";     //电子钱包扣值
	public static final String wallet_backups = "040B";     //电子钱包备份
	public static final String RF_TYPE_A_termination = "040C";     //TYPEA激活的卡终止
	public static final String RF_TYPE_A_termination_no_timeout = "0437";     //TYPEA激活的卡终止无超时回复
	public static final String rfCardReset = "0410";     //非接触式卡复位
	public static final String rfCardResetATS = "0443";      //TYPEA复位并返回ATS
	/**
	 * 0411 and 0436 are the only codes for which buildFrame writes a data length field; 0436 also
	 * gets the fixed 0A01 before that length.
	 */
	public static final String proCommandInt = "0411";     //Pro卡指令
	public static final String sourceCommandInt = "0436";  //六代基础指令
	public static final String rfClose = "040D";     //退出卡传输

	public static final String readIdCard = "0420";     //寻卡、选卡并且读卡
	public static final String idCardState = "0421";      //rfid状态
	public static final String idCardInfo = "0422";     //返回卡片序列号和类型

	/**
	 * 0700 is the one code whose data buildFrame parses as a decimal number instead of appending
	 * it as hex text.
	 */
	public static final String magneticStripeCard = "0700";     //磁条卡指令
	public static final String magneticStripeCardData = "0703";     //返回磁条卡数据

	public static final String twoPathwayEncryptData = "0704";     //1次请求ARQC报文

	public static final String uploadSecretKey = "0705";     //上传加密密钥
	public static final String plaintextSecretKey = "0706";     //上传明文密钥
	public static final String workSecretKey = "0707";     //工作密钥
	public static final String versions = "0F10";     //获取版本号

	public static final String startCreditCard = "0701";     //启动读卡
	public static final String StopCard = "0702";     //停止读卡

	/**
	 * Shares the value 0601 with continuousKey, so the two names denote one command code.
	 */
	public static final String getKeyValues = "0601";     //直接获键值
	public static final String getPasswordKeyValues = "0602";     //获取密码键值

	/**
	 * C0xx codes are outside groups 03 and 04, so buildFrame appends their data after the sequence
	 * value without odd-length padding.
	 */
	public static final String setPasswordGroup = "C001";     //设置密码组别
	public static final String secretKeyOperation = "C002";     //密钥操作
	public static final String pinBlockStandardEncryption = "C003";     //pinBlock标准加密
	public static final String workSecretKeyOperation = "C004";     //工作密钥操作

	public static final String enterIntoKeyboard = "C010";     //进入键盘模式
	public static final String obtainKeyValue = "C011";     //获取键盘键值
	public static final String exitKeyboardModel = "C012";     //退出键盘模式

	/**
	 * Returns the hex text of a whole frame for command order and hex data. data must not be null,
	 * and when it is non-empty order needs at least four characters or substring throws. Empty
	 * data yields order plus the sequence value only. Example: APDU 0304 with data 0A4 gets the
	 * body 0304, sequence, 00A4.
	 */
	public static String buildFrame(String order, String data) {
		String command, len;
		if (!data.equals("")) {
			command = order.substring(0, 4);
			len = command.substring(0, 2);
			if (len.equals("03") || len.equals("04")) {
				// Groups 03 and 04 need data as whole bytes, so odd-length hex gets a leading
				// zero, e.g. 123 becomes 0123.
				if ((data.length() % 2) != 0) data = "0" + data;
				if (command.equals("0411") || command.equals("0436")) {
					// The length field counts data bytes after padding, so 0123 gives 2, passed to
					// algorismToHEXString with width 4.
					len = DigitalTrans.algorismToHEXString(data.length() / 2, 4);
					if (len.length() < 4) {
						for (int i = 0; i < 4 - len.length(); i++) {
							len = "0" + len;
						}
					}
					if (command.equals("0436")) {
						// Layout for 0436 is order, sequence, fixed 0A01, length, data; the 0411
						// branch below is the same without 0A01.
						order = order + DigitalTrans.algorismToHEXString(bseq, 2) + "0A01"
								+ len + data;
					} else {
						order = order + DigitalTrans.algorismToHEXString(bseq, 2) + len
								+ data;
					}
				} else {
					// Other 03xx and 04xx commands carry the padded data with no length field.
					order = order + DigitalTrans.algorismToHEXString(bseq, 2) + data;
				}
			} else {
				if (command.equals("0700")) {
					// Data here is read with Integer.parseInt, so 12 means the number twelve
					// rather than the byte 0x12, and non-decimal text throws
					// NumberFormatException.
					order = order + DigitalTrans.algorismToHEXString(bseq, 2)
							+ DigitalTrans.algorismToHEXString(Integer.parseInt(data), 2);
				} else {
					order = order + DigitalTrans.algorismToHEXString(bseq, 2) + data;
				}
			}
		} else {
			order = order + DigitalTrans.algorismToHEXString(bseq, 2);
		}
		// The length field counts bytes of the body only (command, sequence, data), excluding 02,
		// the field itself, the checksum and 03. For example, 0300 with a two-digit sequence is 6
		// characters, so 3 is encoded with width 8.
		len = DigitalTrans.algorismToHEXString(order.length() / 2, 8);
		String frame = "02" + len + order;
		// The checksum covers 02, the length field and the body, is computed before the checksum
		// and 03 are appended, and the trailing 03 closes the frame.
		return frame + checksum(frame) + "03";
	}


	// XOR of all frame bytes
	private static String checksum(String frame) {
		// Java bytes are signed, so negative values sign-extend into temp, but the & 0xFF mask
		// cuts those high bits off, leaving the plain byte XOR; e.g. bytes 02, 03, 00 give 01.
		byte[] bytes = HexDump.hexStringToByteArray(frame);
		int temp = 0;
		for (int i = 0; i < bytes.length; i++)
			temp ^= bytes[i];
		return HexDump.byteToHex((byte) (temp & 0xFF));
	}


	/**
	 * Converts hex text pair by pair: 30 to 39 become digits 0 to 9, 1B and 0D are kept as text
	 * with a leading space, and every other pair is dropped. Matching is case-sensitive, so 1b is
	 * dropped. A trailing odd character is ignored. Example: 31320D33 gives 12 0D3.
	 */
	public static String decodeHexDigits(String str) {
		String result = "";
		for (int i = 0; i < str.length() / 2; i++) {
			if (str.substring(i * 2, i * 2 + 2).equals("30")) {
				result += "0";
			} else if (str.substring(i * 2, i * 2 + 2).equals("31")) {
				result += "1";
			} else if (str.substring(i * 2, i * 2 + 2).equals("32")) {
				result += "2";
			} else if (str.substring(i * 2, i * 2 + 2).equals("33")) {
				result += "3";
			} else if (str.substring(i * 2, i * 2 + 2).equals("34")) {
				result += "4";
			} else if (str.substring(i * 2, i * 2 + 2).equals("35")) {
				result += "5";
			} else if (str.substring(i * 2, i * 2 + 2).equals("36")) {
				result += "6";
			} else if (str.substring(i * 2, i * 2 + 2).equals("37")) {
				result += "7";
			} else if (str.substring(i * 2, i * 2 + 2).equals("38")) {
				result += "8";
			} else if (str.substring(i * 2, i * 2 + 2).equals("39")) {
				result += "9";
			} else if (str.substring(i * 2, i * 2 + 2).equals("1B")) {
				result += " 1B";
			} else if (str.substring(i * 2, i * 2 + 2).equals("0D")) {
				result += " 0D";
			}
		}
		return result;
	}


}
