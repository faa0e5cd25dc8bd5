package taldato.dianbao.taldato.chatroom.meeting.helper;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.chatroom.ChatRoomMessageBuilder;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import taldato.dianbao.taldato.chatroom.meeting.module.MeetingOptCommand;

/**
 * Sends the room's control messages (see MeetingOptCommand) as room messages with an empty text: the command, the
 * accounts it tells of, and for one member only, who it is for. ChatRoomMemberCache reads them.
 */
public class MsgHelper {
    static final String COMMAND = "command", TO = "to", ACCOUNTS = "accounts";
    private static final MsgHelper instance = new MsgHelper();

    public static MsgHelper getInstance() {
        return instance;
    }

    /** To all in the room; ALL_STATUS tells who is on stage now. */
    public void sendCustomMsg(String roomId, MeetingOptCommand command) {
        send(roomId, command.getValue(), null,
                command == MeetingOptCommand.ALL_STATUS ? ChatRoomMemberCache.getInstance().getPermissionMems(roomId) : null);
    }

    public void sendP2PCustomNotification(String roomId, int command, String toAccount, List<String> accounts) {
        send(roomId, command, toAccount, accounts);
    }

    private void send(String roomId, int command, String toAccount, List<String> accounts) {
        Map<String, Object> extension = new HashMap<>();
        extension.put(COMMAND, command);
        if (toAccount != null)
            extension.put(TO, toAccount);
        if (accounts != null)
            extension.put(ACCOUNTS, accounts);
        ChatRoomMessage message = ChatRoomMessageBuilder.createChatRoomTextMessage(roomId, "");
        message.setRemoteExtension(extension);
        NIMClient.getService(ChatRoomService.class).sendMessage(message, false);
    }
}
