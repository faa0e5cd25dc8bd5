/*
 * Converts a planar I420 buffer to ARGB pixel by pixel, rotates the bitmap when asked, and writes
 * it as a quality-90 JPEG with a unique name. The file goes to external app storage, or to
 * internal storage when that is unavailable. Any exception, from a short buffer to a write error,
 * is logged and turns into a null result.
 */
package com.netease.nrtc.video2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.netease.nrtc.trace.OrcTrace;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * Saves an I420 frame as a JPEG picture under the app's snapshot folder.
 */
public final class SnapshotSaver {

    /** @return the picture's path, or null if it could not be saved */
    public static String save(Context context, ByteBuffer frame, int width, int height, int rotation) {
        try {
            // read from the start: a renderer may already have consumed the buffer
            ByteBuffer yuv = frame.duplicate();
            yuv.rewind();
            int ySize = width * height;
            int chromaWidth = (width + 1) / 2;
            // U starts after the width * height luma bytes and V after U, each chroma plane half
            // size in both directions, rounded up. For 5x3, chromaWidth is 3, U starts at 15 and V
            // at 15 + 3 * 2 = 21.
            int vStart = ySize + chromaWidth * ((height + 1) / 2);
            int[] argb = new int[ySize];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int chroma = (row / 2) * chromaWidth + col / 2;
                    float y = yuv.get(row * width + col) & 0xff;
                    float u = (yuv.get(ySize + chroma) & 0xff) - 128;
                    float v = (yuv.get(vStart + chroma) & 0xff) - 128;
                    // Each 2x2 block shares one U and one V sample. With u and v at 0 the pixel is
                    // gray, so y = 128 gives 0xff808080; clamp keeps every channel within 0 to
                    // 255.
                    argb[row * width + col] = 0xff000000 | clamp(y + 1.402F * v) << 16
                            | clamp(y - 0.344F * u - 0.714F * v) << 8 | clamp(y + 1.772F * u);
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
            if (rotation % 360 != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                // At 90 or 270 degrees the new bitmap swaps width and height. Negative angles also
                // rotate, since only multiples of 360 are skipped.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            }
            File dir = context.getExternalFilesDir("snapshot");
            if (dir == null) {
                dir = context.getFilesDir();
            }
            dir.mkdirs();
            File file = File.createTempFile("snapshot_", ".jpg", dir);
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            OrcTrace.error("SnapshotSaver", "save failed: " + e);
            return null;
        }
    }

    private static int clamp(float value) {
        return value < 0 ? 0 : value > 255 ? 255 : (int) value;
    }
}
