package taldato.dianbao.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class MyBitmapUtils {
    private static final int MAX_SIZE = 480;

    /** Decodes the image file scaled down by a power of two to about MAX_SIZE pixels. */
    public static Bitmap getCompressBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= MAX_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
