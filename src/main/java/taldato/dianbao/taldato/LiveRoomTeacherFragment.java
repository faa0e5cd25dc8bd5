/*
 * Lists the live rooms whose creator is the current user and lets the user open one. onCreateView
 * builds the list and the image options and calls initData, which posts the token and user id to
 * the query endpoint. A success reply is checked for returnInfo and mapped by Gson into
 * LiveRoomCourse, and its room list replaces liveRoomList before initView refreshes the adapter
 * and attaches the item click handler. The inner adapter and the click handler both read
 * liveRoomList by position. A tap on a room with status 1 checks the permissions AVChatManager
 * reports missing, then asks the server to enter the room before starting ChatRoomActivity; any
 * other status is handed to MainActivity.openCursor.
 */
package taldato.dianbao.taldato;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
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

public class LiveRoomTeacherFragment extends Fragment {
    private ListView listView;
    private CusTomerAdapter cusTomerAdapter;
    /**
     * Starts empty, so the adapter shows no rows until the first reply. On success the field is
     * replaced rather than filled, which works because the adapter reads this field on each call.
     */
    private ArrayList<LiveRoomCourse.liveRoomList> liveRoomList=new ArrayList<>();
    private DisplayImageOptions options;
    private ProgressBar progressBar;
    /**
     * 检查权限请求码
     */
    private final static int PERMISSION_REQUEST_CODE = 10;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SharedPreferencesUtils.saveString(MainActivity.getInstance().getApplicationContext(), "isliveRoom","1");
        View view=inflater.inflate(R.layout.fragment_live_room_teacher,container,false);
        listView = (ListView) view.findViewById(R.id.listView);
        cusTomerAdapter = new CusTomerAdapter();
        listView.setAdapter(cusTomerAdapter);
        progressBar=(ProgressBar) view.findViewById(R.id.progressBar);
        // ImageLoader has to be initialized, here with the library's default configuration, before
        // getView calls displayImage.
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(MainActivity.getInstance());
        ImageLoader.getInstance().init(configuration);
        // Loading and failed images both use the same placeholder, and loaded covers are cached in
        // memory and on disk. RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888,
        // halving bitmap memory.
        options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.default_mivoe_picture)
                .showImageOnFail(R.drawable.default_mivoe_picture)
                .cacheInMemory(true)
                    .cacheOnDisk(true)
        .bitmapConfig(Bitmap.Config.RGB_565).build();
        // The request is asynchronous, so the progress bar stays visible until initView or
        // showLoadFailed hides it.
        initData();
        return view;
    }

    private void initData() {
        HttpUtils        httpUtils = new HttpUtils();
        RequestParams    params    = new RequestParams();
        params.addBodyParameter("paraToken", UserManager.getInstance().createToken());
        // The numeric user id is sent as its decimal string, as the creator filter.
        params.addBodyParameter("creator",UserManager.getInstance().getUser().userId+"");
        httpUtils.send(HttpRequest.HttpMethod.POST, Constant.query_LiveRooms_ByTeacher, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Gson gson=new Gson();
                 try {
                          // The reply is read once as plain JSON to check returnInfo before Gson
                          // maps it. A body that is not JSON, or that lacks returnInfo, throws
                          // JSONException and ends in the same failure path as a non-success
                          // reply.
                          if("success".equals(new JSONObject(responseInfo.result).getString("returnInfo"))) {
                              LiveRoomCourse   liveRoomCourse = gson.fromJson(responseInfo.result, LiveRoomCourse.class);



                              // Replacing the reference is enough, since notifyDataSetChanged in
                              // initView makes the adapter read the new list's size and rows.
                              liveRoomList = liveRoomCourse.liveRoomList;
                              Log.e("httpUtils", "onSuccess  ---------------------------  " + liveRoomCourse.toString());
                            initView();
                        } else {
                            showLoadFailed();
                        }
                 } catch (JSONException e) {
                     e.printStackTrace();
                     showLoadFailed();
                 }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.e("httpUt", "onFailure   " + s);
                showLoadFailed();
            }
        });

    }

    /**
     * Shared by the HTTP failure, a non-success reply and a parse error. liveRoomList is left
     * unchanged, so on first load the list stays empty.
     */
    private void showLoadFailed() {
        progressBar.setVisibility(View.GONE);
        Toast.makeText(MainActivity.getInstance(), "加载失败", Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs only after a successful load, so the click handler is attached only when rows have been
     * loaded.
     */
    public void  initView() {
        progressBar.setVisibility(View.GONE);
        cusTomerAdapter.notifyDataSetChanged();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 检测网络是否可用
                if (!NetworkUtil.isNetAvailable(MainActivity.getInstance())) {
                    Toast.makeText(MainActivity.getInstance(), R.string.network_is_not_available, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Status 1 is the room the adapter labels 直播中, and only those rooms go through the
                // permission check and the enter request. Rooms with 0 (抢座中), 2 (已结束) or any other
                // value are opened through MainActivity.openCursor with the room id and liveNo.
                if (1 == liveRoomList.get(position).status) {
                    // request permission
                    if (checkPermission()) {
                        enterRoom(liveRoomList.get(position).id+"", liveRoomList.get(position).liveNo+"",liveRoomList.get(position).roomId);
                    } else {
                        // When permissions are missing, the tap only triggers the request; the
                        // user has to tap the room again after granting them.
                        requestPermissions();
                    }
                } else {

                    MainActivity.getInstance().openCursor(liveRoomList.get(position).id+"",liveRoomList.get(position).liveNo);
                }
            }
        });




    }

    /**
     * Asks the server to let the current account into the live room, sending id as liveId, liveNo
     * as liveNo and the account from DemoCache as userId. Only a reply whose returnInfo is success
     * starts ChatRoomActivity with RoomId, id and liveNo. A network failure, another returnInfo or
     * an unparseable body all show the same toast.
     */
    private void enterRoom(String  id, String liveNo,final String RoomId) {
        HttpUtils        httpUtils = new HttpUtils();
        RequestParams    params    = new RequestParams();
        params.addBodyParameter("paraToken", UserManager.getInstance().createToken());
        params.addBodyParameter("liveId",  id);
        params.addBodyParameter("userId", DemoCache.getAccount());

        params.addBodyParameter("liveNo", liveNo);
        Log.e("fwewerfwe", ""+id   );

        Log.e("fwewerfwe", ""+DemoCache.getAccount()   );

        Log.e("fwewerfwe", ""+liveNo   );

        httpUtils.send(HttpRequest.HttpMethod.POST,
                Constant.SERVER + "/smtweb/live/enterLiveRoom"
                , params, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException e, String s) {
                e.printStackTrace();

                Log.e("fwewerfwe", "createRoom    onFailure2   " + s);
                Toast.makeText(MainActivity.getInstance(), "进入直播间失败", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.e("fwewerfwe", "createRoom    onSuccess2   " + responseInfo.result);
                try {
                    String returnInfo = new JSONObject(responseInfo.result).getString("returnInfo");
                    if(returnInfo.equals("success")) {
                        ChatRoomActivity.start(MainActivity.getInstance(), RoomId, id, liveNo, false);
                    } else {
                        Toast.makeText(MainActivity.getInstance(), "进入直播间失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.getInstance(), "进入直播间失败", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * 检查权限
     */
    private boolean checkPermission() {
        // AVChatManager returns the permissions not yet granted, so an empty list means the room
        // can be entered.
        List<String> missed = AVChatManager.checkPermission(MainActivity.getInstance());
        return missed.size() == 0;
    }

    /**
     * 申请权限
     */
    private void requestPermissions() {
        // Each missing permission that the system says needs a rationale goes into showRationale;
        // that is one the user denied before without choosing not to be asked again.
        List<String> missed = AVChatManager.checkPermission(MainActivity.getInstance());

        List<String> showRationale = new ArrayList<>();
        for (String permission : missed) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.getInstance(), permission)) {
                showRationale.add(permission);
            }
        }

        // If any permission needs a rationale, the dialog is shown first, and its OK button
        // requests all missing permissions, not only those; Cancel requests nothing. For example,
        // with two missing permissions of which one was denied before, showRationale has size 1,
        // the dialog appears, and OK asks for both.
        if (showRationale.size() > 0) { // 需要提示用户
            new AlertDialog.Builder(MainActivity.getInstance())
                    .setMessage("You need to allow some permission")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(
                                    MainActivity.getInstance(),
                                    missed.toArray(new String[missed.size()]),
                                    PERMISSION_REQUEST_CODE);
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .create()
                    .show();
        } else { // 不需要提示用户
            ActivityCompat.requestPermissions(
                    MainActivity.getInstance(),
                    missed.toArray(new String[missed.size()]),
                    PERMISSION_REQUEST_CODE);
        }
    }


    /**
     * Reads liveRoomList directly. getItem and getItemId are not used by the click handler, which
     * indexes liveRoomList by position instead.
     */
    private class CusTomerAdapter  extends BaseAdapter {

        @Override
        public int getCount() {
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
            // A row view is inflated and its children looked up only when there is none to
            // recycle. The ViewHolder stored in its tag saves those lookups on later rows.
            if (null == convertView) {
                convertView = View.inflate(getActivity(), R.layout.fragment_live_room_teacher_item, null);
                viewHolder = new ViewHolder();

                viewHolder.teacherImageView = (ImageView) convertView.findViewById(R.id.teacher_imageview);
                viewHolder.peopleNumber1 = (TextView) convertView.findViewById(R.id.people_number1);
                viewHolder.peopleNumber2 = (TextView) convertView.findViewById(R.id.people_number2);
                viewHolder.peopleNumber3 = (TextView) convertView.findViewById(R.id.people_number3);
                viewHolder.title1 = (TextView) convertView.findViewById(R.id.title1);
                viewHolder.title2 = (TextView) convertView.findViewById(R.id.title2);
                viewHolder.subject = (TextView) convertView.findViewById(R.id.subject);
                viewHolder.startTime = (TextView) convertView.findViewById(R.id.startTimer);
                viewHolder.roomState = (TextView) convertView.findViewById(R.id.room_state_tv);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Log.e("httpUt", "onFailure   http://media.example/media/ugc/live_cover/teacher" +liveRoomList.get(position).id+".png");
                // The cover URL is built from the room id and passed through Constant.media. While
                // it loads, or if it fails, the placeholder from options is shown.
                ImageLoader.getInstance().displayImage(Constant.media("http://media.example/media/ugc/live_cover/teacher/" +liveRoomList.get(position).id+".png"),viewHolder.teacherImageView,options);
            viewHolder.subject.setText(liveRoomList.get(position).roomName);
            // Without a creator name, both title views turn INVISIBLE rather than GONE, so the row
            // keeps its layout.
            if(!TextUtils.isEmpty(liveRoomList.get(position).creatorName)){
                viewHolder.title2.setText(liveRoomList.get(position).creatorName);
                viewHolder.title2.setVisibility(View.VISIBLE);
                viewHolder.title1.setVisibility(View.VISIBLE);
            }else{
                viewHolder.title2.setVisibility(View.INVISIBLE);
                viewHolder.title1.setVisibility(View.INVISIBLE);
            }

            // The planned start time wins over the actual start time when both are present.
            if (!TextUtils.isEmpty(liveRoomList.get(position).preStartTime)){
                viewHolder.startTime.setText(liveRoomList.get(position).preStartTime);
            } else if (!TextUtils.isEmpty(liveRoomList.get(position).startTime)){
                viewHolder.startTime.setText(liveRoomList.get(position).startTime);
            }





            // For status 0 the free seats are shown as maxPeopleNum minus peopleNum, for example
            // 30 minus 12 gives 18, followed by 个名额. Status 1 shows peopleNum with 在观看 and hides
            // the first count view. Status 2 hides all three count views.
            switch (liveRoomList.get(position).status){
                    case  0: viewHolder.roomState.setText("抢座中");
                             viewHolder.peopleNumber1.setVisibility(View.VISIBLE);
                             viewHolder.peopleNumber2.setVisibility(View.VISIBLE);
                             viewHolder.peopleNumber3.setVisibility(View.VISIBLE);
                             viewHolder.peopleNumber3.setText("个名额");
                             viewHolder.peopleNumber2.setText((liveRoomList.get(position).maxPeopleNum-liveRoomList.get(position).peopleNum)+"");
                             break;
                    case  1: viewHolder.roomState.setText("直播中");
                             viewHolder.peopleNumber1.setVisibility(View.INVISIBLE);
                             viewHolder.peopleNumber2.setVisibility(View.VISIBLE);
                             viewHolder.peopleNumber3.setVisibility(View.VISIBLE);
                             viewHolder.peopleNumber3.setText("在观看");
                             viewHolder.peopleNumber2.setText(liveRoomList.get(position).peopleNum+"");
                             break;
                    case  2 : viewHolder.roomState.setText("已结束");
                              viewHolder.peopleNumber1.setVisibility(View.INVISIBLE);
                              viewHolder.peopleNumber2.setVisibility(View.INVISIBLE);
                              viewHolder.peopleNumber3.setVisibility(View.INVISIBLE);
                              break;

            }


            return convertView;
        }


        /**
         * Holds the row's child views so getView finds them without repeated findViewById calls.
         */
        private class ViewHolder{
            public ImageView  teacherImageView;
            public TextView   peopleNumber1;
            public TextView   peopleNumber2;
            public TextView   peopleNumber3;
            public TextView   title1;
            public TextView   title2;
            public TextView   subject;
            public TextView   startTime;
            public TextView   roomState;
        }

    }
}
