// Stand-in for Vitamio's CenterLayout (see io.vov.vitamio.Vitamio): the frame that holds the video.
package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CenterLayout extends FrameLayout {
    public CenterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
