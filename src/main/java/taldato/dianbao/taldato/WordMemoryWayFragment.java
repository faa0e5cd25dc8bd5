/*
 * Lists the memory aids that the user given by the "userId" argument has posted. onCreateView
 * reads that argument and inflates the layout; initView finds the views, sets the title and calls
 * getComment. getComment issues a GET through xUtils HttpUtils. On a "success" reply, it converts
 * wordMemoryWayList with Gson and then either shows the list or the empty-state text. For a
 * non-empty list, getWordIdList looks up the word text for every record's wordId, and RefreshUI
 * hands both lists to WordCommentAdapter. The adapter pairs the two lists by position to draw each
 * row's name, word, formatted time, content and avatar.
 */
package taldato.dianbao.taldato;

import taldato.dianbao.bean.Constant;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import taldato.dianbao.R;
import taldato.dianbao.bean.WordMemoryway;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 助记法
 */
public class WordMemoryWayFragment extends BaseFragment {
    private ListView lv_comment;
    private View view;
    private TextView tv_non_comment;
    private int userId;
    private WordCommentAdapter wordCommentAdapter;

    private void getArg() {
        Bundle extras = getArguments();
        // getArguments() returns null when no Bundle was set, so the fragment must be created with
        // arguments. A missing "userId" key gives 0.
        userId = extras.getInt("userId");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getArg();
        // The layout is inflated with no parent, so its root layout params come only from the XML.
        view = View.inflate(getActivity(), R.layout.fragment_comment_mine, null);

        initView();

        return view;
    }

    private void initView() {
        lv_comment = (ListView) view.findViewById(R.id.lv_comment);
        tv_non_comment = (TextView) view.findViewById(R.id.tv_none_comment);

        TextView titleTextView  = (TextView)view.findViewById(R.id.titleTextView);
        titleTextView.setText("发表助记法");
        getComment();
    }

    /**
     * 获取我发表的助记法
     */
    private void getComment() {
        final HttpUtils httpUtils = new HttpUtils();
        // The user id goes into the query string of the server request.
        String href = Constant.SERVER + "/smtweb/memory/fetchWordMemoryWaysByUserId?userId="+userId;
        Log.e("mem",href);
        httpUtils.send(HttpRequest.HttpMethod.GET, href, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject js = new JSONObject(responseInfo.result);
                    // The array is read before returnInfo is checked, so a body without
                    // wordMemoryWayList throws JSONException. That ends in the catch below with
                    // nothing shown.
                    JSONArray arr = js.getJSONArray("wordMemoryWayList");
                    if (js.getString("returnInfo").equals("success")) {
                        Gson gson = new Gson();
                        ArrayList<WordMemoryway> wordMeList = gson.fromJson(arr.toString(),new TypeToken<ArrayList<WordMemoryway>>(){}.getType());
                        // A non-empty list shows the ListView and fills it. The empty branch posts
                        // its change to the UI thread, and only while the fragment is still
                        // attached, because getActivity() is null after detaching.
                        if (wordMeList.size() != 0) {
                            tv_non_comment.setVisibility(View.GONE);
                            lv_comment.setVisibility(View.VISIBLE);
                            getWordIdList(wordMeList);
                        }else {
                            if (getActivity()!=null){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lv_comment.setVisibility(View.GONE);
                                    tv_non_comment.setVisibility(View.VISIBLE);
                                }
                            });
                            }
                        }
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
     * The ids are collected in the same order as wcl. getView reads both lists at the same
     * position, so the list returned by getWord must have at least as many entries, in that order.
     */
    private void getWordIdList(ArrayList<WordMemoryway> wcl){
        ArrayList<String> word = new ArrayList<>();
        ArrayList<Integer> wordIdList = new ArrayList<>();
        for (int i=0;i<wcl.size();i++){
            int id = wcl.get(i).getWordId();
            wordIdList.add(id);
        }
        word = DianbaoApplication.wordLibraryDataSource.getWord(wordIdList);

        RefreshUI(wcl,word);
    }

    private void RefreshUI(ArrayList<WordMemoryway> wordcom,ArrayList<String> words) {
        // A later load reuses the adapter, swaps in the new lists and reattaches it only if the
        // ListView holds a different adapter. notifyDataSetChanged then redraws the rows.
        if (wordCommentAdapter != null) {
            //当适配器不为空的时候，更新数据并刷新列表
            wordCommentAdapter.wordId = wordcom;
            wordCommentAdapter.word = words;
            if (lv_comment.getAdapter() != wordCommentAdapter) {
                lv_comment.setAdapter(wordCommentAdapter);
            }
            wordCommentAdapter.notifyDataSetChanged();
        } else {
            //第一次加载数据，设置适配器
            wordCommentAdapter = new WordCommentAdapter(wordcom,words);
            lv_comment.setAdapter(wordCommentAdapter);
        }
    }


    /**
     * 适配器
     */
    class WordCommentAdapter extends BaseAdapter{
        /**
         * wordId holds the WordMemoryway records and word holds the matching word text. Both are
         * replaced together by RefreshUI.
         */
        private ArrayList<WordMemoryway> wordId ;
        private ArrayList<String> word ;
        public WordCommentAdapter(ArrayList<WordMemoryway> wordId, ArrayList<String> word) {
            this.wordId = wordId;
            this.word = word;
        }
        @Override
        public int getCount() {
            // The row count comes from the record list only; word must be at least this long.
            return wordId.size();
        }

        @Override
        public Object getItem(int position) {
            return wordId.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, because the rows have no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder viewHolder;
            WordMemoryway wordMemoryway = wordId.get(position);
            String words = word.get(position);

            // A recycled row already carries its ViewHolder in the tag, which saves repeating the
            // findViewById lookups.
            if (convertView != null) {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }else {
                view = View.inflate(getActivity(), R.layout.item_comment, null);
                viewHolder = new ViewHolder();
                viewHolder.iv_head = (ImageView) view.findViewById(R.id.iv_comment_head);
                viewHolder.tv_name = (TextView) view.findViewById(R.id.tv_comment_name);
                viewHolder.tv_time = (TextView) view.findViewById(R.id.tv_comment_time);
                viewHolder.tv_word = (TextView) view.findViewById(R.id.tv_comment_word);
                viewHolder.tv_comment = (TextView) view.findViewById(R.id.tv_comment_contant);
                view.setTag(viewHolder);
            }
            //设置用户名
            viewHolder.tv_name.setText(wordMemoryway.getUserNickName());
            //设置评论的是哪个单词，word
            viewHolder.tv_word.setText(words);
            //发表评论时间
            String date = getDate(wordMemoryway.getAddTime());
            viewHolder.tv_time.setText(date);
            //设置评论的内容
            viewHolder.tv_comment.setText(wordMemoryway.getContent());
            //设置评论者的头像
            BitmapUtils bitmapUtils = new BitmapUtils(getContext());
            // The record's photo file name is appended as the fileName query parameter.
            String url = Constant.SERVER + "/smtweb/api2/user/downloadPhoto?fileName=" + wordMemoryway.getUserPhoto();
            bitmapUtils.display(viewHolder.iv_head, url);
            return view;
        }
    }

    static class ViewHolder{
        public ImageView iv_head;
        public TextView tv_name;
        public TextView tv_time;
        public TextView tv_word;
        public TextView tv_comment;
    }

    /**
     * This expects "yyyyMMdd HH:mm:ss". It returns year-month-day without zero padding, followed
     * by the time part after the space, unchanged. Calendar.MONTH is zero-based, so a value of 2
     * prints as 3. An empty input or an unparseable one returns null.
     */
    private String getDate(String date) {
        if (!TextUtils.isEmpty(date)){
            //以空格分割
            String strs[] = date.split(" ");
            SimpleDateFormat df = new SimpleDateFormat ("yyyyMMdd HH:mm:ss");
            try {
                Date commenDate = df.parse(date);
                //转化为Calendar实例
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(commenDate);
                int years = calendar.get(Calendar.YEAR );
                int month = calendar.get(Calendar.MONTH );
                int day = calendar.get(Calendar.DAY_OF_MONTH );
                String timedata = years + "-" + ( month + 1) + "-" + day + " " + strs[1];
                return timedata;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
