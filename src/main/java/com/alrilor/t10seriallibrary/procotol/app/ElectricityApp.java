/*
 * Drives a card reader through DeviceManager.getStore().sendCommand and wraps each card exchange
 * in a RevData result. Every device reply is a JSON string whose "com" field must be "0000" and
 * whose "para" field carries hex data. Each read starts with initSession, which resets the card;
 * readCard and readSeed then send select commands through sendApdu, and readCard reads file
 * contents in chunks through readBinary. writeCard runs two authentication APDUs and then a fixed
 * series of file writes. Each failure is reported as its own negative code, and 0 means success.
 */
package com.alrilor.t10seriallibrary.procotol.app;

import android.text.TextUtils;

import com.alrilor.t10seriallibrary.DeviceManager;
import com.alrilor.t10seriallibrary.utils.LogUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ElectricityApp {

	//根据aid读取指定的长度
	private static HashMap<String, Integer> appLengths = new HashMap<>();

	static {

		// Lengths are byte counts, so readCard asks readBinary for that many bytes; for example,
		// "0003" reads 258 bytes.
		appLengths.put("0001", 45);
		appLengths.put("0002", 8);
		appLengths.put("0003", 258);
		appLengths.put("0004", 258);
		appLengths.put("0005", 49);
	}

	/**
	 * Result holder shared by every method: code is 0 on success or a negative step-specific
	 * value, and revData holds the hex reply, which stays "" on failure.
	 */
	public class RevData {

		public int code = 0;
		public String revData = "";
	}

	/**
	 * 读卡 0001,0002,0003,0004,0005
	 *
	 * @param aid
	 */
	public RevData readCard(String aid) {

		RevData revData = new RevData();

		if (TextUtils.isEmpty(aid)) {
			revData.code = -1;
			return revData;
		}

		//检查aid是否支持
		String authStr = aid.substring(0, 4);
		// Only the first four characters of aid are checked against the table, so a longer aid
		// with a known prefix passes this check.
		if (!appLengths.containsKey(authStr)) {
			revData.code = -1;
			return revData;
		}

		//复位
		RevData initResult = initSession();
		// The reset must succeed before any select is sent; the three selects that follow run in a
		// fixed order and map to -3, -4 and -5.
		if (initResult.code != 0) {
			revData.code = -2;
			return revData;
		}

		RevData sr = sendApdu("00A40000023F00");
		if (sr.code != 0) {
			revData.code = -3;
			return revData;
		}

		sr = sendApdu("00A4000002DF01");
		if (sr.code != 0) {
			revData.code = -4;
			return revData;
		}

		sr = sendApdu("00A4000002" + aid);
		if (sr.code != 0) {
			revData.code = -5;
			return revData;
		}

		int rLen = appLengths.get(aid);
		// The read starts at offset 0, and on a chunk failure the sendApdu result is returned
		// unchanged, so its own code (for example -19) reaches the caller.
		sr = readBinary(0, rLen);
		if (sr.code != 0) {
			return sr;
		}

		revData.code = 0;
		revData.revData = sr.revData;
		LogUtil.d("DEBUG", "readCard: " + revData.revData);
		return revData;
	}

	/**
	 * 读取表号 取复位返回数据的后8个字节
	 */
	public RevData readNo() {
		RevData revData = new RevData();
		RevData initData = initSession();
		if (initData.code != 0) {
			revData.code = -2;
			return revData;
		}
		// Keeps the last 16 hex characters, which are 8 bytes, of the reset reply as the number.
		revData.revData = initData.revData.substring(initData.revData.length() - 16);
		LogUtil.d("DEBUG", "readNo: " + revData.revData);
		revData.code = 0;
		return revData;
	}

	/**
	 * 读取信息
	 *
	 * @return revData = 前256位信息
	 */
	public RevData readInfo() {
		return fetchInfo();
	}

	/**
	 * 读取种子 返回数据头八个字节
	 */
	public RevData readSeed() {

		RevData revData = new RevData();

		RevData initData = initSession();
		if (initData.code != 0) {
			revData.code = -2;
			return revData;
		}

		RevData sr = sendApdu("00A40000023F00");
		if (sr.code != 0) {
			revData.code = -3;
			return revData;
		}

		sr = sendApdu("00A4000002DF01");
		if (sr.code != 0) {
			revData.code = -4;
			return revData;
		}

		// After the same reset and selects as readCard, this command's reply data is cut to its
		// first 16 hex characters (8 bytes); a failure here gives -7.
		sr = sendApdu("0084000008");
		if (sr.code != 0) {
			revData.code = -7;
			return revData;
		}

		revData.revData = sr.revData.substring(0, 16);
		LogUtil.d("DEBUG", "readSeed: " + revData.revData);
		revData.code = 0;
		return revData;
	}

	/**
	 * 写卡
	 */
	public int writeCard(String cardData) {

		LogUtil.d("DEBUG", "writeCard: " + cardData);
		int sucCode = 0;

		// Fields are '|'-separated: fields 8 and 9 feed the two authentication steps, then fields
		// 0, 2, 3, 4, 5, 6 and finally 1 are written. The first failing step returns its code from
		// -8 down to -16, and writes already made are left on the card.
		String[] cd = cardData.split("\\|");
		//认证秘钥
		RevData sr = sendApdu("0082000308" + cd[8]);
		LogUtil.d("DEBUG", "权限认证： " + sr.code);
		if (sr.code != 0) {
			sucCode = -8;
			return sucCode;
		}

		//外部秘钥认证
		sr = sendApdu("0082000408" + cd[9]);
		LogUtil.d("DEBUG", "外部认证： " + sr.code);
		if (sr.code != 0) {
			sucCode = -9;
			return sucCode;
		}

		//写入file1
		sr = sendApdu("04D6810031" + cd[0]);
		LogUtil.d("DEBUG", "File1： " + sr.code);
		if (sr.code != 0) {
			sucCode = -10;
			return sucCode;
		}

		//写入file31
		sr = sendApdu("04D6830084" + cd[2]);
		LogUtil.d("DEBUG", "File31： " + sr.code);
		if (sr.code != 0) {
			sucCode = -11;
			return sucCode;
		}

		//写入file32
		sr = sendApdu("04D6838086" + cd[3]);
		LogUtil.d("DEBUG", "File32： " + sr.code);
		if (sr.code != 0) {
			sucCode = -12;
			return sucCode;
		}

		//写入file41
		sr = sendApdu("04D6840084" + cd[4]);
		LogUtil.d("DEBUG", "File41： " + sr.code);
		if (sr.code != 0) {
			sucCode = -13;
			return sucCode;
		}

		//写入file42
		sr = sendApdu("04D6848086" + cd[5]);
		LogUtil.d("DEBUG", "File42： " + sr.code);
		if (sr.code != 0) {
			sucCode = -14;
			return sucCode;
		}

		//写入file6
		sr = sendApdu("04D6850035" + cd[6]);
		LogUtil.d("DEBUG", "File6： " + sr.code);
		if (sr.code != 0) {
			sucCode = -15;
			return sucCode;
		}

		//写入file2
		sr = sendApdu("04D682000C" + cd[1]);
		LogUtil.d("DEBUG", "File2： " + sr.code);
		if (sr.code != 0) {
			sucCode = -16;
			return sucCode;
		}

		return sucCode;
	}

	/**
	 * 获取信息
	 */
	private RevData fetchInfo() {
		RevData revData = new RevData();
		String revdata = "";
		try {
			JSONObject object;

			//复位
			RevData initData = initSession();
			if (initData.code != 0) {
				revData.code = -2;
				return revData;
			}

			// A single fixed command returns the whole block, with no select or chunked read
			// before it.
			String rtnstr = DeviceManager.getStore().sendCommand("0304", "0000B09F0580");

			object = new JSONObject(rtnstr);
			if (!"0000".equals(object.getString("com"))) {
				revData.code = -6;
				return revData;
			}
			revdata = object.getString("para");
		} catch (JSONException e) {
			// On a parse failure revdata stays "", so the length check below turns it into -6.
			e.printStackTrace();
		}

		if (revdata.length() >= 256) {
			// Keeps only the first 256 hex characters of the reply; a shorter one gives -6.
			revData.revData = revdata.substring(0, 256);
			LogUtil.d("DEBUG", "readInfo: " + revData.revData);
			revData.code = 0;
		} else {
			revData.code = -6;
			return revData;
		}
		return revData;
	}


	/**
	 * 复位
	 */
	private RevData initSession() {
		RevData revData = new RevData();
		JSONObject object;
		try {
			// The reset uses command "0301"; an empty reply gives -1, a non-"0000" status -2, a
			// JSON error -3 and an empty "para" -4.
			String rtnstr = DeviceManager.getStore().sendCommand("0301", "000000");
			if (TextUtils.isEmpty(rtnstr)) {
				revData.code = -1;
				return revData;
			}
			object = new JSONObject(rtnstr);
			String status = "0000";
			String temp = object.getString("com");
			if (!status.equals(temp)) {
				revData.code = -2;
				return revData;
			}
			temp = object.getString("para");
			if (!TextUtils.isEmpty(temp)) {
				revData.code = 0;
				revData.revData = temp;
				return revData;
			} else {
				revData.code = -4;
				return revData;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			revData.code = -3;
			return revData;
		}
	}

	/**
	 * Public single-exchange helper: it sends "00" plus the hex APDU under command "0304" and
	 * returns the reply data without its trailing 4-character status word.
	 */
	public RevData sendApdu(String apduIn) {

		LogUtil.d("DEBUG", "APDU: " + apduIn);
		RevData revData = new RevData();
		JSONObject object;
		int status;

		if (TextUtils.isEmpty(apduIn)) {
			revData.code = -20;
			return revData;
		}
		// Odd-length hex cannot form whole bytes, so it is rejected with -20 before anything is
		// sent.
		if (apduIn.length() % 2 > 0) {
			revData.code = -20;
			return revData;
		}

		try {
			String rtnstr = DeviceManager.getStore().sendCommand("0304", "00" + apduIn);
			object = new JSONObject(rtnstr);
			status = object.getString("com").equals("0000") ? 0 : -8;

			if (status == -8) {
				revData.code = status;
				return revData;
			}

			//直接解析数据
			String tempapdu = object.getString("para");
			LogUtil.d("DEBUG", "para: " + tempapdu);
			// The last four characters of "para" are the status word; everything before them is
			// data.
			String strsw = tempapdu.substring(tempapdu.length() - 4, tempapdu.length());
			LogUtil.d("DEBUG", "paraCode: " + strsw);

			//满足条件61时就去发送00C00000
			String apduNext = "";
			// A status that starts with "61" queues a follow-up command, built from characters 2–4
			// of the reply, to fetch the rest of the data.
			if ("61".equals(strsw.substring(0, 2))) {
				apduNext = "00c00000" + tempapdu.substring(2, 4);
			}

			//满足条件00B2时，返回值为6C，需要重新发送带长度的00B2指令
			if ("00B2".equals(apduIn.substring(0, 4)) && "6C".equals(strsw.substring(0, 2))) {
				// Resends the first 8 characters of the original 00B2 command with the length byte
				// taken from the reply.
				apduNext = apduIn.substring(0, 8) + tempapdu.substring(2, 4);
			}

			//判断返回状态 运行区别
			if ("9303".equals(strsw.substring(0, 4))) {
				// Known error status words map to fixed codes -11 to -17, and the status word is
				// returned in revData.
				revData.code = -11;
				revData.revData = strsw.substring(0, 4);
				return revData;
			} else if ("6982".equals(strsw.substring(0, 4))) {
				revData.code = -12;
				revData.revData = strsw.substring(0, 4);
				return revData;
			} else if ("6983".equals(strsw.substring(0, 4))) {
				revData.code = -13;
				revData.revData = strsw.substring(0, 4);
				return revData;
			} else if ("6A81".equals(strsw.substring(0, 4))) {
				revData.code = -14;
				revData.revData = strsw.substring(0, 4);
				return revData;
			} else if ("6A83".equals(strsw.substring(0, 4))) {
				revData.code = -15;
				revData.revData = strsw.substring(0, 4);
				return revData;
			} else if ("6A88".equals(strsw.substring(0, 4))) {
				revData.code = -16;
				revData.revData = strsw.substring(0, 4);
				return revData;
			} else if ("6B00".equals(strsw.substring(0, 4))) {
				revData.code = -17;
				revData.revData = strsw.substring(0, 4);
				return revData;
			} else if (!"9000".equals(strsw.substring(0, 4)) && TextUtils.isEmpty(apduNext)) {
				revData.code = -19;
				revData.revData = strsw.substring(0, 4);
				return revData;
			}

			//判断后续指令条件是否满足
			if (!TextUtils.isEmpty(apduNext)) {
				// The follow-up reply replaces tempapdu, so its data, not the first reply's, is
				// returned.
				String rtnstrtwo = DeviceManager.getStore().sendCommand("0304", "00" + apduNext);
				object = new JSONObject(rtnstrtwo);
				if (status != 0) {
					revData.code = -9;
					return revData;
				}
				tempapdu = object.getString("para");
			}
			String paraCode = tempapdu.substring(0, tempapdu.length() - 4);
			revData.code = 0;
			revData.revData = paraCode;
			return revData;
		} catch (JSONException e) {
			e.printStackTrace();
			revData.code = -18;
			return revData;
		}
	}

	/**
	 * Reads in chunks of up to 128 bytes. For length 258 it sends "00b0000080", "00b0008080" and
	 * then "00b0010002", and joins the returned hex in order.
	 */
	private RevData readBinary(int offset, int length) {
		RevData revData = new RevData();
		String readData = "";
		//每条指令最多读取128个字节
		int forRead = 128;
		int forTime = length / forRead;
		int drop = length % forRead;
		int start = offset;
		for (int i = 0; i < forTime; i++) {
			// The offset is split into a high byte (start / 256) and a low byte (start % 256), and
			// the length byte follows them.
			String offsetStr = String.format("00b0%02X%02X%02X",
					start / 256, start % 256, forRead);
			RevData sr = sendApdu(offsetStr);
			if (sr.code == 0) {
				readData += sr.revData;
			} else {
				return sr;
			}
			start += forRead;
		}

		// The remainder is read last, at the offset just past the full chunks.
		if (drop > 0) {
			String offsetStr = String.format("00b0%02X%02X%02X",
					start / 256, start % 256, drop);
			RevData sr = sendApdu(offsetStr);
			if (sr.code == 0) {
				readData += sr.revData;
			} else {
				return sr;
			}
		}

		revData.code = 0;
		revData.revData = readData;
		return revData;
	}

}
