package taldato.dianbao.utils;

import android.content.Context;

public class FileUtils {
    // the app's cache folder, without a trailing separator
    public static String getDiskCacheDir(Context context) {
        return context.getCacheDir().getPath();
    }
}
