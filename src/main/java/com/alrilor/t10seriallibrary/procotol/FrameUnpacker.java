/*
 * Pulls the data field out of a frame laid out as STX, four length bytes, data, ETX and CRC, by
 * reading the length and copying that many bytes after it; any failure, such as a short frame or
 * an unparsable length, is printed and logged and yields null.
 */
package com.alrilor.t10seriallibrary.procotol;

import com.alrilor.t10seriallibrary.utils.HexDump;
import com.alrilor.t10seriallibrary.utils.LogUtil;

/**
 * 数据帧拆包
 */

public final class FrameUnpacker {

    /**
     * Frame of data：<STX>+<LEN>+<DATA>+<ETX>+<CRC>
     */

    private final static byte[] STX = {(byte) 0x02};
    private final static byte[] ETX = {(byte) 0x03};
    private final static byte[] CRC = {0x11};

    /***
     * 拆分16进制数据包
     *
     * @param frame 要拆分的包
     *
     * @return 数据域内容，出错时返回 null
     */
    public static byte[] unpack(byte[] frame) {
        try {
            // 获取报文长度
            byte[] len = new byte[4];

            System.arraycopy(frame, STX.length, len, 0, len.length);

            // The HexDump.encodeHex text of the four length bytes is parsed in base 16, so text
            // "00000005" means 5 data bytes, copied from just after the length.
            int dataLen = Integer.parseInt(HexDump.encodeHex(len), 16);
            // 根据报文长度重新拆分数据包
            byte[] data = new byte[dataLen];

            System.arraycopy(frame, STX.length + len.length, data, 0, data.length);

            return data;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogUtil.e("ProtocolFormat", "pakaing data error");

        return null;
    }
}
