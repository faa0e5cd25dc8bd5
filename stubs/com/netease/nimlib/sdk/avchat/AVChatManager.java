/*
 * Stand-in for the IM SDK's public API class AVChatManager (not in the repository): the members the live-class
 * screens call. createRoom hands on to the first commit's AVChatService (a channel by name on the IM server),
 * over the link RequestSender holds; the chat-room issue adds the room's other members.
 */
package com.netease.nimlib.sdk.avchat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.netease.nimlib.avchat.CreateChannelResult;
import com.netease.nimlib.avchat.service.AVChatService;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo;

import java.util.ArrayList;
import java.util.List;

public class AVChatManager {
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private static final AVChatManager instance = new AVChatManager();
    private final AVChatService service = new AVChatService();

    public static AVChatManager getInstance() {
        return instance;
    }

    /** The permissions a video room needs that the app hasn't been granted. */
    public static List<String> checkPermission(Context context) {
        List<String> missed = new ArrayList<>();
        for (String permission : PERMISSIONS)
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                missed.add(permission);
        return missed;
    }

    /** Creates the room (a channel of that name); fails with 417 when one of that name exists. */
    public void createRoom(String roomName, String extraMessage, final AVChatCallback<AVChatChannelInfo> callback) {
        service.createChannelByName(roomName, extraMessage).setCallback(new RequestCallback<CreateChannelResult>() {
            @Override
            public void onSuccess(CreateChannelResult result) {
                callback.onSuccess(new AVChatChannelInfo(result.channelId));
            }

            @Override
            public void onFailed(int code) {
                callback.onFailed(code);
            }

            @Override
            public void onException(Throwable exception) {
                callback.onException(exception);
            }
        });
    }
}
