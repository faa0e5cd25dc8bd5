/*
 * Serializes a VideoFrame's header fields followed by its payload into a static scratch buffer,
 * then copies the result into the caller's array and returns what copyTo returns. versionIndex
 * selects one of three layouts. Layout 0 writes length, timestamp and full-width dimensions.
 * Layouts 1 and 2 write a constant 24, 16-bit dimensions, frame type, codec, layer and sequence,
 * and differ only in the byte after layer.
 */
package com.netease.nrtc.video2.packet;

import com.netease.nrtc.util.buffer.ByteWriter;
import com.netease.nrtc.video2.VideoFrame;

import java.nio.ByteBuffer;

public final class HeaderPacker {

    /**
     * Shared by every call and replaced only by a larger array, so it never shrinks; starting at
     * one byte means the first packed frame always triggers an allocation.
     */
    private static byte[] buffer = ByteBuffer.allocate(1).array();

    public static int packHeader(VideoFrame frame, byte[] header, int versionIndex) {
        switch (versionIndex) {
            case 0:
                // Room for the payload plus 20 bytes; for example, a 1000-byte frame needs an
                // array of at least 1020.
                if (buffer.length < frame.dataLength + 20) {
                    buffer = ByteBuffer.allocate(frame.dataLength + 20).array();
                }
                ByteWriter writer1 = new ByteWriter(buffer);
                writer1.write(frame.dataLength).write(frame.timestamp);
                writer1.write(frame.width).write(frame.height);
                writer1.write(frame.data, frame.dataLength);
                return writer1.copyTo(header);
            case 1:
                if (buffer.length < frame.dataLength + 24) {
                    buffer = ByteBuffer.allocate(frame.dataLength + 24).array();
                }
                ByteWriter writer2 = new ByteWriter(buffer);
                // Width and height are cast to short, so only their low 16 bits are written.
                writer2.write(24).write(frame.timestamp).write((short) frame.width).write((short) frame.height);
                // The literal 0 byte fills the slot where layout 2 stores rotation.
                writer2.write(frame.frameType).write(frame.codecType).write(frame.layer).write((byte) 0).write(frame.sequence);
                writer2.write(frame.data, frame.dataLength);
                return writer2.copyTo(header);
            case 2:
                // Same sizing rule as layout 1: payload plus 24 bytes.
                if (buffer.length < frame.dataLength + 24) {
                    buffer = ByteBuffer.allocate(frame.dataLength + 24).array();
                }
                ByteWriter writer3 = new ByteWriter(buffer);
                writer3.write(24);
                writer3.write(frame.timestamp).write((short) frame.width).write((short) frame.height);
                writer3.write(frame.frameType).write(frame.codecType).write(frame.layer);
                // Rotation is stored as a count of quarter turns.
                int rotation = 0;
                // Any rotation other than 90, 180 or 270, including 0, is written as 0; for
                // example, 270 becomes 3.
                switch (frame.rotation) {
                    case 90:
                        rotation = 1;
                        break;
                    case 180:
                        rotation = 2;
                        break;
                    case 270:
                        rotation = 3;
                        break;
                }
                writer3.write((byte) rotation);
                writer3.write(frame.sequence);
                writer3.write(frame.data, frame.dataLength);
                return writer3.copyTo(header);
            default:
                // An unknown version returns -1 without writing to the header array or the buffer.
                return -1;
        }
    }

}
