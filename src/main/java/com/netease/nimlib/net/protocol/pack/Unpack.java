/*
 * Reads what Pack writes. The rts files read with pop*, the avchat files with get* and unmarshal;
 * the get* names answer through the pop* ones.
 */
package com.netease.nimlib.net.protocol.pack;

import com.netease.nimlib.net.protocol.marshal.Marshallable;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class Unpack {
    private final ByteBuffer buffer;

    public Unpack(byte[] data) { buffer = ByteBuffer.wrap(data); }

    public int size() { return buffer.remaining(); }

    public byte popByte() { return buffer.get(); }

    public boolean popBoolean() { return popByte() != 0; }

    public int popInt() { return buffer.getInt(); }

    public long popLong() { return buffer.getLong(); }

    public String popString(String charset) {
        byte[] data = new byte[popInt()];
        buffer.get(data);
        return new String(data, Charset.forName(charset));
    }

    public void popMarshallable(Marshallable value) { value.unmarshal(this); }

    public byte getByte() { return popByte(); }

    public boolean getBoolean() { return popBoolean(); }

    public long getLong() { return popLong(); }

    public String getString(String charset) { return popString(charset); }

    public void unmarshal(Marshallable value) { popMarshallable(value); }
}
