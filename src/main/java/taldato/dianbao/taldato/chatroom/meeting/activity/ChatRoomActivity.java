/*
 * Hosts a live class room and joins its chat room. start packs the room id, live id, live number
 * and creator flag into the intent. onCreate places ChatRoomFragment and enters the chat room with
 * the user's nickname and a picture address. On success it records the room's creator and hands
 * everything to the fragment's initLiveVideo; on failure it shows the error code and closes the
 * page.
 */
package taldato.dianbao.taldato.chatroom.meeting.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomInfo;

import taldato.dianbao.R;
import taldato.dianbao.bean.Constant;
import taldato.dianbao.db.UserProfileStruct;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.taldato.chatroom.base.util.log.LogUtil;
import taldato.dianbao.taldato.chatroom.meeting.fragment.ChatRoomFragment;
import taldato.dianbao.taldato.chatroom.meeting.helper.VideoListener;

/**
 * The live class's room: shows ChatRoomFragment, enters the chat room to learn its creator (the teacher), then
 * starts the class's video in the fragment. Back asks the fragment.
 */
public class ChatRoomActivity extends FragmentActivity implements VideoListener {
    /**
     * Intent extra keys, written by start and read back in onCreate.
     */
    public static final String EXTRA_ROOM_ID = "roomId";
    public static final String EXTRA_LIVE_ID = "liveId";
    public static final String EXTRA_LIVE_NO = "liveNo";
    public static final String EXTRA_IS_CREATE = "isCreate";

    /**
     * Public because fragments in this room read roomId, creator and isCreate from the host
     * activity. creator stays null until entering the chat room succeeds.
     */
    public String roomId;
    public String creator;
    public boolean isCreate;
    private ChatRoomFragment fragment;

    public static void start(Context context, String roomId, String liveId, String liveNo, boolean isCreate) {
        Intent intent = new Intent(context, ChatRoomActivity.class);
        intent.putExtra(EXTRA_ROOM_ID, roomId);
        intent.putExtra(EXTRA_LIVE_ID, liveId);
        intent.putExtra(EXTRA_LIVE_NO, liveNo);
        intent.putExtra(EXTRA_IS_CREATE, isCreate);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_room);
        roomId = getIntent().getStringExtra(EXTRA_ROOM_ID);
        // A missing flag counts as false.
        isCreate = getIntent().getBooleanExtra(EXTRA_IS_CREATE, false);
        fragment = new ChatRoomFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.chat_room_container, fragment).commit();
        UserProfileStruct me = UserManager.getInstance().getUser();
        // The picture address is the server constant plus the download path, with the user's
        // stored photo file name appended.
        String avatar = Constant.SERVER + "/smtweb/api2/user/downloadPhoto?fileName=" + me.photo;
        NIMClient.getService(ChatRoomService.class).enterChatRoom(roomId, me.nickName, avatar).setCallback(new RequestCallback<ChatRoomInfo>() {
            @Override
            public void onSuccess(ChatRoomInfo info) {
                creator = info.getCreator();
                Intent intent = getIntent();
                // The video is started only after entry, because it needs the creator account
                // taken from the room info.
                fragment.initLiveVideo(roomId, intent.getStringExtra(EXTRA_LIVE_ID), intent.getStringExtra(EXTRA_LIVE_NO), roomId, creator, isCreate, null);
            }

            @Override
            public void onFailed(int code) {
                Toast.makeText(ChatRoomActivity.this, "进入直播间失败：" + code, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onException(Throwable exception) {
                // An exception is reported as failure code -1, so the toast shows -1 and the page
                // closes.
                onFailed(-1);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back does only what the fragment decides.
        fragment.onBackPressed();
    }

    @Override
    public void onUserLeave(String account) {
        LogUtil.d("ChatRoomActivity", "video of " + account + " left");
    }
}
