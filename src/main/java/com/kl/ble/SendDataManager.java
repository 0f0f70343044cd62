/*
 * Checksum and big-endian helpers for outgoing frames; getCK also checks incoming ones.
 */
package com.kl.ble;

//组包工具：校验和与字节序
public class SendDataManager {

    //校验和：字节和取反，取低8位
    public static int getCK(byte[] b, int start, int len) {
        int sum = 0;
        for (int i = start; i < start + len; i++) {
            sum += b[i] & 0xFF;
        }
        // E.g. bytes 01 02: sum 3, complement low byte 0xFC.
        return (~sum) & 0xFF;
    }

    //大端写入
    public static void putShort(byte[] b, short v, int index) {
        b[index] = (byte) (v >> 8);
        b[index + 1] = (byte) v;
    }
}
