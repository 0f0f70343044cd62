/*
 * Builds fixed-size YMODEM-style frames for a firmware transfer into buffers the caller owns. The
 * opening frame, each data frame and the closing frame all pass their payload to pack, which
 * writes the three header bytes, copies the payload and appends a big-endian CRC-16 from crc16.
 * Every frame is byteSize bytes with byteSize - 5 payload bytes, so out must hold at least
 * byteSize.
 */
package com.kl.ble;

//YMODEM 组包：SOH 包号 反码 128字节数据 CRC16(XMODEM) 高字节在前
public class OADDataManager {

    private static final byte SOH = 0x01;

    //第0包：文件名\0大小\0
    public static byte[] getFirstFrame(String name, String size, int byteSize) {
        byte[] out = new byte[byteSize];
        byte[] n = name.getBytes();
        byte[] s = size.getBytes();
        // Payload plus 3 header and 2 CRC bytes fill byteSize, e.g. 133 gives 128 data bytes;
        // name, a zero byte and size must fit, or arraycopy throws.
        byte[] data = new byte[byteSize - 5];
        System.arraycopy(n, 0, data, 0, n.length);
        System.arraycopy(s, 0, data, n.length + 1, s.length);
        pack(data, (byte) 0, out);
        return out;
    }

    //数据包，最后不足一包以 0x1A 补齐
    public static void generalFrame(byte[] data, int len, byte index, byte[] out, int byteSize) {
        byte[] block = new byte[byteSize - 5];
        // Bytes past len become padding, e.g. byteSize 133 and len 100 fill positions 100 to 127
        // with 0x1A; len must not exceed data.length.
        for (int i = 0; i < block.length; i++) {
            block[i] = i < len ? data[i] : 0x1A;
        }
        pack(block, index, out);
    }

    //结束包：空的第0包
    public static void lastFrame(byte[] out, int byteSize) {
        pack(new byte[byteSize - 5], (byte) 0, out);
    }

    private static void pack(byte[] data, byte index, byte[] out) {
        out[0] = SOH;
        out[1] = index;
        // The complement lets the receiver check the index, e.g. index 0x01 is followed by 0xFE.
        out[2] = (byte) ~index;
        System.arraycopy(data, 0, out, 3, data.length);
        int crc = crc16(data);
        out[data.length + 3] = (byte) (crc >> 8);
        out[data.length + 4] = (byte) crc;
    }

    //CRC-16/XMODEM：多项式 0x1021，初值 0
    private static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            // crc is not masked inside the loop; bits above 15 pile up but never reach the low 16
            // bits, which the final mask keeps.
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
