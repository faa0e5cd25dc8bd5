/*
 * Shows one movie's comment list and lets the current user post a new comment to it. onCreateView
 * registers the fragment on MainActivity, caches the user's nickname and id, binds the views, asks
 * UserManager for the comments of the movieId passed in the arguments, and wires the back title
 * and the send button. A list of comments enters through refreshUI, which builds the adapter once
 * and afterwards only notifies it. Sending a comment issues a GET request and, when the server
 * reports success, appends the returned comment and scrolls to it. onPause drops the adapter and
 * list, so the next refreshUI builds a new adapter.
 */
package taldato.dianbao.taldato;

import taldato.dianbao.bean.Constant;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import taldato.dianbao.R;
import taldato.dianbao.bean.MovieComment;
import taldato.dianbao.db.UserProfileStruct;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.utils.SystemUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MovieCommentsFragment extends Fragment {
    private ListView lv_movie;
    private EditText et_content;
    private Button ib_send;
    /**
     * Set in sendComment; senMessage reads its userId for the request, so sendComment must have
     * run before any send.
     */
    private UserProfileStruct userProfileStruct;
    private String userName;
    /**
     * Cached once per onCreateView; the adapter compares each comment's commentUser with userId to
     * choose the layout, and rows of that user show userName.
     */
    private int userId;
    private TextView tv_title;
    private View view;
    private MovieCommentAdapter movieCommentAdapter;
    /**
     * Shared by refreshUI, senMessage and the adapter; it is null before the first list arrives
     * and again after onPause.
     */
    private ArrayList<MovieComment> movieArrayList;
    private String movieId;
    /**
     * Read from the "movieCount" argument (0 when absent) and sent as the comment's timeInMovie.
     */
    private long movieCount;

    /**
     * Needs UserManager to already hold a profile; a null profile makes this throw.
     */
    private void getUserID() {
        UserProfileStruct userProfileStruct = UserManager.getInstance().userProfileStruct;
        userName = userProfileStruct.nickName;
        userId = userProfileStruct.userId;
    }

    /**
     * Only starts the request; the comments are not returned here, and this method does not show
     * them.
     */
    private void getCommentList() {

        movieId = getArguments().getString("movieId");
        movieCount = getArguments().getLong("movieCount");

        UserManager.getInstance().getMovieCommentList(movieId);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = View.inflate(getContext(), R.layout.fragment_movie_comment, null);
        MainActivity.getInstance().movieCommentsFragment = this;

        // Views are bound before the request and before the listeners are set, so refreshUI and
        // the click handlers find non-null views.
        getUserID();
        initView();
        getCommentList();
        initData();
        sendComment();
        return view;
    }

    private void initView() {
        tv_title = (TextView) view.findViewById(R.id.tv_movie_chat);
        lv_movie = (ListView) view.findViewById(R.id.lv_moviecomment);
        et_content = (EditText) view.findViewById(R.id.et_moviecomment);
        ib_send = (Button) view.findViewById(R.id.ib_moviecomment_send);

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.ll_com);
        LinearLayout layout1 = (LinearLayout) view.findViewById(R.id.ll_comment);
    }

    private void sendComment() {
        ib_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = et_content.getText().toString();

                // getText().toString() never gives null, so the check that matters is for empty
                // text; whitespace-only input is still sent.
                if (content != null && !"".equals(content)) {
                    // The keyboard hides as soon as the request starts, but the input is cleared
                    // only when the server answers with success.
                    senMessage(content);
                    MainActivity.HideKeyboardFor(et_content);
                }
            }
        });

        userProfileStruct = UserManager.getInstance().userProfileStruct;
    }

    private void initData() {
        tv_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title acts as a back button by popping this fragment off the back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

    }

    /**
     * The adapter keeps the list it was built with; later calls only notify it, so a change shows
     * only if it was made to that same list, as senMessage does by appending to movieArrayList.
     */
    public void refreshUI(ArrayList<MovieComment> movieCommentArrayList) {
        movieArrayList = movieCommentArrayList;
        if (movieCommentAdapter == null) {
            movieCommentAdapter = new MovieCommentAdapter(movieCommentArrayList);
            lv_movie.setAdapter(movieCommentAdapter);
        } else
            movieCommentAdapter.notifyDataSetChanged();

    }

    /**
     * Rebuilds the loader configuration and calls init on every row bind: 3 threads with LIFO
     * order so the newest requested rows load first, a 2 MB memory cache, a 50 MB disk cache of at
     * most 100 files named by MD5 of the URL, and 5 s connect / 30 s read timeouts.
     */
    public void show(String url, ImageView img) {
        StorageUtils.getOwnCacheDirectory(MainActivity.getInstance().getApplicationContext(), "imageloader/Cache");
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(MainActivity.getInstance())
                .memoryCacheExtraOptions(480, 800)
                .threadPoolSize(3)//线程池内加载的数量
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .discCacheSize(50 * 1024 * 1024)
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .discCacheFileCount(100) //缓存的文件数量
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .imageDownloader(new BaseImageDownloader(MainActivity.getInstance(), 5 * 1000, 30 * 1000)) // connectTimeout (5 s), readTimeout (30 s)超时时间
                .writeDebugLogs() // Remove for releaseApp　
                .build();//开始构建
        ImageLoader.getInstance().init(config);

        ImageLoader imageLoader = ImageLoader.getInstance();

        // RGB_565 uses 2 bytes per pixel instead of 4; resetting the view before loading keeps a
        // recycled row from briefly showing the previous avatar.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.photo_default) //设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.drawable.photo_default)//设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.photo_default)  //设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true)//设置下载的图片是否缓存在内存中
                .cacheOnDisc(true)//设置下载的图片是否缓存在SD卡中
                .considerExifParams(true)  //是否考虑JPEG图像EXIF参数（旋转，翻转）
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)//设置图片以如何的编码方式显示
                .bitmapConfig(Bitmap.Config.RGB_565)//设置图片的解码类型
                .resetViewBeforeLoading(true)//设置图片在下载前是否重置，复位
                .build();//构建完成

        imageLoader.displayImage(url, img, options);

    }

    private void senMessage(String content) {

        DianbaoApplication.getCurrentPassword();
        HttpUtils httpUtils = new HttpUtils();

        // 评论内容编码后再拼入查询串
        String encodedContent = content;
        // Encoding keeps the text from breaking the query, e.g. "a b&c" becomes "a+b%26c"; if
        // encoding fails, the raw text is used.
        try {
            encodedContent = URLEncoder.encode(content, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // movieId and the user id go in unencoded; movieCount is sent as the position in the
        // movie.
        String getUrl = Constant.SERVER + "/smtweb/movie/addComment?movieComment.movieId=" + movieId + "&movieComment.commentUser=" + userProfileStruct.userId + "&movieComment.commentContent=" + encodedContent + "&movieComment.timeInMovie=" + movieCount;
        Log.e("getURl", getUrl);
        httpUtils.send(HttpRequest.HttpMethod.GET, getUrl, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;
                Log.e("resultresult", result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    Gson gson = new Gson();
                    // A reply without "returnInfo" throws JSONException, which is only logged; any
                    // reply other than "success" leaves the input text and list untouched.
                    if (jsonObject.getString("returnInfo").equals("success")) {
                        et_content.setText("");
                        MovieComment movieComment = gson.fromJson(jsonObject.getString("movieComment"), MovieComment.class);
                        // The list is null when no comments were loaded yet or after onPause, so
                        // the first new comment starts a fresh list and refreshUI then builds the
                        // adapter.
                        if (movieArrayList == null) {
                            movieArrayList = new ArrayList<MovieComment>();
                        }
                        movieArrayList.add(movieComment);


                        refreshUI(movieArrayList);
                        // The list holds at least the comment just added, so size() - 1 is a valid
                        // last index.
                        lv_movie.setSelection(movieArrayList.size() - 1);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }


            @Override
            public void onFailure(HttpException e, String s) {
                Log.e("sendComment", "" + s);
                // Shows a short failure toast; the typed text stays in the input for another try.
                Toast.makeText(MainActivity.getInstance(), "评论失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The ListView still holds the old adapter until the next refreshUI replaces it.
        movieCommentAdapter = null;
        movieArrayList = null;
    }

    /**
     * Caches the four child views of a row so a reused row skips findViewById.
     */
    static class MovieComHolder {
        public ImageView iv_icon;
        public TextView tv_content;
        public TextView tv_name;
        public TextView tv_date;
    }


    class MovieCommentAdapter extends BaseAdapter {
        private ArrayList<MovieComment> movieclist;
        private final int ME = 0;//自己
        /**
         * These match the 0/1 values getItemViewType returns, which must lie in [0,
         * getViewTypeCount()).
         */
        private final int OTHERS = 1;//别人是类型编号，表示不同类型布局的id，尽可能从0开始

        public MovieCommentAdapter(ArrayList<MovieComment> arrayList) {
            movieclist = arrayList;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            //根据消息集合中对象的另一个消息角色属性来判断
            int userIds = movieclist.get(position).getCommentUser();
            Log.e("usersIds", userIds + "::" + userId);
            // E.g. with userId 7, a comment by user 7 gets type 0 (own layout) and a comment by
            // user 12 gets type 1.
            return userIds == userId ? 0 : 1;
        }

        @Override
        public int getCount() {
            return movieclist.size();
        }

        @Override
        public Object getItem(int position) {
            return movieclist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            MovieComment movieComment = movieclist.get(position);
            //获取当前消息的类型
            int type = getItemViewType(position);
            MovieComHolder movieComHolder;
            // ListView only hands back a convertView of the same view type, so the holder in its
            // tag belongs to the matching layout.
            if (convertView == null) {
                //优化减少运算，布局为空才给文本框赋值
                //1.需要根据条目的类型加载不同的布局
                switch (type) {
                    case 0:
                        view = View.inflate(getContext(), R.layout.item_movie_comment_my, null);


                        break;
                    case 1:
                        view = View.inflate(getContext(), R.layout.item_movie_comment, null);

                        break;
                }
                //在view中查找组件
                movieComHolder = new MovieComHolder();
                movieComHolder.tv_name = (TextView) view.findViewById(R.id.tv_moviecomment_name);
                movieComHolder.tv_date = (TextView) view.findViewById(R.id.tv_moviecomment_date);
                movieComHolder.tv_content = (TextView) view.findViewById(R.id.tv_moviecomment_content);
                movieComHolder.iv_icon = (ImageView) view.findViewById(R.id.iv_moviecomment_icon);
                view.setTag(movieComHolder);
            } else {
                view = convertView;
                movieComHolder = (MovieComHolder) view.getTag();
            }
            //2.根据类型给不同的组件赋值
            if (type == ME) {
                movieComHolder.tv_name.setText(userName + ":");
            } else {
                movieComHolder.tv_name.setText(movieComment.getUserNickName() + ":");
            }
            movieComHolder.tv_content.setText(movieComment.getCommentContent());
            movieComHolder.tv_date.setText(SystemUtils.getDate(movieComment.getCommentTime()));
            // The avatar URL appends the comment's photo file name unencoded; show loads it
            // asynchronously into the row's icon.
            String url = Constant.SERVER + "/smtweb/api2/user/downloadPhoto?fileName=" + movieComment.getUserPhoto();
            show(url, movieComHolder.iv_icon);
            return view;
        }
    }

    /**
     * Worked example: root height 1920 and visible bottom 1100 give 820 hidden, above 100, so the
     * keyboard counts as shown; a target at y 1500 and 120 high scrolls the root by 1620 - 1100 =
     * 520. The listener stays attached for the root's lifetime.
     */
    private void controlKeyboardLayout(final View root, final View scrollToView) {
        root.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect rect = new Rect();
                        //获取root在窗体的可视区域
                        root.getWindowVisibleDisplayFrame(rect);
                        //获取root在窗体的不可视区域高度(被其他View遮挡的区域高度)
                        int rootInvisibleHeight = root.getRootView().getHeight() - rect.bottom;
                        //若不可视区域高度大于100，则键盘显示
                        if (rootInvisibleHeight > 100) {
                            int[] location = new int[2];
                            //获取scrollToView在窗体的坐标
                            scrollToView.getLocationInWindow(location);
                            //计算root滚动高度，使scrollToView在可见区域的底部
                            int srollHeight = (location[1] + scrollToView.getHeight()) - rect.bottom;
                            root.scrollTo(0, srollHeight);
                        } else {
                            //键盘隐藏
                            root.scrollTo(0, 0);
                        }
                    }
                });
    }
}
