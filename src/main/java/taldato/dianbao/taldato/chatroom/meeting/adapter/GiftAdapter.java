/*
 * Adapts a list of presents to a grid of gift cells. getView reuses recycled cells through a
 * ViewHolder kept in the view's tag. It then sets each present's name and its cost followed by the
 * gold-coin word, and starts an asynchronous image load from an address built from the present's
 * id.
 */
package taldato.dianbao.taldato.chatroom.meeting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import taldato.dianbao.R;
import taldato.dianbao.bean.Constant;
import taldato.dianbao.taldato.chatroom.meeting.model.PresentStruct;

/**
 * The gift grid: each gift's picture, name and cost.
 */
public class GiftAdapter extends BaseAdapter {
    private final DisplayImageOptions options;
    /**
     * Held by reference, so changes made by the owner show only after notifyDataSetChanged.
     */
    private final ArrayList<PresentStruct.Present> presents;
    private final Context context;

    public GiftAdapter(DisplayImageOptions options, ArrayList<PresentStruct.Present> presents, Context context) {
        this.options = options;
        this.presents = presents;
        this.context = context;
    }

    @Override
    public int getCount() {
        return presents.size();
    }

    @Override
    public Object getItem(int position) {
        return presents.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they do not stay stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new cell is inflated and its three views are looked up once; a recycled cell gets them
        // back from its tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.gift_item, null);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.gift_image);
            holder.title = (TextView) convertView.findViewById(R.id.gift_title);
            holder.count = (TextView) convertView.findViewById(R.id.gift_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PresentStruct.Present present = presents.get(position);
        holder.title.setText(present.presentName);
        // For example, a cost of 10 gives "10金币".
        holder.count.setText(present.cost + "金币");
        ImageLoader.getInstance().displayImage(Constant.media("http://present-data.example/media/present/small/" + present.id + ".png"),
                holder.image, options);
        return convertView;
    }
}
