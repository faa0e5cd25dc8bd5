package taldato.dianbao.utils;

import android.content.Context;

/**
 * The app's settings kept in SharedPreferences.
 */
public class SharedPreferencesUtils {
    private static final String NAME = "config";

    public static void saveString(Context context, String key, String value) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void saveInt(Context context, String key, int value) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
}
