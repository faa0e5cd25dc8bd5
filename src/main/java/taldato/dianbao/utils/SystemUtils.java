package taldato.dianbao.utils;

import android.content.Context;

import java.io.File;

public class SystemUtils {
    /** The folder the live classes' files are downloaded to (made if missing). */
    public static String initPDFUrl(Context context) {
        File folder = new File(context.getApplicationContext().getFilesDir(), "pdf/download");
        folder.mkdirs();
        return folder.getAbsolutePath();
    }
}
