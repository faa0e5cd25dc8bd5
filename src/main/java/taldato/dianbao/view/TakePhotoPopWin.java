/*
 * Builds a focusable, full-width pop-up from the take_photo_pop layout, sends clicks on its two
 * buttons to the one listener the caller passes, and hiddPop only dismisses it.
 */
package taldato.dianbao.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import taldato.dianbao.R;

/** Pop-up with the choice of a photo from the gallery (btn_pick_photo) or the camera (btn_take_photo). */
public class TakePhotoPopWin extends PopupWindow {
    public TakePhotoPopWin(Context context, View.OnClickListener itemsOnClick) {
        super(LayoutInflater.from(context).inflate(R.layout.take_photo_pop, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        // Both buttons share this listener, so it has to tell them apart by view id.
        getContentView().findViewById(R.id.btn_pick_photo).setOnClickListener(itemsOnClick);
        getContentView().findViewById(R.id.btn_take_photo).setOnClickListener(itemsOnClick);
    }

    public void hiddPop() {
        dismiss();
    }
}
