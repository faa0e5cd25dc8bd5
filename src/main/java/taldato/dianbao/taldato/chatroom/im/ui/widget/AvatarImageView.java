/*
 * Loads a picture into this view through Universal Image Loader's shared instance, which must be
 * initialized before loadAvatarByUrl is called.
 */
package taldato.dianbao.taldato.chatroom.im.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * A member's picture, loaded from its url.
 */
public class AvatarImageView extends ImageView {
    public AvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAvatarByUrl(String url) {
        ImageLoader.getInstance().displayImage(url, this);
    }
}
