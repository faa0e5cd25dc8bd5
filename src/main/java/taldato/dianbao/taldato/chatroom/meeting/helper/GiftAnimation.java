/*
 * Turns a gift room message into a row of picture and title that slides into one of two lanes and
 * disappears after SHOW_MS. The number before GIFT_MARK picks the gift's entries in GiftConstant.
 * The lower lane is used when it is empty; otherwise the upper one is cleared and used.
 */
package taldato.dianbao.taldato.chatroom.meeting.helper;

import android.graphics.Color;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import taldato.dianbao.bean.Constant;
import taldato.dianbao.taldato.chatroom.meeting.constant.GiftConstant;

/**
 * Shows a sent gift (the text "<place in the list>00_+*Present_00") sliding in for a few seconds: in the lower
 * lane, or in the upper one while the lower shows another.
 */
public class GiftAnimation {
    public static final String GIFT_MARK = "00_+*Present_00";
    private static final long SHOW_MS = 3000;

    private final DisplayImageOptions options;
    private final RelativeLayout down;
    private final RelativeLayout up;

    public GiftAnimation(DisplayImageOptions options, RelativeLayout down, RelativeLayout up) {
        this.options = options;
        this.down = down;
        this.up = up;
    }

    public void showGiftAnimation(ChatRoomMessage message) {
        String content = message.getContent();
        // For example, "3" + GIFT_MARK gives 3. A missing mark (indexOf gives -1) or a prefix that
        // is not a number throws.
        int position = Integer.parseInt(content.substring(0, content.indexOf(GIFT_MARK)));
        final RelativeLayout lane = down.getChildCount() == 0 ? down : up;
        LinearLayout gift = new LinearLayout(lane.getContext());
        ImageView image = new ImageView(lane.getContext());
        ImageLoader.getInstance().displayImage(Constant.media(GiftConstant.imageUrls[position]), image, options);
        TextView title = new TextView(lane.getContext());
        title.setTextColor(Color.WHITE);
        title.setText(GiftConstant.titles[position]);
        // The size is in pixels, 96 by 96.
        gift.addView(image, 96, 96);
        gift.addView(title);
        final View shown = gift;
        lane.removeAllViews();
        lane.addView(shown);
        // The row starts one lane width to the left and slides in over 500 ms. A lane not yet laid
        // out has width 0, so the row just appears.
        TranslateAnimation slide = new TranslateAnimation(-lane.getWidth(), 0, 0, 0);
        slide.setDuration(500);
        shown.startAnimation(slide);
        lane.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only this row is removed, so a newer gift put into the lane since then stays.
                lane.removeView(shown);
            }
        }, SHOW_MS);
    }
}
