/*
 * Decodes incoming frames laid out as 0xAA, a length byte, the data, a checksum and 0xAC.
 * replaceESC collapses escape pairs into a new shorter array, checkData accepts a frame only if
 * its size, end markers and SendDataManager.getCK checksum agree, unPackage copies the data out,
 * and the two readers decode big-endian numbers from it.
 */
package com.kl.ble;

//解包工具：AA len 数据… CK AC
public class ReceiveDataManager {

    public static byte[] appendBytes(byte[] a, byte[] b) {
        byte[] res = new byte[a.length + b.length];
        System.arraycopy(a, 0, res, 0, a.length);
        System.arraycopy(b, 0, res, a.length, b.length);
        return res;
    }

    //还原转义：AB 01 -> AB, AB 02 -> AA, AB 03 -> AC
    public static byte[] replaceESC(byte[] b) {
        byte[] out = new byte[b.length];
        int n = 0;
        for (int i = 0; i < b.length; i++) {
            // Only 0xAB followed by 1, 2 or 3 is collapsed, e.g. AB 02 becomes AA; a trailing 0xAB
            // or one before any other byte is kept.
            if (b[i] == (byte) 0xAB && i + 1 < b.length && b[i + 1] >= 1 && b[i + 1] <= 3) {
                i++;
                out[n++] = b[i] == 1 ? (byte) 0xAB : b[i] == 2 ? (byte) 0xAA : (byte) 0xAC;
            } else {
                out[n++] = b[i];
            }
        }
        byte[] res = new byte[n];
        System.arraycopy(out, 0, res, 0, n);
        return res;
    }

    //整帧：AA 开头，长度 len+4，AC 结尾，校验和正确
    public static boolean checkData(byte[] buf) {
        // E.g. a length byte of 3 needs exactly 7 bytes.
        if (buf.length < 4 || buf[0] != (byte) 0xAA || buf.length != (buf[1] & 0xFF) + 4
                || buf[buf.length - 1] != (byte) 0xAC) {
            return false;
        }
        // The checksum covers only the data bytes, starting at index 2.
        return SendDataManager.getCK(buf, 2, buf[1] & 0xFF) == (buf[buf.length - 2] & 0xFF);
    }

    //取出数据段
    public static byte[] unPackage(byte[] buf, int length) {
        // The size comes from the length byte in buf, so buf must hold at least that many bytes
        // after index 1.
        byte[] res = new byte[buf[1] & 0xFF];
        System.arraycopy(buf, 2, res, 0, res.length);
        return res;
    }

    //大端无符号 0..65535
    public static int bytesToShort(byte[] b, int i) {
        return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
    }

    //大端有符号
    public static int bytesToInt(byte[] b, int i) {
        // The top byte carries the sign, e.g. FF FF FF FF gives -1.
        return ((b[i] & 0xFF) << 24) | ((b[i + 1] & 0xFF) << 16) | ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
    }
}
