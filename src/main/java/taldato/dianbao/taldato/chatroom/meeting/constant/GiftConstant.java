package taldato.dianbao.taldato.chatroom.meeting.constant;

/**
 * The gifts of the room by their place in the list: picture, name and cost in gold.
 */
public class GiftConstant {
    private static final int MAX_GIFTS = 64;

    public static String[] imageUrls = new String[MAX_GIFTS];
    public static String[] titles = new String[MAX_GIFTS];
    public static int[] costs = new int[MAX_GIFTS];
}
