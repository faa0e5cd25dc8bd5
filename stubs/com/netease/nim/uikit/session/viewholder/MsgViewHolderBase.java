/*
 * Stand-in for the IM UIKit's MsgViewHolderBase (not in the repository): the row of a message in a session. A
 * subclass gives the layout of the row's content, finds its views and binds the message; the holder of each kind
 * of attachment is registered here, and the session asks for a new one for each message that has one.
 */
package com.netease.nim.uikit.session.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.HashMap;
import java.util.Map;

public abstract class MsgViewHolderBase {
    private static final Map<Class<?>, Class<? extends MsgViewHolderBase>> holders = new HashMap<>();

    protected Context context;
    protected View view;
    protected IMMessage message;

    protected abstract int getContentResId();

    protected abstract void inflateContentView();

    protected abstract void bindContentView();

    /** the background of the content when the message came in (0: none) */
    protected abstract int leftBackground();

    protected abstract int rightBackground();

    public static void register(Class<? extends MsgAttachment> attachment, Class<? extends MsgViewHolderBase> holder) {
        holders.put(attachment, holder);
    }

    /** A new holder for the message's attachment, or null when it has none or none is registered for it. */
    public static MsgViewHolderBase of(IMMessage message) {
        Class<? extends MsgViewHolderBase> holder = message.getAttachment() == null ? null : holders.get(message.getAttachment().getClass());
        try {
            return holder == null ? null : holder.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The row showing the message. */
    public View getView(Context context, IMMessage message, ViewGroup parent) {
        this.context = context;
        this.message = message;
        view = LayoutInflater.from(context).inflate(getContentResId(), parent, false);
        int background = message.isIncoming() ? leftBackground() : rightBackground();
        if (background != 0)
            view.setBackgroundResource(background);
        inflateContentView();
        bindContentView();
        return view;
    }
}
