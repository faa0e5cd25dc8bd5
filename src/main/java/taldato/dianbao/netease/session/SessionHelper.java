package taldato.dianbao.netease.session;

import android.content.Context;

/**
 * Opens one-to-one IM sessions. Only its signature stands here, for the booking page to compile:
 * the session screen comes with the IM side of the app (issue 15), which writes this method's body.
 */
public class SessionHelper {
    /** canTalk: whether the session may start audio and video calls */
    public static void startP2PSession(Context context, String account, boolean canTalk) {
    }
}
