package taldato.dianbao.utils;

import android.content.Context;

import java.io.File;

public class FileUtils {
    /** The files and folders in the folder (none when it doesn't exist). */
    public static File[] getAllChildFile(String dir) {
        File[] files = new File(dir).listFiles();
        return files == null ? new File[0] : files;
    }

    // the app's cache folder, without a trailing separator
    public static String getDiskCacheDir(Context context) {
        return context.getCacheDir().getPath();
    }
}
