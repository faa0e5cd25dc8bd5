package taldato.dianbao.utils;

import android.content.Context;

import taldato.dianbao.taldato.chatroom.base.util.NetworkUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SystemUtils {
    public static boolean isNetworkConnected(Context context) {
        return NetworkUtil.isNetAvailable(context);
    }

    // a time in milliseconds, as the comment lists show it
    public static String getDate(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(time));
    }
}
