package taldato.dianbao.taldato.chatroom.meeting.module;

/**
 * The room's control messages: who is on stage (asked for, answered, told to all or to one) and the raised hands.
 */
public enum MeetingOptCommand {
    GET_STATUS(1), STATUS_RESPONSE(2), ALL_STATUS(3), SPEAK_REQUEST(4), SPEAK_REQUEST_CANCEL(5), SPEAK_ACCEPT(6), SPEAK_REJECT(7);

    private final int value;

    MeetingOptCommand(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static MeetingOptCommand statusOf(int value) {
        for (MeetingOptCommand command : values())
            if (command.value == value)
                return command;
        return null;
    }
}
