package taldato.dianbao.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blurred backgrounds from pictures on the net.
 */
public class FastBlurUtil {
    private static final int RADIUS = 8;

    /** Downloads the picture, shrinks it by scaleRatio and blurs it; null when it can't be had. */
    public static Bitmap GetUrlBitmap(String url, int scaleRatio) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            Bitmap origin = BitmapFactory.decodeStream(in);
            in.close();
            if (origin == null)
                return null;
            Bitmap small = Bitmap.createScaledBitmap(origin, Math.max(1, origin.getWidth() / scaleRatio),
                    Math.max(1, origin.getHeight() / scaleRatio), false);
            return blur(small.copy(Bitmap.Config.ARGB_8888, true));
        } catch (Exception e) {
            return null;
        }
    }

    // A box blur, once across and once down
    private static Bitmap blur(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        pixels = pass(pass(pixels, w, h, 1, w), h, w, w, 1);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    // Averages each pixel with its neighbours along one direction: lines of length n, step apart, lineStep between lines
    private static int[] pass(int[] in, int n, int lines, int step, int lineStep) {
        int[] out = new int[in.length];
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < n; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int j = Math.max(0, i - RADIUS); j <= Math.min(n - 1, i + RADIUS); j++, count++) {
                    int p = in[line * lineStep + j * step];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                }
                out[line * lineStep + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | b / count;
            }
        }
        return out;
    }
}
