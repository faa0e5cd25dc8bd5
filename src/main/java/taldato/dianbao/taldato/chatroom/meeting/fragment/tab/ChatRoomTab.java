package taldato.dianbao.taldato.chatroom.meeting.fragment.tab;

/**
 * The room's tabs that carry a reminder: the raised hands.
 */
public enum ChatRoomTab {
    HANDS_UP(1);

    public final int reminderId;

    ChatRoomTab(int reminderId) {
        this.reminderId = reminderId;
    }

    public static ChatRoomTab fromReminderId(int reminderId) {
        for (ChatRoomTab tab : values())
            if (tab.reminderId == reminderId)
                return tab;
        return null;
    }
}
