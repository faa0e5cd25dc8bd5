/*
 * Stand-in for the IM SDK's public API class AVChatManager (not in the repository): the members the live-class
 * screens and the chat room call, joined to the first commit's pieces. createRoom and joinRoom hand on to
 * AVChatService (a channel by name on the IM server, over the link RequestSender holds); joinRoom then joins the
 * RtcEngine to that channel in multi-user mode with the uid and token the server gave. The engine's events reach
 * the AVChatStateObservers on the main thread with its uids turned into accounts (asking the server for uids it
 * doesn't know yet). call and hangUp do the same for a one-to-one call through AVChatService's call and hang-up.
 */
package com.netease.nimlib.sdk.avchat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceView;

import com.netease.nimlib.NimContext;
import com.netease.nimlib.avchat.AVChatDataImpl;
import com.netease.nimlib.avchat.CreateChannelResult;
import com.netease.nimlib.avchat.request.QueryUidMappingRequest;
import com.netease.nimlib.avchat.response.AVChatResponseHandler;
import com.netease.nimlib.avchat.service.AVChatService;
import com.netease.nimlib.biz.RequestFuture;
import com.netease.nimlib.biz.RequestSender;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatOptionalConfig;
import com.netease.nrtc.engine.RtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class AVChatManager {
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    /** The engine's channels are in this process (its network stand-in), so the relay address is never dialled. */
    private static final String RELAY = "relay.invalid:3478";
    private static final AVChatManager instance = new AVChatManager();
    private final AVChatService service = new AVChatService();
    private final List<AVChatStateObserver> observers = new CopyOnWriteArrayList<>();
    /** uid to account */
    private final Map<Long, String> accounts = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private RtcEngine engine;
    /** the call going on */
    private long chatId;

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
        service.createChannelByName(roomName, extraMessage).setCallback(new Relay<CreateChannelResult, AVChatChannelInfo>(callback) {
            @Override
            public void onSuccess(CreateChannelResult result) {
                callback.onSuccess(new AVChatChannelInfo(result.channelId));
            }
        });
    }

    /** Joins the room's channel; the callback tells whether the engine took the join. */
    public void joinRoom(String roomName, final AVChatType type, final AVChatOptionalConfig config, final AVChatCallback<AVChatData> callback) {
        service.joinChannelByName(roomName).setCallback(new Relay<AVChatDataImpl, AVChatData>(callback) {
            @Override
            public void onSuccess(AVChatDataImpl data) {
                config.parameters.setObject("key_session_multi_mode", true);
                join(data, type, config, callback);
            }
        });
    }

    /** Calls the account (one to one): the engine joins the call's channel, where the other side comes when it answers. */
    public void call(String account, final AVChatType type, final AVChatCallback<AVChatData> callback) {
        service.call(account, type, null).setCallback(new Relay<AVChatDataImpl, AVChatData>(callback) {
            @Override
            public void onSuccess(AVChatDataImpl data) {
                chatId = data.chatId;
                join(data, type, new AVChatOptionalConfig(), callback);
            }
        });
    }

    /** Ends the call: the other side is told, and the engine leaves. */
    public void hangUp(AVChatCallback<Void> callback) {
        service.hangUp(chatId);
        leaveRoom(callback);
    }

    private void join(AVChatDataImpl data, AVChatType type, AVChatOptionalConfig config, AVChatCallback<AVChatData> callback) {
        for (Map.Entry<String, Long> member : data.uidMap.entrySet())
            accounts.put(member.getValue(), member.getKey());
        File logs = new File(NimContext.getContext().getFilesDir(), "nrtc");
        logs.mkdirs();
        engine = new RtcEngine(NimContext.getContext(), events, logs.getPath());
        engine.setParameters(config.parameters);
        RtcConfig rtc = new RtcConfig();
        rtc.rtc_type = type.getValue();
        rtc.user_id = data.uid;
        rtc.channel = data.getChatId();
        rtc.turn = Collections.singletonList(Collections.singletonList(RELAY));
        rtc.encrypt_token = data.token;
        if (engine.joinChannel(rtc))
            callback.onSuccess(data);
        else
            callback.onFailed(-1);
    }

    public void leaveRoom(AVChatCallback<Void> callback) {
        if (engine != null) {
            engine.leaveChannel();
            engine.dispose();
            engine = null;
        }
        callback.onSuccess(null);
    }

    public void switchCamera() {
        if (engine != null)
            engine.switchCamera();
    }

    public void enableAudienceRole(boolean audience) {
        if (engine != null)
            engine.setRole(audience ? 1 : 0);
    }

    public void muteLocalAudio(boolean mute) {
        if (engine != null)
            engine.muteLocalAudioStream(mute);
    }

    public void muteLocalVideo(boolean mute) {
        if (engine != null)
            engine.muteLocalVideoStream(mute);
    }

    /** The view of that member's video (this device's preview for its own account), or null. */
    public SurfaceView getSurfaceRender(String account) {
        for (Map.Entry<Long, String> member : accounts.entrySet())
            if (engine != null && member.getValue().equals(account))
                return engine.getSurfaceRender(member.getKey());
        return null;
    }

    public void observeAVChatState(AVChatStateObserver observer, boolean register) {
        if (register)
            observers.add(observer);
        else
            observers.remove(observer);
    }

    // Hands a failure of the server's answer on to the app's callback
    private abstract static class Relay<T, R> implements RequestCallback<T> {
        private final AVChatCallback<R> callback;

        Relay(AVChatCallback<R> callback) {
            this.callback = callback;
        }

        @Override
        public void onFailed(int code) {
            callback.onFailed(code);
        }

        @Override
        public void onException(Throwable exception) {
            callback.onException(exception);
        }
    }

    // The engine calls on its own threads too: the observers hear on the main thread
    private void tell(final Consumer<AVChatStateObserver> event) {
        main.post(new Runnable() {
            @Override
            public void run() {
                for (AVChatStateObserver observer : observers)
                    event.accept(observer);
            }
        });
    }

    private final IRtcEventHandler events = new IRtcEventHandler() {
        @Override
        public void onJoinedChannel(int code, String videoFile, String audioFile) {
            tell(observer -> observer.onJoinedChannel(code, audioFile, videoFile));
        }

        @Override
        public void onLeaveChannel() {
            tell(observer -> observer.onLeaveChannel());
        }

        @Override
        public void onUserJoined(final long uid) {
            if (accounts.containsKey(uid)) {
                tell(observer -> observer.onUserJoined(accounts.get(uid)));
                return;
            }
            QueryUidMappingRequest query = new QueryUidMappingRequest("", Collections.singletonList(uid));
            new RequestFuture<Void>(query).setCallback(new RequestCallback<Void>() {
                @Override
                public void onSuccess(Void param) {
                    for (Map.Entry<String, Long> member : AVChatResponseHandler.uidMap.entrySet())
                        accounts.put(member.getValue(), member.getKey());
                    if (accounts.containsKey(uid))
                        onUserJoined(uid);
                }

                @Override
                public void onFailed(int code) {
                }

                @Override
                public void onException(Throwable exception) {
                }
            });
            RequestSender.getInstance().send(query);
        }

        @Override
        public void onUserLeave(long uid, int reason) {
            if (accounts.containsKey(uid))
                tell(observer -> observer.onUserLeave(accounts.get(uid), reason));
        }

        @Override
        public void onCallEstablished() {
            tell(observer -> observer.onCallEstablished());
        }

        @Override
        public void onDisconnectServer() {
            tell(observer -> observer.onDisconnectServer());
        }

        @Override
        public void onNetworkQuality(long uid, int quality) {
            tell(observer -> observer.onNetworkQuality(accounts.get(uid), quality));
        }

        @Override
        public void onProtocolIncompatible(int code) {
            tell(observer -> observer.onProtocolIncompatible(code));
        }

        @Override
        public void onConnectionTypeChanged(int type) {
            tell(observer -> observer.onConnectionTypeChanged(type));
        }

        @Override
        public void onDeviceEvent(int code, String desc) {
            tell(observer -> observer.onDeviceEvent(null, code, desc));
        }

        @Override
        public void onFirstVideoFrameAvailable(long uid) {
            tell(observer -> observer.onFirstVideoFrameAvailable(accounts.get(uid)));
        }

        @Override
        public void onVideoFpsReported(long uid, int fps) {
            tell(observer -> observer.onVideoFpsReported(accounts.get(uid), fps));
        }

        @Override
        public void onTakeSnapshotResult(long uid, boolean success, String file) {
            tell(observer -> observer.onTakeSnapshotResult(accounts.get(uid), success, file));
        }

        @Override
        public void onLocalRecordEnd(String[] files, int reason) {
            tell(observer -> observer.onLocalRecordEnd(files, reason));
        }

        @Override
        public void onUserMuteAudio(long uid, boolean muted) {
        }

        @Override
        public void onUserEnableVideo(long uid, boolean enabled) {
        }

        @Override
        public void onUserRecordStatus(long uid, boolean recording) {
        }

        @Override
        public void onUserRtcModeChange(long uid, int mode) {
        }
    };
}
