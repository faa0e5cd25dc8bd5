package taldato.dianbao.bean;

import android.os.Environment;

public class Constant {
    /** The backend's address, read from the setting "dianbao.server" (a system property); by default the production server. */
    public static final String SERVER = System.getProperty("dianbao.server", "http://203.0.113.10:8080");

    /** Where the media hosts (http://*.example/...) are fetched from: the setting "dianbao.media" (a system property); by default the hosts themselves. */
    private static final String MEDIA = System.getProperty("dianbao.media");

    public static String media(String url) {
        return MEDIA == null ? url : url.replaceFirst("^http://[^/]*\\.example", MEDIA);
    }

    public static final String LOCAL_PHOTO_PATH = Environment.getExternalStorageDirectory() + "/data/dianbao_pc/";
}
