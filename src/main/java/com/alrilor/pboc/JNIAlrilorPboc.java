/*
 * Wraps card reader commands: each Java method sends a hex command code and parameter string
 * through writeToRead, which hands them to DeviceManager's store with a timeout of 5 unless
 * another is given. Replies are JSON objects whose "com" field is the status, "0000" meaning
 * success, and whose "para" field carries the data. The integer methods return 0 for "0000", -2
 * when the reply is not the expected JSON and -3 on an I/O error. The String methods return status
 * and data joined by spaces, or an empty string after a JSON or I/O exception.
 */
package com.alrilor.pboc;

import android.text.TextUtils;

import com.alrilor.t10seriallibrary.DeviceManager;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JNIAlrilorPboc {

    static {
        System.loadLibrary("dc_pboc");
    }

	/**
	 * Sends command 0401 with parameter 52; a JSON error is only printed and falls through to -2,
	 * while an I/O error returns -3 directly.
	 */
	public int FindCard(){
		try {
			JSONObject resJson =  new JSONObject(writeToRead("0401","52"));
			String com = resJson.getString("com");
			if(!com.equals("0000"))
			{
                return -1;
            }
			return 0;
		} catch (JSONException e) {
			e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            return -3;
        }
        return -2;
	}
	
	/**
	 * Sends command 0410 with no parameter; com 0000 and para AB give the result "0000  AB", with
	 * two spaces between them.
	 */
	public String CardReset()
	{
		
		try {
			JSONObject resJson =  new JSONObject(writeToRead("0410",""));
			return resJson.getString("com")+"  "+resJson.getString("para");
			
		} catch (JSONException e) {
			e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
		return "";
		
		
	}
	/**
	 * Passes data unchanged as the 0411 parameter and returns status and reply data, or an empty
	 * string on error.
	 */
	public String CardApdu(String data) {
		try {
			JSONObject resJson = new JSONObject(writeToRead("0411", data));
			return resJson.getString("com") + "  " + resJson.getString("para");

		} catch (JSONException e) {
			e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";

	}

	/**
	 * Resets the contact card: para is the 0301 data, its slot first; empty sends "000001".
	 * Result codes follow FindCard: 0, -1, -2 for bad JSON and -3 for I/O.
	 */
	public int SetCpu(String para) {
        try {
            // TextUtils.isEmpty is true for null as well as "", so a null para also gets the
            // default.
            JSONObject resJson = new JSONObject(writeToRead("0301", TextUtils.isEmpty(para) ? "000001" : para));
            String com = resJson.getString("com");
            if (!com.equals("0000")) {
                return -1;
            }
            return 0;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            return -3;
        }
        return -2;
    }

	public String Cpuapdu(String data) {
        try {
            // The data is prefixed with "00" before sending, so data "0084000008" goes out as
            // "000084000008".
            JSONObject resJson = new JSONObject(writeToRead("0304", "00" + data));
            return resJson.getString("com") + "  " + resJson.getString("para");

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";

    }

	/**
	 * Sends 0300 with 00 and maps status 0000 to 0, 0302 to 1 and any other status to -1; unlike
	 * the other int methods it returns -2 directly from the JSON catch.
	 */
	public int CheckIc() {
		try {
			JSONObject resJson = new JSONObject(writeToRead("0300", "00"));
			String com=resJson.getString("com");
			if (com.equals("0000") ) {
				return 0;
			} else if ( com.equals("0302"))
				return 1;
			return -1;
		} catch (JSONException e) {
			e.printStackTrace();
			return -2;
		} catch (IOException e) {
			e.printStackTrace();
			return -3;
        }

	}

    /**
     * Sends 0F06 and joins status and data with six spaces rather than the two used elsewhere; the
     * result stays empty if an exception is caught.
     */
    public String SerialNumber() {
        String result = "";
        try {
            JSONObject resJson =  new JSONObject(writeToRead("0F06","") );
            result = resJson.getString("com") + "      "+ resJson.getString("para");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
			e.printStackTrace();
        }
        return  result;
    }


    public native int jniDcGetICCardInfo(char[] cardphyid,char[] cardtype,char[] citycode,char[] cardver,char[] typercode,char[] cardappsn);
    public native int jniDcGetTxDetail(char[] avr,char[] deviceCount,char[] transCount,char[] userInfo);
    public native int jniDcGenARQC(char[] termrand,char[] terminfo,char[] simulateinfo, char[] libpath,char[] readerpath,char[] writerpath,char[] termid,char[] userinfo, char[] devinfo,
                                   char[] salt,char[] dsuddo,char[] term_data_enc);
    public native int jniDcARPCExeICScript(char[] rspdata,char[] arqc,char[] udparr,char[] arpctrans, char[] writerpath,char[] rpcbn,char[] rpcblackcard,char[] term_data_enc);
    public native int jniDcQpbocDebit(char[] cardnum, char[] termdevserial, char[] termdeveath, char[] udparr, char[] mncr, char[] ctcnt, char[] netseq,
                                      char[] ecfg,char[] cardinfo, char[] usrvar, char[] sysinfo);

    /**
     * Uses a fixed timeout of 5, while the three-argument overload lets a caller pass another
     * value; any IOException propagates to the callers, which map it to -3 or an empty string.
     */
    public String writeToRead(String request ,String para) throws IOException {
        return DeviceManager.getStore().sendCommandWithDataAndTimeout(request, para, 5);
    }

    public String writeToRead(String request ,String para,int time) throws IOException {
        return DeviceManager.getStore().sendCommandWithDataAndTimeout(request, para, time);
    }
}
