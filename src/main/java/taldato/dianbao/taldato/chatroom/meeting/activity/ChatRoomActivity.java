package taldato.dianbao.taldato.chatroom.meeting.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

/**
 * The live class's room. Here only its start, as the live-class screens hand over to it.
 */
public class ChatRoomActivity extends FragmentActivity {
    public static final String EXTRA_ROOM_ID = "roomId";
    public static final String EXTRA_LIVE_ID = "liveId";
    public static final String EXTRA_LIVE_NO = "liveNo";
    public static final String EXTRA_IS_CREATE = "isCreate";

    public static void start(Context context, String roomId, String liveId, String liveNo, boolean isCreate) {
        Intent intent = new Intent(context, ChatRoomActivity.class);
        intent.putExtra(EXTRA_ROOM_ID, roomId);
        intent.putExtra(EXTRA_LIVE_ID, liveId);
        intent.putExtra(EXTRA_LIVE_NO, liveNo);
        intent.putExtra(EXTRA_IS_CREATE, isCreate);
        context.startActivity(intent);
    }
}
