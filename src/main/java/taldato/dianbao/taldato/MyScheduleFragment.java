/*
 * Fetches the live rooms created by the signed-in user, lists them, and opens the tapped one as an
 * audio/video chat room. onCreateView binds the views and prepares the image loader.
 * onActivityCreated clears the shared liveRoomList and calls initData, whose POST callback
 * replaces that list and then calls initView to install the CusTomer adapter and the click
 * listener. A click runs openRoom, which asks the server for a roomId, then createChannel, which
 * creates the channel through AVChatManager and starts ChatRoomActivity. The adapter and the click
 * listener both read the liveRoomList field at call time, so whatever list was last assigned there
 * is what they show and open.
 */
package taldato.dianbao.taldato;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import taldato.dianbao.R;
import taldato.dianbao.bean.Constant;
import taldato.dianbao.bean.LiveRoomCourse;
import taldato.dianbao.taldato.chatroom.im.ui.dialog.DialogMaker;
import taldato.dianbao.taldato.chatroom.meeting.activity.ChatRoomActivity;
import taldato.dianbao.netease.DemoCache;
import taldato.dianbao.state.UserManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：我的课程表
 */

public class MyScheduleFragment extends Fragment {

    /**
     * Shared by the fetch callback, the adapter and the click listener; initData assigns a new
     * list to this field instead of filling the existing one.
     */
    private ArrayList<LiveRoomCourse.liveRoomList> liveRoomList = new ArrayList<>();//直播列表
    private ListView listView;
    /**
     * Made visible when the fetched list is empty or the response body cannot be parsed as JSON.
     */
    private TextView no_tv;//空
    private DisplayImageOptions options;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_schedule, container, false);
        no_tv = (TextView) v.findViewById(R.id.no_tv);
        listView = (ListView) v.findViewById(R.id.listView);
        v.findViewById(R.id.back_imagebutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // The ImageLoader singleton is initialised with a default configuration built from
        // MainActivity.getInstance() each time this view is created, before the adapter can
        // request any cover.
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration
                .createDefault(MainActivity.getInstance());
        ImageLoader.getInstance().init(configuration);
        // Covers show the course drawable while loading and on failure, are cached on disk but not
        // in memory, and are decoded as RGB_565, two bytes per pixel.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.course)
                .showImageOnFail(R.drawable.course)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Drops rooms kept from an earlier view of this fragment so only the coming response fills
        // the list.
        liveRoomList.clear();
        initData();
    }

    /**
     * 直播数据
     */
    private void initData() {
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        // The user id is sent as text, so an id of 42 is posted as "42".
        params.addBodyParameter("paraToken", UserManager.getInstance().createToken());
        params.addBodyParameter("creator", UserManager.getInstance().getUser().userId + "");
        httpUtils.send(HttpRequest.HttpMethod.POST, Constant.SERVER + "/smtweb/live/queryLiveRoomsByCreator", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Gson gson = new Gson();
                Log.e("httpUt", "onSuccess  - " + responseInfo.result);
                try {
                    JSONObject json = new JSONObject(responseInfo.result);
                    // Only a returnInfo of "success" changes the list and builds the adapter; any
                    // other value leaves the screen as it was, and a missing key throws
                    // JSONException into the catch below.
                    if ("success".equals(json.getString("returnInfo"))) {
                        // Gson maps the whole body onto LiveRoomCourse, and its liveRoomList
                        // becomes the shared list.
                        LiveRoomCourse roomCourse = gson.fromJson(responseInfo.result, LiveRoomCourse.class);
                        liveRoomList = roomCourse.liveRoomList;
                        Log.e("httpUtils", "onSuccess  ---------------------------  " + roomCourse.toString());
                        if (liveRoomList.size() == 0) no_tv.setVisibility(View.VISIBLE);
                        // The adapter is created only after the list is assigned, so its first
                        // getCount sees the parsed rooms.
                        initView();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On unparsable JSON the adapter is still installed, over the list cleared in
                    // onActivityCreated, so it shows no rows next to the empty marker.
                    no_tv.setVisibility(View.VISIBLE);
                    initView();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.e("httpUt", "onFailure   " + s);
            }
        });
    }

    /**
     * Each call creates a fresh adapter; the click listener indexes liveRoomList directly, so a
     * position maps to the same list the adapter draws.
     */
    public void initView() {
        CusTomer cusTomer = new CusTomer();
        listView.setAdapter(cusTomer);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both values are turned into strings by concatenation before being posted.
                openRoom("" + liveRoomList.get(position).liveNo, "" + liveRoomList.get(position).id);
            }
        });
    }

    /**
     * 打开直播间
     */
    private void openRoom(final String liveNo, final String liveId) {
        // POSTs the token, the live id and the account from DemoCache; a "success" reply supplies
        // the roomId that createChannel needs, and a network failure is only logged.
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("paraToken", UserManager.getInstance().createToken());
        params.addBodyParameter("liveId", liveId);
        params.addBodyParameter("creator", DemoCache.getAccount());
        httpUtils.send(HttpRequest.HttpMethod.POST, Constant.OPEN_LIVE_ROOM, params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException e, String s) {
                e.printStackTrace();
                Log.e("createRoom", "createRoom    onFailure2   " + s);
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.e("createRoom", "createRoom    onSuccess2   " + responseInfo.result);
                try {
                    JSONObject jsons = new JSONObject(responseInfo.result);
                    String returnInfo = jsons.getString("returnInfo");
                    // Any other returnInfo stops here without creating a channel; a missing
                    // returnInfo or roomId throws JSONException.
                    if (returnInfo.equals("success")) {
                        String roomId = jsons.getString("roomId");
                        Log.e("createRoom", "createRoom    onSu   " + roomId);
                        createChannel(roomId, liveNo, liveId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Creates an AVChatManager room named by the server's roomId; each outcome dismisses
     * DialogMaker's progress dialog, and success starts ChatRoomActivity with roomId, liveId,
     * liveNo and true.
     */
    private void createChannel(final String roomId, final String liveNo, final String liveId) {
        AVChatManager.getInstance().createRoom(roomId, null, new AVChatCallback<AVChatChannelInfo>() {
            @Override
            public void onSuccess(AVChatChannelInfo avChatChannelInfo) {
                DialogMaker.dismissProgressDialog();
                ChatRoomActivity.start(MainActivity.getInstance(), roomId, liveId, liveNo, true);
            }

            @Override
            public void onFailed(int i) {
                // Failure codes other than 417 only close the dialog and stay on the list.
                DialogMaker.dismissProgressDialog();
                // 417: the room already exists, enter it anyway
                if (i == 417) {
                    DialogMaker.dismissProgressDialog();
                    ChatRoomActivity.start(MainActivity.getInstance(), roomId, liveId, liveNo, true);
                }
            }

            @Override
            public void onException(Throwable throwable) {
                DialogMaker.dismissProgressDialog();
            }
        });
    }

    /**
     * Draws one row per entry of the outer liveRoomList; the click listener does not use getItem
     * or getItemId.
     */
    private class CusTomer extends BaseAdapter {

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
            // findViewById runs only when a row is first inflated; recycled rows take their views
            // from the ViewHolder stored in the tag.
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
            // The cover path ends in the room id plus ".png", so room id 7 loads 7.png, passed
            // through Constant.media before display.
            ImageLoader.getInstance().displayImage(Constant.media("http://media.example/media/ugc/live_cover/" + liveRoomList.get(position).id + ".png"), viewHolder.teacherImageView, options);
            Log.e("getInstancedd", "http://media.example/media/ugc/live_cover/" + liveRoomList.get(position).id + ".png");
            // peopleNum is turned into a string because setText with a bare int would look it up
            // as a string resource id.
            viewHolder.peopleNumber1.setText(liveRoomList.get(position).peopleNum + "");
            viewHolder.subject.setText(liveRoomList.get(position).roomName);
            viewHolder.startTime.setText(liveRoomList.get(position).createTime);

            return convertView;
        }

        private class ViewHolder {
            public ImageView teacherImageView;
            public TextView peopleNumber1;
            public TextView peopleNumber2;
            public ImageView permission;
            public TextView subject;
            public TextView startTime;
            public TextView roomState;
        }
    }
}
