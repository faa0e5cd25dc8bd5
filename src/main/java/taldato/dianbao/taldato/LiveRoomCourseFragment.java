/*
 * Lists live courses for a student and routes a tap to either a live room or a playback screen.
 * onCreateView configures the shared image loader and posts a token to the live-room list
 * endpoint. The callback parses the reply, replaces liveRoomList only when returnInfo is
 * "success", and calls initView on every path; initView hides the progress bar and attaches an
 * adapter that reads liveRoomList. On a tap, a missing network shows a toast. A live course checks
 * audio and video permissions, then posts an enter request and opens ChatRoomActivity if that
 * succeeds; any other status opens playback through MainActivity.openCursor.
 */
package taldato.dianbao.taldato;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import taldato.dianbao.R;
import taldato.dianbao.bean.Constant;
import taldato.dianbao.bean.LiveRoomCourse;
import taldato.dianbao.taldato.chatroom.base.util.NetworkUtil;
import taldato.dianbao.taldato.chatroom.meeting.activity.ChatRoomActivity;
import taldato.dianbao.netease.DemoCache;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:学生直播课课程浏览的Fragment
 */
public class LiveRoomCourseFragment extends Fragment {
    /**
     * 滑动ListView的控件
     */
    private ListView listView;


    /**
     * Starts empty, so the list shows zero rows when the request fails or does not report success.
     * A successful reply replaces the whole list rather than appending to it.
     */
    private ArrayList<LiveRoomCourse.liveRoomList> liveRoomList = new ArrayList<>();
    /**
     * Sent with the permission request; because the request is made through the activity, the
     * result is delivered to the activity, not to this fragment.
     */
    private static final int PERMISSION_REQUEST_CODE = 10;
    private ProgressBar progressBar;
    private DisplayImageOptions options;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Writes "2" under "isliveRoom" each time this fragment is created, before any view
        // exists.
        SharedPreferencesUtils.saveString(MainActivity.getInstance().getApplicationContext(), "isliveRoom","2");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_live_room_course, container, false);
        listView = (ListView) rootView.findViewById(R.id.listView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // ImageLoader is a process-wide singleton, and this runs on every view creation; a repeat
        // init on an already initialised loader leaves the first configuration in place.
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration
                .createDefault(MainActivity.getInstance());
        ImageLoader.getInstance().init(configuration);
        // All rows share these options. The same placeholder shows while loading and after a
        // failure, and covers are cached both in memory and on disk. RGB_565 takes 2 bytes per
        // pixel instead of 4, so a 400×300 cover uses 240,000 bytes instead of 480,000.
        options = new DisplayImageOptions.Builder()
                // 设置图片下载期间显示的图片
                .showImageOnLoading(R.drawable.default_mivoe_picture)
                // 设置图片加载或解码过程中发生错误显示的图片
                .showImageOnFail(R.drawable.default_mivoe_picture)
                // 设置下载的图片是否缓存在内存中
                .cacheInMemory(true)
                // 设置下载的图片是否缓存在SD卡中
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        // Started last because the callback touches listView, progressBar and options, which must
        // already be assigned above.
        initData();

        return rootView;
    }

    /**
     * 从服务器中请求列表的数据
     */
    public void initData() {
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("paraToken", UserManager.getInstance().createToken());
        httpUtils.send(HttpRequest.HttpMethod.POST, Constant.QUERY_LIVE_ROOMS_LIST, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Gson gson = new Gson();

                Log.e("httddpUtils", "onSuccess  学生播列表  - " + responseInfo.result);
                // The body is parsed twice. A plain JSONObject read checks returnInfo first, and
                // only a "success" value leads to mapping the whole body with Gson. A missing
                // returnInfo key throws JSONException, and the catch below still builds the list
                // from the previous contents.
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    String returnInfo = jsonObject.getString("returnInfo");
                    if ("success".equals(returnInfo)) {
                        LiveRoomCourse liveRoomCourse = gson.fromJson(responseInfo.result, LiveRoomCourse.class);
                        liveRoomList = liveRoomCourse.liveRoomList;
                    }
                    // initView runs on every path: success, non-success, malformed JSON and
                    // network failure. As a result, the progress bar is always hidden and a list,
                    // possibly empty, is always shown.
                    initView();
                } catch (JSONException e) {
                    e.printStackTrace();
                    initView();
                }

            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.e("httddpUtils", "onFailure  学生播列表  - " + s);
                // Network failure shows a toast, then still shows the list with whatever it held
                // before.
                Toast.makeText(MainActivity.getInstance(), R.string.network_is_not_available, Toast.LENGTH_SHORT).show();
                initView();
            }
        });
    }

    /**
     * 从服务器请求后通过获取的数据来进行listview数据的更新
     */
    public void initView() {
        // Each call creates a fresh adapter bound to the current liveRoomList field, instead of
        // notifying an existing one.
        progressBar.setVisibility(View.GONE);
        CusTomer cusTomer = new CusTomer();
        listView.setAdapter(cusTomer);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Connectivity is checked at tap time, so a list loaded earlier can still refuse
                // to open an item while offline.
                if (!NetworkUtil.isNetAvailable(MainActivity.getInstance())) {
                    Toast.makeText(MainActivity.getInstance(), R.string.network_is_not_available, Toast.LENGTH_SHORT).show();
                } else {
                    //课程开始进入实时视频的房间
                    if (1 == liveRoomList.get(position).status) {
                        // When permissions are missing, only the request is made and the room is
                        // not entered; the user has to tap the item again after granting them.
                        if (checkPermission()) {
                            // Numeric id and liveNo are turned into strings by concatenating with
                            // an empty string before being sent.
                            enterRoom(liveRoomList.get(position).id+"", liveRoomList.get(position).liveNo+"",liveRoomList.get(position).roomId);
                        } else {
                            requestPermissions();
                        }
                    } else {
                        //课程未开始和课程结束进入回播房间
                        MainActivity.getInstance().openCursor(liveRoomList.get(position).id+"", liveRoomList.get(position).liveNo);
                    }
                }
            }
        });
    }

    /**
     * Posts the token, live id, current account and liveNo to the enter-live-room endpoint.
     * ChatRoomActivity starts with roomId, liveId, liveNo and false only when returnInfo is
     * "success". A network failure, a non-success reply or malformed JSON is only logged, and the
     * user sees nothing.
     */
    private void enterRoom(final String liveId, final String liveNo, final String roomId) {
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params2 = new RequestParams();
        params2.addBodyParameter("paraToken", UserManager.getInstance().createToken());
        params2.addBodyParameter("liveId", liveId);
        params2.addBodyParameter("userId", DemoCache.getAccount());
        params2.addBodyParameter("liveNo", liveNo);
        Log.e("fwewerfwe", "" + liveId);
        Log.e("fwewerfwe", "" + DemoCache.getAccount());
        Log.e("fwewerfwe", "" + liveNo);
        httpUtils.send(HttpRequest.HttpMethod.POST, Constant.SERVER + "/smtweb/live/enterLiveRoom", params2, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException exception, String msg) {
                exception.printStackTrace();
                Log.e("fwewerfwe", "createRoom    onFailure2   " + msg);
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.e("fwewerfwe", "createRoom    onSuccess2   " + responseInfo.result);
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    if (jsonObject.getString("returnInfo").equals("success")) {
                        // 可以直接加入发起一个音视频通话
                        ChatRoomActivity.start(MainActivity.getInstance(), roomId, liveId, liveNo,false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }


    /**
     * listview的适配器
     */
    private class CusTomer extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count is read from liveRoomList each time the ListView asks, so it reflects
            // whichever list the field currently holds.
            return liveRoomList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row is inflated and its child lookups are cached in a ViewHolder stored as the
            // tag; a recycled row reuses that holder and skips the lookups.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.fragment_live_room_course_item, null);
                viewHolder = new ViewHolder();
                viewHolder.teacherImageView = (ImageView) convertView.findViewById(R.id.teacher_imageview);
                viewHolder.peopleNumber1 = (TextView) convertView.findViewById(R.id.people_number1);
                viewHolder.peopleNumber2 = (TextView) convertView.findViewById(R.id.people_number2);
                viewHolder.permission = (ImageView) convertView.findViewById(R.id.permission);
                viewHolder.subject = (TextView) convertView.findViewById(R.id.subject);
                viewHolder.startTime = (TextView) convertView.findViewById(R.id.startTimer);
                viewHolder.roomState = (TextView) convertView.findViewById(R.id.room_state);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The cover address is built from the item id, passed through Constant.media and
            // loaded asynchronously with the shared options.
            ImageLoader.getInstance().displayImage(Constant.media("http://media.example/media/ugc/live_cover/" + liveRoomList.get(position).id + ".png")//需要加载图片的地址
                    , viewHolder.teacherImageView,//ImageView对象
                    options);//配置对象
            Log.e("getInstancedd", "http://media.example/media/ugc/live_cover/" + liveRoomList.get(position).id + ".png");
            viewHolder.peopleNumber1.setText(liveRoomList.get(position).peopleNum + "");
            viewHolder.subject.setText(liveRoomList.get(position).roomName);

            // Each case sets the state text, both visibilities and the time, because a recycled
            // row still carries the previous row's values. A status outside 0–2 matches no case
            // and leaves those old values on screen.
            switch (liveRoomList.get(position).status) {//直播当前状态，0预约，1直播中，2已结束
                case 0://预约
                    viewHolder.roomState.setText("抢座中");
                    viewHolder.peopleNumber1.setVisibility(View.INVISIBLE);
                    viewHolder.peopleNumber2.setVisibility(View.INVISIBLE);
                    // Rows that have not started or have ended show the planned start time; live
                    // rows show the actual startTime.
                    viewHolder.startTime.setText(liveRoomList.get(position).preStartTime);
                    break;
                case 1://直播中
                    viewHolder.roomState.setText("直播中");
                    viewHolder.peopleNumber1.setVisibility(View.VISIBLE);
                    viewHolder.peopleNumber2.setVisibility(View.VISIBLE);
                    viewHolder.startTime.setText(liveRoomList.get(position).startTime);
                    break;
                case 2://已结束
                    viewHolder.roomState.setText("已结束");
                    viewHolder.peopleNumber1.setVisibility(View.INVISIBLE);
                    viewHolder.peopleNumber2.setVisibility(View.INVISIBLE);
                    viewHolder.startTime.setText(liveRoomList.get(position).preStartTime);
                    break;
            }

            // A price of exactly 0, or anything below it, shows the free icon.
            if (liveRoomList.get(position).price > 0) {//价格大于0为付费
                viewHolder.permission.setImageResource(R.drawable.charge);
            } else {
                viewHolder.permission.setImageResource(R.drawable.free_charge);
            }

            return convertView;
        }

        /**
         * Caches the child views of one row so that scrolling does not repeat findViewById for
         * recycled rows.
         */
        private class ViewHolder {
            public TextView peopleNumber1;
            public TextView peopleNumber2;
            public ImageView permission;
            public TextView subject;
            public ImageView teacherImageView;
            public TextView startTime;
            public TextView roomState;
        }
    }


    //有权限返回true
    private boolean checkPermission() {
        // AVChatManager.checkPermission returns the permissions still missing, so an empty list
        // means every required permission is granted.
        List<String> missed = AVChatManager.checkPermission(MainActivity.getInstance());
        if (missed.size() == 0) {
            return true;
        } else {
            return false;
        }
    }

    //获取权限
    private void requestPermissions() {
        // Queries the missing list again rather than reusing the one from checkPermission; it is
        // final so the dialog callback can read it.
        final List<String> missed = AVChatManager.checkPermission(MainActivity.getInstance());
        List<String> showRationale = new ArrayList<>();
        for (String p : missed) {
            // This is true for a permission the user denied before without choosing never to be
            // asked again; any such permission makes the dialog appear first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.getInstance(), p)) {
                showRationale.add(p);
            }
        }
        if (showRationale.size() > 0) {
            // Pressing OK requests all the missing permissions, not only the ones needing a
            // rationale; pressing Cancel makes no request at all.
            new AlertDialog.Builder(MainActivity.getInstance()).setMessage("You need to allow some permission")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(MainActivity.getInstance(),
                                    missed.toArray(new String[missed.size()]),
                                    PERMISSION_REQUEST_CODE);
                        }
                    }).setNegativeButton("Cancel", null)
                    .create().show();

        } else {
            // With no rationale needed, the system prompt is shown directly for every missing
            // permission.
            ActivityCompat.requestPermissions(MainActivity.getInstance(),
                    missed.toArray(new String[missed.size()]),
                    PERMISSION_REQUEST_CODE);
        }
    }

}
