package com.guoguang.jni;

/**
 * Stand-in for the vendor's ID-photo decoder (a native library that can't be had here). It is
 * compiled with the library so that IdentityCardPro builds, and left out of the jar.
 * It can't decompress the vendor's photo format, so it shows the 1024 photo bytes as grey pixels
 * in a 102 x 126, 24-bit BMP.
 */
public final class JniCall {
    private static final int WIDTH = 102;
    private static final int HEIGHT = 126;
    private static final int ROW = (WIDTH * 3 + 3) & ~3;
    private static final int HEADER = 54;

    /**
     * @return 1 with the BMP in bmp, or -1 when photo is not 1024 bytes or bmp is too small
     */
    public static int a(byte[] photo, byte[] bmp, int unused) {
        if (photo == null || photo.length != 1024 || bmp == null || bmp.length < HEADER + ROW * HEIGHT) {
            return -1;
        }
        bmp[0] = 'B';
        bmp[1] = 'M';
        putInt(bmp, 2, HEADER + ROW * HEIGHT);
        putInt(bmp, 10, HEADER);
        putInt(bmp, 14, 40);
        putInt(bmp, 18, WIDTH);
        putInt(bmp, 22, HEIGHT);
        bmp[26] = 1;
        bmp[28] = 24;
        putInt(bmp, 34, ROW * HEIGHT);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                byte grey = photo[(y * WIDTH + x) % photo.length];
                int at = HEADER + y * ROW + x * 3;
                bmp[at] = grey;
                bmp[at + 1] = grey;
                bmp[at + 2] = grey;
            }
        }
        return 1;
    }

    private static void putInt(byte[] buf, int at, int value) {
        for (int i = 0; i < 4; i++) {
            buf[at + i] = (byte) (value >> (8 * i));
        }
    }
}
