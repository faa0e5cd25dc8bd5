/*
 * Writes the wire format, big-endian: byte, boolean as one byte, int, long, string as an int byte
 * count then UTF-8 (null as empty), and marshallable values as they write themselves.
 */
package com.netease.nimlib.net.protocol.pack;

import com.netease.nimlib.net.protocol.marshal.Marshallable;
import com.netease.nimlib.net.protocol.property.Property;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Pack {
    private ByteBuffer buffer = ByteBuffer.allocate(64);

    private ByteBuffer room(int size) {
        if (buffer.remaining() < size) {
            ByteBuffer larger = ByteBuffer.allocate(buffer.capacity() * 2 + size);
            buffer.flip();
            buffer = larger.put(buffer);
        }
        return buffer;
    }

    public Pack putByte(byte value) { room(1).put(value); return this; }

    public Pack putBoolean(boolean value) { return putByte((byte) (value ? 1 : 0)); }

    public Pack putInt(int value) { room(4).putInt(value); return this; }

    public Pack putLong(long value) { room(8).putLong(value); return this; }

    public Pack putBytes(byte[] value) { room(value.length).put(value); return this; }

    public Pack putString(String value) {
        byte[] data = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        return putInt(data.length).putBytes(data);
    }

    public Pack putMarshallable(Marshallable value) { value.marshal(this); return this; }

    public Pack putProperty(Property value) { return putMarshallable(value); }

    public byte[] toByteArray() { return Arrays.copyOf(buffer.array(), buffer.position()); }
}
