/*
 * writeCrc checksums a chunk's type and data already in a buffer, then appends the CRC through
 * Writer, whose methods write at a moving cursor.
 */
package com.brivetia.skanapp.pdf;

import java.util.zip.CRC32;

/**
 * Builds PNG chunks: big-endian numbers and the CRC-32 over a chunk's type and data.
 */
public class PngCrc {

    /**
     * Writes the CRC of buf[typeOffset .. typeOffset + 4 + dataLen) big-endian right after it.
     */
    public void writeCrc(byte[] buf, int typeOffset, int dataLen) {
        CRC32 crc = new CRC32();
        crc.update(buf, typeOffset, 4 + dataLen);
        // buf needs four free bytes after the data; the cast keeps the CRC's 32 bits.
        Writer.putInt((int) crc.getValue(), buf, new IntRef(typeOffset + 4 + dataLen));
    }

    public static class Writer {
        public static void putInt(int value, byte[] buf, IntRef cursor) {
            // Most significant byte first; the cursor advances by four.
            for (int shift = 24; shift >= 0; shift -= 8) {
                buf[cursor.Value++] = (byte) (value >>> shift);
            }
        }

        public static void putByte(int value, byte[] buf, IntRef cursor) {
            buf[cursor.Value++] = (byte) value;
        }
    }
}
