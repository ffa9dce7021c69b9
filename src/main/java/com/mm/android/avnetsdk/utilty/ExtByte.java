/*
 * Static helpers that write and read little-endian integers in byte arrays at a given offset. A
 * value written with DWORD reads back the same through DINT or FourBytesToInt.
 */
package com.mm.android.avnetsdk.utilty;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ExtByte {
    /**
     * Writes the low byte first, so 0x01020304 at pos 0 gives 04 03 02 01.
     */
    public static void DWORD(byte[] data, int pos, int value) {
        int temp1 = 0xff;
        data[pos] = (byte) (value & temp1);
        data[pos + 1] = (byte) ((value >> 8) & temp1);
        data[pos + 2] = (byte) ((value >> 16) & temp1);
        data[pos + 3] = (byte) ((value >> 24) & temp1);
    }

    /**
     * Stores only the low 16 bits of value.
     */
    public static void SHORT(byte[] data, int pos, int value) {
        data[pos] = (byte) (value & 0xff);
        data[pos + 1] = (byte) ((value >> 8) & 0xff);
    }

    public static int DINT(byte[] data, int pos) {
        // Masking each byte with 0xff stops sign extension from setting the higher bits.
        int temp1 = data[pos] & 0xff;
        int temp2 = (data[pos + 1] & 0xff) << 8;
        int temp3 = (data[pos + 2] & 0xff) << 16;
        int temp4 = (data[pos + 3] & 0xff) << 24;
        int temp = temp1 | temp2 | temp3 | temp4;
        return temp;
    }

    public static int FourBytesToInt(byte[] byteArr, int pos) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(byteArr);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return byteBuffer.getInt(pos);
    }

}
