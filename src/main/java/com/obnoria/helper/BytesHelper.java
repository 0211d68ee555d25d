/*
 * Converts primitives to byte arrays and reads them back through ByteBuffer, which uses big-endian
 * order by default. The getBytes overloads return a new array sized to the type, and the get
 * methods read from the start of an array or from a given offset.
 */
package com.obnoria.helper;

import java.nio.ByteBuffer;

public class BytesHelper {
    public static byte[] getBytes(byte value) {
        return ByteBuffer.allocate(1)
                .put(value)
                .array();
    }

    public static byte[] getBytes(short value) {
        return ByteBuffer.allocate(2)
                .putShort(value)
                .array();
    }

    public static byte[] getBytes(int value) {
        // Big-endian order puts the high byte first. For example, 1 becomes {0, 0, 0, 1}.
        return ByteBuffer.allocate(4)
                .putInt(value)
                .array();
    }

    public static byte[] getBytes(long value) {
        return ByteBuffer.allocate(8)
                .putLong(value)
                .array();
    }

    public static byte[] getBytes(double value) {
        return ByteBuffer.allocate(8)
                .putDouble(value)
                .array();
    }

    public static byte[] getBytes(float value) {
        return ByteBuffer.allocate(4)
                .putFloat(value)
                .array();
    }

    public static long getLong(byte[] bytes) {
        // Reads only the first 8 bytes, so extra bytes are ignored. An array shorter than 8 bytes
        // throws BufferUnderflowException.
        return ByteBuffer.wrap(bytes).getLong();
    }

    public static int getInt(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getInt();
    }

    public static short getShort(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getShort();
    }

    public static long getLong(byte[] bytes, int offset) {
        // wrap with an offset sets the position to offset, so the read starts there. If offset
        // plus 8 is past the array's end, wrap throws IndexOutOfBoundsException.
        return ByteBuffer.wrap(bytes, offset, 8).getLong();
    }

    public static int getInt(byte[] bytes, int offset) {
        return ByteBuffer.wrap(bytes, offset, 4).getInt();
    }

    public static short getShort(byte[] bytes, int offset) {
        return ByteBuffer.wrap(bytes, offset, 2).getShort();
    }
}
