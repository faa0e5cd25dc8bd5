/*
 * Runs one call screen for the account given as an extra. It places a new call, or, when the
 * static calling already names that account, just re-attaches the existing video views. The views
 * come from AVChatManager per account and are moved into fl_large and fl_small. The small-window
 * button parks those views in static fields on MainActivity and starts the Wind service before
 * finishing. Hanging up clears calling, ends the call and opens CommentsActivity.
 */
package taldato.dianbao.netease.avchat.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.netease.nim.uikit.common.activity.UI;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatData;

import taldato.dianbao.R;
import taldato.dianbao.netease.CommentsActivity;
import taldato.dianbao.netease.DemoCache;
import taldato.dianbao.netease.smallvideo.Wind;
import taldato.dianbao.taldato.MainActivity;
import taldato.dianbao.utils.SharedPreferencesUtils;

/**
 * A call with one account (a teacher): the other side's video large, this device's small. The small-window button
 * hands the video to the floating call window (Wind) over the app, which brings the call back here when tapped;
 * hanging up (either side) ends the call and asks for a rating of the teacher (CommentsActivity).
 */
public class AVChatActivity extends UI {
    /** the account of the call going on, null when none */
    private static String calling;
    private String account;
    /**
     * Holds an AVChatType value; anything but AUDIO is treated as video, both when calling and
     * when saving the window mode.
     */
    private int callType;

    /**
     * Packs account and callType as extras. NEW_TASK is added only when the context is not an
     * Activity, since Android requires it to start an activity from such a context.
     */
    public static void start(Context context, String account, int callType, int source) {
        Intent intent = new Intent(context, AVChatActivity.class).putExtra("account", account).putExtra("callType", callType);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avchat);
        account = getIntent().getStringExtra("account");
        callType = getIntent().getIntExtra("callType", AVChatType.VIDEO.getValue());
        // back from the small window: it goes
        sendBroadcast(new Intent("taldato.dianbao.netease.smallvideo.Wind").putExtra("state", "stop"));
        findViewById(R.id.bt_small).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The views are parked in MainActivity's static fields before finish, so the
                // service can reach them after this activity is gone. The remote account's view
                // goes to the large slot and this device's to the small one.
                MainActivity.largSurfaceView = AVChatManager.getInstance().getSurfaceRender(account);
                MainActivity.smallSurfaceView = AVChatManager.getInstance().getSurfaceRender(DemoCache.getAccount());
                // Stores audeo for an audio call and video otherwise, under the key VideoOrAudeo.
                SharedPreferencesUtils.saveString(AVChatActivity.this, "VideoOrAudeo", callType == AVChatType.AUDIO.getValue() ? "audeo" : "video");
                startService(new Intent(AVChatActivity.this, Wind.class));
                finish();
            }
        });
        findViewById(R.id.bt_hangup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUp();
            }
        });
        AVChatManager.getInstance().observeAVChatState(observer, true);
        // When calling still matches this account, the live call is reused and only its views are
        // re-attached instead of dialling again.
        if (account.equals(calling)) {
            showVideo();
            return;
        }
        AVChatManager.getInstance().call(account, callType == AVChatType.AUDIO.getValue() ? AVChatType.AUDIO : AVChatType.VIDEO,
                new AVChatCallback<AVChatData>() {
                    @Override
                    public void onSuccess(AVChatData data) {
                        // calling is set only on success, so after a failed call a later open
                        // dials again.
                        calling = account;
                    }

                    @Override
                    public void onFailed(int code) {
                        Toast.makeText(AVChatActivity.this, "呼叫失败", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onException(Throwable exception) {
                        finish();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AVChatManager.getInstance().observeAVChatState(observer, false);
    }

    private void hangUp() {
        // Cleared first so that reopening the screen dials anew rather than re-attaching. The
        // hangUp result is ignored, and the rating screen opens whatever it is.
        calling = null;
        AVChatManager.getInstance().hangUp(new AVChatCallback<Void>() {
            @Override
            public void onSuccess(Void param) {
            }

            @Override
            public void onFailed(int code) {
            }

            @Override
            public void onException(Throwable exception) {
            }
        });
        CommentsActivity.startSession(this, account, CommentsActivity.FROM_INTERNAL);
        finish();
    }

    private void showVideo() {
        show(AVChatManager.getInstance().getSurfaceRender(account), R.id.fl_large);
        show(AVChatManager.getInstance().getSurfaceRender(DemoCache.getAccount()), R.id.fl_small);
    }

    /**
     * A null view is skipped. A view still attached to another parent is detached first, because a
     * View can have only one parent.
     */
    private void show(SurfaceView video, int layout) {
        if (video == null)
            return;
        if (video.getParent() != null)
            ((ViewGroup) video.getParent()).removeView(video);
        ((ViewGroup) findViewById(layout)).addView(video);
    }

    private final AVChatStateObserver observer = new AVChatStateObserver() {
        @Override
        public void onCallEstablished() {
            showVideo();
        }

        @Override
        public void onUserJoined(String account) {
            showVideo();
        }

        @Override
        public void onUserLeave(String account, int event) {
            // The other side leaving ends the call here too, by the same path as pressing hang up.
            hangUp();
        }

        // The remaining callbacks are required by the interface and do nothing.
        public void onTakeSnapshotResult(String account, boolean success, String file) {}
        public void onConnectionTypeChanged(int netType) {}
        public void onLocalRecordEnd(String[] files, int event) {}
        public void onFirstVideoFrameAvailable(String account) {}
        public void onVideoFpsReported(String account, int fps) {}
        public void onJoinedChannel(int code, String audioFile, String videoFile) {}
        public void onLeaveChannel() {}
        public void onProtocolIncompatible(int code) {}
        public void onDisconnectServer() {}
        public void onNetworkQuality(String account, int quality) {}
        public void onDeviceEvent(String account, int code, String desc) {}
    };
}
