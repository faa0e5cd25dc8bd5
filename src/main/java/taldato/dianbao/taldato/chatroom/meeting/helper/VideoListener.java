package taldato.dianbao.taldato.chatroom.meeting.helper;

/**
 * The room's host hears of members whose video left.
 */
public interface VideoListener {
    void onUserLeave(String account);
}
