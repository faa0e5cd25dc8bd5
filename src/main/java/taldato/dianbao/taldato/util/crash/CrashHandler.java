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

    /** At the app's start; a handler of an earlier start in this process is replaced, not handed on to */
    public static void init(Context context) {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context, before instanceof CrashHandler ? ((CrashHandler) before).before : before));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        CrashSaver.save(context, ex, true);
        if (before != null)
            before.uncaughtException(thread, ex);
    }
}
