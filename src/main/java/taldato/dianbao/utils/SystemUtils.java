package taldato.dianbao.utils;

import android.content.Context;

import taldato.dianbao.taldato.chatroom.base.util.NetworkUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SystemUtils {
    /** The folder the live classes' files are downloaded to (made if missing). */
    public static String initPDFUrl(Context context) {
        File folder = new File(context.getApplicationContext().getFilesDir(), "pdf/download");
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    public static boolean isNetworkConnected(Context context) {
        return NetworkUtil.isNetAvailable(context);
    }

    // a time in milliseconds, as the comment lists show it
    public static String getDate(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(time));
    }
}
