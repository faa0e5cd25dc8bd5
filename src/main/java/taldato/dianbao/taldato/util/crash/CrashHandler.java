package taldato.dianbao.taldato.util.crash;

import android.content.Context;

/** Saves each uncaught exception to the crash log (CrashSaver), then hands it on to the handler that was there before. */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler before;

    private CrashHandler(Context context, Thread.UncaughtExceptionHandler before) {
        this.context = context;
        this.before = before;
    }

    public static void init(Context context) {
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context, Thread.getDefaultUncaughtExceptionHandler()));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        CrashSaver.save(context, ex, true);
        if (before != null)
            before.uncaughtException(thread, ex);
    }
}
