/*
 * Lists who is in the room and lets the creator give a member the floor. The list and its adapter
 * share the items field. onCurrent refetches the whole member list from the chat room service,
 * refills items, redraws the list and passes a copy to ChatRoomFragment.updateAvatar. It runs on
 * creation and on every join or exit that ChatRoomMemberCache reports, through an observer
 * registered for the view's lifetime.
 */
package taldato.dianbao.taldato.chatroom.meeting.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;

import java.util.ArrayList;
import java.util.List;

import taldato.dianbao.R;
import taldato.dianbao.taldato.chatroom.meeting.activity.ChatRoomActivity;
import taldato.dianbao.taldato.chatroom.meeting.adapter.OnlinePeopleAdapter;
import taldato.dianbao.taldato.chatroom.meeting.helper.ChatRoomMemberCache;
import taldato.dianbao.taldato.chatroom.meeting.helper.MsgHelper;
import taldato.dianbao.taldato.chatroom.meeting.module.MeetingOptCommand;

/**
 * Who is in the room, refreshed as members come and go; their pictures go to the room bar. The teacher taps a
 * member whose hand is up to let them speak: everyone is told who is on stage and the member is told to start.
 */
public class OnlinePeopleFragment extends Fragment {
    private ListView list;
    /**
     * Final and shared with the adapter, so it is cleared and refilled in place rather than
     * replaced.
     */
    private final List<OnlinePeopleAdapter.OnlinePeopleItem> items = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = (ListView) inflater.inflate(R.layout.online_people_fragment, container, false);
        list.setAdapter(new OnlinePeopleAdapter(getActivity(), items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                letSpeak(items.get(position).getChatRoomMember().getAccount());
            }
        });
        ChatRoomMemberCache.getInstance().registerRoomMemberChangedObserver(memberChanged, true);
        // The first fill; later fills come from memberChanged.
        onCurrent();
        return list;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ChatRoomMemberCache.getInstance().registerRoomMemberChangedObserver(memberChanged, false);
    }

    public void onCurrent() {
        // A member event can call this after the fragment has left its activity, and room() would
        // then return null.
        if (getActivity() == null)
            return;
        NIMClient.getService(ChatRoomService.class).fetchRoomMembers(room().roomId).setCallback(new RequestCallback<List<ChatRoomMember>>() {
            @Override
            public void onSuccess(List<ChatRoomMember> members) {
                // Each fetch replaces the whole list. A failure or exception leaves the previous
                // list as it was.
                items.clear();
                for (ChatRoomMember member : members)
                    items.add(new OnlinePeopleAdapter.OnlinePeopleItem(member));
                ((OnlinePeopleAdapter) list.getAdapter()).notifyDataSetChanged();
                // A copy is passed, so clearing items on the next fetch does not touch what the
                // avatar bar received.
                ChatRoomFragment.updateAvatar(new ArrayList<>(items));
            }

            @Override
            public void onFailed(int code) {
            }

            @Override
            public void onException(Throwable exception) {
            }
        });
    }

    private ChatRoomActivity room() {
        return (ChatRoomActivity) getActivity();
    }

    private void letSpeak(String account) {
        String roomId = room().roomId;
        ChatRoomMemberCache cache = ChatRoomMemberCache.getInstance();
        // Only the room's creator can grant the floor, and only to a member whose hand is up in
        // the cache; other taps do nothing.
        if (!room().isCreate || !cache.isHandsUp(roomId, account))
            return;
        // The member is added to the speakers before ALL_STATUS is sent to the room. The member is
        // then told with SPEAK_ACCEPT, and after that their video is turned on locally.
        cache.savePermissionMemberbyId(roomId, account);
        MsgHelper.getInstance().sendCustomMsg(roomId, MeetingOptCommand.ALL_STATUS);
        MsgHelper.getInstance().sendP2PCustomNotification(roomId, MeetingOptCommand.SPEAK_ACCEPT.getValue(), account, null);
        ChatRoomFragment.getInstance().onVideoOn(account);
    }

    /**
     * Joins and exits both trigger a full refetch rather than an incremental change.
     */
    private final ChatRoomMemberCache.RoomMemberChangedObserver memberChanged = new ChatRoomMemberCache.RoomMemberChangedObserver() {
        @Override
        public void onRoomMemberIn(ChatRoomMember member) {
            onCurrent();
        }

        @Override
        public void onRoomMemberExit(ChatRoomMember member) {
            onCurrent();
        }
    };
}
