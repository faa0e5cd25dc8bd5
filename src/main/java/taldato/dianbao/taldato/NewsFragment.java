/*
 * Shows the reward history of the user whose id arrives in the fragment arguments. onCreateView
 * inflates the layout, reads userId, sets the title and back button, then sends a GET for that
 * user's history. On a "success" reply Gson turns the rewardHisList array into RewardNews objects
 * and refreshUI hands them to NewsItemAdapter. Each row shows the description with three
 * highlighted substrings, a label chosen from the reward reason code, and the date rewritten by
 * getDate.
 */
package taldato.dianbao.taldato;

import taldato.dianbao.bean.Constant;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import taldato.dianbao.R;
import taldato.dianbao.bean.RewardNews;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment {

    private View view;
    private ListView lv_news;
    private NewsItemAdapter newsItemAdapter;
    private int userId;

    private void getArg(){
        // Needs arguments to be set on the fragment; if "userId" is absent, Bundle.getInt yields 0
        // and the request asks for user 0.
        userId = getArguments().getInt("userId");
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        // Inflated without a parent; the view field is what initView and the adapter lookups
        // search.
        view = View.inflate(getActivity(), R.layout.fragment_news, null);
        // getArg must run before getComment so the URL carries the id, and initView before it so
        // lv_news exists when refreshUI runs.
        getArg();
        initView();
        getComment();
        return view;
    }



    private void initView() {
        lv_news = (ListView) view.findViewById(R.id.lv_news);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_layouttitle_title);
        tv_title.setText("我收到的消息");

        ImageButton iv_back = (ImageButton)view. findViewById(R.id.back_imagebutton);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the fragment back stack instead of finishing the activity.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    private void getComment() {
        HttpUtils httpUtils = new HttpUtils();

        // The user id goes in the query string; the GET sends no body.
        String url = Constant.SERVER + "/smtweb/reward/reward_fetchRewardHis?userId=" + userId;
        Log.e("mem",url);
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject js = new JSONObject(responseInfo.result);
                    // The array is read before returnInfo is checked, so a reply without
                    // rewardHisList throws JSONException and only the stack trace is printed.
                    JSONArray arr = js.getJSONArray("rewardHisList");
                    if (js.getString("returnInfo").equals("success")) {
                        Gson gson = new Gson();
                        // The TypeToken keeps the element type, so Gson builds RewardNews objects
                        // rather than maps.
                        ArrayList<RewardNews> rewardList = gson.fromJson(arr.toString(),new TypeToken<ArrayList<RewardNews>>() {}.getType());

                        refreshUI(rewardList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {

            }
        });
    }


    /**
     * The first call creates the adapter; later calls swap its list, reattach it and notify it so
     * the rows redraw.
     */
    private void refreshUI(ArrayList<RewardNews> relist) {
        if (newsItemAdapter != null) {
            newsItemAdapter.rewardlist = relist;
            lv_news.setAdapter(newsItemAdapter);
            newsItemAdapter.notifyDataSetChanged();
        } else {
            newsItemAdapter = new NewsItemAdapter(relist);
            lv_news.setAdapter(newsItemAdapter);
        }

    }


    class NewsItemAdapter extends BaseAdapter {
        private ArrayList<RewardNews> rewardlist;

        public NewsItemAdapter(ArrayList<RewardNews> rewardlist) {
            this.rewardlist = rewardlist;
        }

        @Override
        public int getCount() {
            return rewardlist.size();
        }

        @Override
        public Object getItem(int position) {
            return rewardlist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder viewHolder;
            RewardNews rewardNews = rewardlist.get(position);
            if (convertView != null) {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            } else {
                // findViewById runs only for new rows; recycled rows read their ViewHolder from
                // the tag.
                view = View.inflate(getActivity(), R.layout.item_news, null);
                viewHolder = new ViewHolder();
                viewHolder.tv_title = (TextView) view.findViewById(R.id.tv_news_title);
                viewHolder.tv_time = (TextView) view.findViewById(R.id.tv_news_time);
                viewHolder.tv_content = (TextView) view.findViewById(R.id.tv_news_content);
                view.setTag(viewHolder);
            }
            String resondes = rewardNews.getRewardDes();
            int rewardcount = rewardNews.getRewardCoins();
            SpannableStringBuilder style = getTextColor(resondes, rewardcount);
            viewHolder.tv_content.setText(style);
            viewHolder.tv_title.setText(Reson(rewardNews.getRewardReason()));
            String time = getDate(rewardNews.getRewardDate());
            viewHolder.tv_time.setText(time);
            return view;
        }
    }

    static class ViewHolder {
        public TextView tv_title;
        public TextView tv_time;
        public TextView tv_content;
    }


    /**
     * Colours the first occurrence of each of two fixed words and of the decimal text of the
     * reward count; indexOf returns -1 when a piece is absent, and that span is skipped. With a
     * reward of 50 and "50" starting at index 4, the coin span covers indices 4 to 6.
     * EXCLUSIVE_INCLUSIVE makes text inserted at a span's end take its colour.
     */
    private SpannableStringBuilder getTextColor(String des, int reaward) {
        int goldstart = des.indexOf("上帝");
        int goldend = goldstart + "上帝".length();
        String num = String.valueOf(reaward);
        int mstart = des.indexOf(num);
        int mend = mstart + num.length();
        int lstart = des.indexOf("神灯");
        int lend = lstart + "神灯".length();
        SpannableStringBuilder style = new SpannableStringBuilder(des);
        if (goldstart >= 0) {
            style.setSpan(new ForegroundColorSpan(Color.parseColor("#FFF99C10")), goldstart, goldend,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        if (mstart >= 0) {
            style.setSpan(new ForegroundColorSpan(Color.parseColor("#FF17CEF2")), mstart, mend,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        if (lstart >= 0) {
            style.setSpan(new ForegroundColorSpan(Color.RED), lstart, lend,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return style;
    }

    /**
     * Parses the "yyyyMMdd HH:mm:ss" form and rebuilds it as year-month-day, so month and day lose
     * leading zeros (03 becomes 3), then appends the time text after the first space unchanged. A
     * ParseException leaves the result null.
     */
    private String getDate(String date) {
        String[] strs = date.split(" ");
        String s = null;
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        try {
            Date commenDate = df.parse(date);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(commenDate);
            int years = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH counts from 0, hence the +1.
            s = years + "-" + (month + 1) + "-" + day + " " + strs[1];

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return s;
    }
    /**
     * Maps a reward reason code to its display label; any code not listed gives an empty string,
     * and a null code throws NullPointerException in the String switch.
     */
    private String Reson(String word){
        String reson = "";
        switch(word){
            case "login":
                reson = "连续登录";
                break;
            case "regist":
                reson = "初来乍到";
                break;
            case "pay":
                reson = "充值奖励";
                break;
            case "feedback":
                reson = "好友充值反馈";
                break;
            case "invite":
                reson = "邀请奖励";
                break;
            case "invited":
                reson = "邀请码注册奖励";
                break;
            case "share":
                reson = "分享奖励";
                break;
            case "use":
                reson = "使用奖励";
                break;

        }
        return reson;
    }
}
