package taldato.dianbao.taldato.chatroom.im.business;

import android.content.Context;

import taldato.dianbao.netease.DemoCache;

/** The IM side of logging out: the IM account of the user who logged out is forgotten. */
public class LogoutHelper {
    public static void logout(Context context, boolean isKickOut) {
        DemoCache.setAccount(null);
    }
}
