package taldato.dianbao.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A movie cover in the long-movie grid.
 */
public class MyImageVeiw extends ImageView {
    public MyImageVeiw(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
