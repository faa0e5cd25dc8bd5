/*
 * Writes and parses big-endian integers at one shared cursor over a caller-supplied array. Every
 * write and read moves position forward, and wider values are built from two halves of the next
 * narrower size, high half first. Only the array's own bounds are checked, so running past the end
 * throws ArrayIndexOutOfBoundsException. The no-argument constructor leaves no array until wrap is
 * called.
 */
package com.netease.nrtc.util.buffer;

/**
 * Big-endian reads and writes over a byte array, from {@link #position} on.
 */
public final class ByteWriter {
    private byte[] data;
    public int position;

    public ByteWriter() {
    }

    public ByteWriter(byte[] data) {
        this.data = data;
    }

    public void wrap(byte[] data) {
        this.data = data;
        this.position = 0;
    }

    public ByteWriter write(int value) {
        // For example, write(0x01020304) stores the bytes 01 02 03 04 and moves position on by 4.
        return write((short) (value >> 16)).write((short) value);
    }

    public ByteWriter write(long value) {
        return write((int) (value >> 32)).write((int) value);
    }

    public ByteWriter write(short value) {
        return write((byte) (value >> 8)).write((byte) value);
    }

    public ByteWriter write(byte value) {
        data[position++] = value;
        return this;
    }

    public ByteWriter write(byte[] bytes, int length) {
        System.arraycopy(bytes, 0, data, position, length);
        position += length;
        return this;
    }

    // Copies what was written into target and returns its length.
    public int copyTo(byte[] target) {
        System.arraycopy(data, 0, target, 0, position);
        return position;
    }

    public int readInt() {
        // Java evaluates the left operand first, so the first short read becomes the high half;
        // masking the second short keeps its sign bit from spreading into the high half.
        return (readShort() << 16) | (readShort() & 0xffff);
    }

    public long readLong() {
        return ((long) readInt() << 32) | (readInt() & 0xffffffffL);
    }

    public short readShort() {
        return (short) ((readByte() << 8) | (readByte() & 0xff));
    }

    public byte readByte() {
        return data[position++];
    }

    public void readBytes(byte[] target, int length) {
        System.arraycopy(data, position, target, 0, length);
        position += length;
    }
}
