/*
 * Lists chat room members as rows, each with a nickname and a raised-hand mark. Each row wraps a
 * ChatRoomMember in an OnlinePeopleItem. The hand mark is read from ChatRoomMemberCache every time
 * a row is bound.
 */
package taldato.dianbao.taldato.chatroom.meeting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;

import java.util.List;

import taldato.dianbao.R;
import taldato.dianbao.taldato.chatroom.meeting.helper.ChatRoomMemberCache;

/**
 * The members in the room, each with a mark while their hand is up.
 */
public class OnlinePeopleAdapter extends BaseAdapter {
    public static class OnlinePeopleItem {
        private final ChatRoomMember member;

        public OnlinePeopleItem(ChatRoomMember member) {
            this.member = member;
        }

        public ChatRoomMember getChatRoomMember() {
            return member;
        }
    }

    private final Context context;
    /**
     * The owner's list itself, shared with OnlinePeopleFragment, which refills it and calls
     * notifyDataSetChanged.
     */
    private final List<OnlinePeopleItem> items;

    public OnlinePeopleAdapter(Context context, List<OnlinePeopleItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public OnlinePeopleItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused without a holder, so both views are looked up on every bind.
        if (convertView == null)
            convertView = View.inflate(context, R.layout.online_people_item, null);
        ChatRoomMember member = items.get(position).getChatRoomMember();
        ((TextView) convertView.findViewById(R.id.online_nick)).setText(member.getNick());
        // The mark shows the cache as it is at bind time; a later hand change appears only when
        // the list redraws.
        boolean handUp = ChatRoomMemberCache.getInstance().isHandsUp(member.getRoomId(), member.getAccount());
        convertView.findViewById(R.id.online_hand).setVisibility(handUp ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
