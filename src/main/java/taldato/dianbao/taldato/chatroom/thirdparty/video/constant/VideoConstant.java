/*
 * Lists four video scaling modes as int codes 0 to 3: none, fit, fill with black, and fill by
 * scaling.
 */
package taldato.dianbao.taldato.chatroom.thirdparty.video.constant;

public class VideoConstant {

    public static final int VIDEO_SCALING_MODE_NONE = 0;
    public static final int VIDEO_SCALING_MODE_FIT = 1;
    public static final int VIDEO_SCALING_MODE_FILL_BLACK = 2;
    public static final int VIDEO_SCALING_MODE_FILL_SCALE = 3;

}
