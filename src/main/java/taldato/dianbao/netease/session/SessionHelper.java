package taldato.dianbao.netease.session;

import android.content.Context;
import android.content.Intent;

import com.netease.nim.uikit.session.viewholder.MsgViewHolderBase;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;

import taldato.dianbao.netease.extension.RedPackageAttachment;
import taldato.dianbao.netease.viewholder.MsgViewHolderRedPackage;

/** One-to-one IM sessions: what the app adds to them, and opening one. */
public class SessionHelper {
    /** At the app's start: red packets are read from the messages that come in, and shown in a session by their own row. */
    public static void init() {
        NIMClient.getService(MsgService.class).registerCustomAttachmentParser(RedPackageAttachment::parse);
        MsgViewHolderBase.register(RedPackageAttachment.class, MsgViewHolderRedPackage.class);
    }

    /** Opens the chat with the account; canTalk: the other side may be called by video from it (canDoImTalk's answer) */
    public static void startP2PSession(Context context, String account, boolean canTalk) {
        context.startActivity(new Intent(context, MessageActivity.class).putExtra("account", account).putExtra("canTalk", canTalk));
    }
}
