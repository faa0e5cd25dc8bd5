/*
 * Callback that receives a map of newly loaded bitmaps to refresh images.
 */
package taldato.dianbao.state;

import android.graphics.Bitmap;

import java.util.HashMap;

// 当耗时下载图片等手段完成后，刷新界面上的图片
public interface ImagePopulateCallback {
    public void UpdateResourceMap(HashMap<String, Bitmap> NewResourceMap);
}
