/*
 * Shows and sends the chat text of one room. The room id and creator account come from the
 * fragment arguments. The send button posts a text message and echoes it locally. A
 * RoomMsgObserver, registered with ChatRoomMemberCache for the view's lifetime, filters each
 * incoming batch, turns gift messages into a line naming the gift, and appends every line to a
 * simple list adapter.
 */
package taldato.dianbao.taldato.chatroom.meeting.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.chatroom.ChatRoomMessageBuilder;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;

import java.util.List;
import java.util.regex.Pattern;

import taldato.dianbao.R;
import taldato.dianbao.netease.DemoCache;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.taldato.chatroom.meeting.constant.GiftConstant;
import taldato.dianbao.taldato.chatroom.meeting.helper.ChatRoomMemberCache;
import taldato.dianbao.taldato.chatroom.meeting.helper.GiftAnimation;

/**
 * The room's chat: the members' texts ("老师" before the creator's name), the gifts they send (with the
 * animation) and the box to write in. Control messages, the whiteboard's strokes and hang-ups are not shown.
 */
public class ChatRoomMessageFragment extends Fragment {
    public View keyboardRl;
    public EditText messageEditText;
    private ArrayAdapter<String> messages;
    private String roomId;
    private String creator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_room_message_fragment, container, false);
        roomId = getArguments().getString("roomId");
        // The creator's account arrives under the "create" key.
        creator = getArguments().getString("create");
        keyboardRl = view.findViewById(R.id.keyboard_rl);
        messageEditText = (EditText) view.findViewById(R.id.message_edit);
        messages = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        ((ListView) view.findViewById(R.id.message_list)).setAdapter(messages);
        view.findViewById(R.id.send_message_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = messageEditText.getText().toString().trim();
                // Input that is only whitespace is ignored after trimming.
                if (text.isEmpty())
                    return;
                NIMClient.getService(ChatRoomService.class).sendMessage(ChatRoomMessageBuilder.createChatRoomTextMessage(roomId, text), false);
                // The user's own message is added locally under this device's IM account and
                // nickname. It therefore gets the teacher prefix when the sender is the creator.
                show(DemoCache.getAccount(), UserManager.getInstance().getUser().nickName, text);
                messageEditText.setText("");
                keyboardRl.setVisibility(View.GONE);
            }
        });
        // Registered here and unregistered in onDestroyView, so the observer lives as long as the
        // view.
        ChatRoomMemberCache.getInstance().registerRoomMsgObserver(incoming, true);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ChatRoomMemberCache.getInstance().registerRoomMsgObserver(incoming, false);
    }

    /**
     * Asks for the keyboard for the message box. SHOW_IMPLICIT marks the request as not made
     * directly by the user.
     */
    public void startInputPannel() {
        InputMethodManager input = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        input.showSoftInput(messageEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    private final ChatRoomMemberCache.RoomMsgObserver incoming = new ChatRoomMemberCache.RoomMsgObserver() {
        @Override
        public void onMsgIncoming(List<ChatRoomMessage> list) {
            for (ChatRoomMessage message : list) {
                String content = message.getContent();
                // Skipped: messages of other rooms, empty content, content starting with six
                // underscores, and the hang-up text.
                if (!roomId.equals(message.getSessionId()) || content.isEmpty() || content.startsWith("______")
                        || ChatRoomMemberCache.HANG_UP.equals(content))
                    continue;
                ChatRoomMember member = ChatRoomMemberCache.getInstance().getChatRoomMember(roomId, message.getFromAccount());
                // Members missing from the cache are shown by their account instead of a nickname.
                String nick = member == null ? message.getFromAccount() : member.getNick();
                // A gift is one or two digits followed by GIFT_MARK, with the number below the
                // title table's size. For example, "3" plus the mark plays the animation and shows
                // "送出了" with titles[3]. "70" plus the mark fails the bound of 64 and is shown as
                // raw text.
                if (content.matches("\\d{1,2}" + Pattern.quote(GiftAnimation.GIFT_MARK))
                        && Integer.parseInt(content.substring(0, content.indexOf(GiftAnimation.GIFT_MARK))) < GiftConstant.titles.length) {
                    ChatRoomFragment.getInstance().giftAnimation.showGiftAnimation(message);
                    content = "送出了" + GiftConstant.titles[Integer.parseInt(content.substring(0, content.indexOf(GiftAnimation.GIFT_MARK)))];
                }
                show(message.getFromAccount(), nick, content);
            }
        }
    };

    private void show(String account, String nick, String text) {
        // For example, the creator sending "hi" under nickname N gives "老师 N: hi"; other senders
        // get no prefix.
        messages.add((account.equals(creator) ? "老师 " : "") + nick + ": " + text);
    }
}
