package taldato.dianbao.bean;

import android.os.Environment;

public class Constant {
    /** The backend's address, read from the setting "dianbao.server" (a system property); by default the production server. */
    public static final String SERVER = System.getProperty("dianbao.server", "http://203.0.113.10:8080");

    /** A media host's url (http://*.example/...) pointed at the setting "dianbao.media" (a system property); by default the url unchanged. */
    public static String media(String url) {
        String media = System.getProperty("dianbao.media");
        return media == null ? url : url.replaceFirst("^http://[^/]*\\.example", media);
    }

    /** The IM server (host:port, for the chat rooms and the classes' video), read from the setting "dianbao.im"; by default port 9090 of the backend's host. */
    public static final String IM = System.getProperty("dianbao.im", android.net.Uri.parse(SERVER).getHost() + ":9090");

    // live classes
    public static final String QUERY_LIVE_ROOMS_LIST = SERVER + "/smtweb/live/queryLiveRoomsList";
    public static final String query_LiveRooms_ByTeacher = SERVER + "/smtweb/live/queryLiveRoomsByTeacher";
    public static final String OPEN_LIVE_ROOM = SERVER + "/smtweb/live/openLiveRoom";

    // customer service
    public static final String GET_SERVICETEACHER = SERVER + "/smtweb/service/getServiceTeacher";

    public static final String LOCAL_PHOTO_PATH = Environment.getExternalStorageDirectory() + "/data/dianbao_pc/";
}
