package taldato.dianbao.taldato.chatroom.im.business;

import android.content.Context;

import com.netease.nimlib.biz.RequestSender;

import java.io.IOException;

import taldato.dianbao.netease.DemoCache;

/** The IM side of logging out: the link to the IM server is closed and the IM account of the user who logged out is forgotten. */
public class LogoutHelper {
    public static void logout(Context context, boolean isKickOut) {
        try {
            if (RequestSender.getInstance() != null)
                RequestSender.getInstance().close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        DemoCache.setAccount(null);
    }
}
