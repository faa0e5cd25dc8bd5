/*
 * Groups a title, a count and an image view for one list row.
 */
package taldato.dianbao.taldato.chatroom.meeting.adapter;

import android.widget.ImageView;
import android.widget.TextView;

//记录加载图片状态
class ViewHolder {
    public TextView title;
    public TextView count;
    public ImageView image;
}
