/*
 * Shows one button that raises or lowers this user's hand in the current room. The button's label
 * and the next action come from ChatRoomMemberCache's own-hand flag for the host's roomId. A tap
 * sends the request or its cancellation to the room creator as a point-to-point notification, then
 * saves the new state and relabels the button.
 */
package taldato.dianbao.taldato.chatroom.meeting.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import taldato.dianbao.R;
import taldato.dianbao.taldato.chatroom.meeting.activity.ChatRoomActivity;
import taldato.dianbao.taldato.chatroom.meeting.helper.ChatRoomMemberCache;
import taldato.dianbao.taldato.chatroom.meeting.helper.MsgHelper;
import taldato.dianbao.taldato.chatroom.meeting.module.MeetingOptCommand;

/**
 * A student raises a hand to speak, or takes it down; the teacher is told.
 */
public class ApplyForSpeechFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Button button = (Button) inflater.inflate(R.layout.apply_for_speech_fragment, container, false);
        // Works only inside ChatRoomActivity, whose roomId and creator fields it reads.
        final ChatRoomActivity room = (ChatRoomActivity) getActivity();
        button.setText(ChatRoomMemberCache.getInstance().isMyHandsUp(room.roomId) ? "放下手" : "举手");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is the inverse of the cached flag. For example, a flag of false
                // gives up = true and SPEAK_REQUEST.
                boolean up = !ChatRoomMemberCache.getInstance().isMyHandsUp(room.roomId);
                MeetingOptCommand command = up ? MeetingOptCommand.SPEAK_REQUEST : MeetingOptCommand.SPEAK_REQUEST_CANCEL;
                MsgHelper.getInstance().sendP2PCustomNotification(room.roomId, command.getValue(), room.creator, null);
                ChatRoomMemberCache.getInstance().saveMyHandsUpDown(room.roomId, up);
                button.setText(up ? "放下手" : "举手");
            }
        });
        return button;
    }
}
