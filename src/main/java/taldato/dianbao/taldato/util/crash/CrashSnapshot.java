package taldato.dianbao.taldato.util.crash;

import android.content.Context;
import android.os.Build;

/** What a crash log holds: the count of the crash first (CrashSaver reads it back), then when, where and the trace. */
class CrashSnapshot {
    static String snapshot(Context context, boolean uncaught, String time, String stackTrace, int count) {
        return "count:" + count + "\ntime:" + time + "\nuncaught:" + uncaught + "\napp:" + context.getPackageName()
                + "\ndevice:" + Build.MODEL + " Android " + Build.VERSION.RELEASE + "\n\n" + stackTrace;
    }
}
