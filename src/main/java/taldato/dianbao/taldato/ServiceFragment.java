/*
 * A fragment that lists service teachers for the userId passed in its arguments, fetched by an
 * HTTP POST that needs paraToken and userId. Tapping a row starts a chain of two more POSTs on the
 * same HttpUtils: sendNews posts a welcome message from the teacher to the user, and on "success"
 * isVideoorAudio asks canDoImTalk. The resultFlag returned then decides the flag passed to
 * SessionHelper.startP2PSession. The fragment also registers a NIM incoming-message observer when
 * its view is created and unregisters it when the view is destroyed.
 */
package taldato.dianbao.taldato;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import taldato.dianbao.R;
import taldato.dianbao.bean.Constant;
import taldato.dianbao.bean.ServiceTeacher;
import taldato.dianbao.netease.session.SessionHelper;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceFragment extends Fragment {

    private View view;
    /**
     * Created in getService and reused by sendNews and isVideoorAudio, so getService must have run
     * before any row click. init ensures this by calling it first.
     */
    private HttpUtils httpUtils;
    private ListView lv_service;
    private DisplayImageOptions options;
    /**
     * Set only after a successful parse. The item click indexes into it by position.
     */
    private ArrayList<ServiceTeacher> listTeacher;
    /**
     * Taken from the arguments and sent as the user id in the service-list and canDoImTalk
     * requests, and as the recipient in sendNews.
     */
    private int userId;

    /**
     * Indexed by onlineStatus - 1: status 1 selects online, 2 offline and 3 busy. Any other status
     * throws ArrayIndexOutOfBoundsException in getView.
     */
    Integer[] imgs = {R.drawable.online, R.drawable.offline, R.drawable.busy};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent view.
        view = View.inflate(getActivity(), R.layout.fragment_service, null);
        Bundle arguments = getArguments();
        // The arguments Bundle must be non-null. A missing "userId" key gives 0.
        userId = arguments.getInt("userId");
        init();
        //注册网易的监听
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(incomingMessageObserver, true);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Passing false unregisters the same observer instance that onCreateView registered with
        // true.
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(incomingMessageObserver, false);
        super.onDestroyView();
    }

    Observer<List<IMMessage>> incomingMessageObserver =
            new Observer<List<IMMessage>>() {
                @Override
                public void onEvent(List<IMMessage> messages) {
                    for (IMMessage message : messages) {
                        if (message.getMsgType() == MsgTypeEnum.image) {
                        }
                    }
                }
            };

    private void init() {
        // Initialises the global ImageLoader singleton with default settings before the adapter
        // calls displayImage. The options built below give each row a photo_default placeholder
        // and failure image, with memory caching only.
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(getActivity());
        ImageLoader.getInstance().init(configuration);
        // 设置缓存策略
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.photo_default) //设置图片在下载期间显示的图片
                .showImageOnFail(R.drawable.photo_default)//设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true)//设置下载的图片是否缓存在内存中
                .cacheOnDisk(false)//设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.RGB_565)//设置图片的解码类型
                .build();
        lv_service = (ListView) view.findViewById(R.id.lv_service);
        ImageButton iv_back = (ImageButton) view.findViewById(R.id.back_imagebutton);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        //接口请求服务老师
        getService();
        // The position indexes listTeacher, whose rows are only clickable once refreshUI has bound
        // an adapter built from that same list.
        lv_service.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int teacherId = listTeacher.get(position).getTeacherId();
                //send news to teacher
                sendNews(teacherId, userId);
            }
        });
    }

    //请求服务老师
    private void getService() {
        httpUtils = new HttpUtils();
        String url = Constant.GET_SERVICETEACHER;
        RequestParams params = new RequestParams();
        params.addBodyParameter("paraToken", UserManager.getInstance().createToken());
        params.addBodyParameter("userId", String.valueOf(userId));
        // Asynchronous POST. The list is filled only in onSuccess, and a failure is only logged.
        httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Gson gson = new Gson();
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    // Read before the returnInfo check, so a response without this key throws
                    // JSONException and is only logged. The list then stays unfilled.
                    JSONArray jsonArray = jsonObject.getJSONArray("clientServiceTeacherList");
                    Log.e("ServiceTeacherJson", jsonObject.getString("returnInfo"));
                    Log.e("ServiceTeacherJson", jsonObject.toString());
                    // Gson maps the JSON array to ServiceTeacher objects, which then replace the
                    // adapter wholesale through refreshUI.
                    if ("success".equals(jsonObject.getString("returnInfo"))) {
                        // clientServiceTeacherList (clientServiceTeacher[])
                        listTeacher = gson.fromJson(jsonArray.toString(), new TypeToken<ArrayList<ServiceTeacher>>() {
                        }.getType());
                        //更新UI
                        refreshUI(listTeacher);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.e("ServiceTeacherJson", s);
            }
        });
    }

    //更新UI
    private void refreshUI(ArrayList<ServiceTeacher> list) {
        // A new adapter is created for each fetched list instead of updating an existing one.
        ServiceAdapter adapter = new ServiceAdapter(list);
        lv_service.setAdapter(adapter);
    }

    /**
     * Posts the welcome message with message.fromUser set to the teacher and message.toUser set to
     * the user. Only a "success" returnInfo continues to the canDoImTalk check.
     */
    private void sendNews(final int teacherId, int userID) {
        Log.e("teacherId&userID", teacherId + "..." + userID);
        String Url = Constant.SERVER + "/smtweb/service/sendWellcomMsgFromTeacher";
        Log.e("sendNewsUrl", Url);
        RequestParams params = new RequestParams();
        params.addBodyParameter("paraToken", UserManager.getInstance().createToken());
        params.addBodyParameter("message.fromUser", String.valueOf(teacherId));
        params.addBodyParameter("message.toUser", String.valueOf(userID));
        httpUtils.send(HttpRequest.HttpMethod.POST, Url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    Log.e("ServiceTeacherJson", jsonObject.getString("returnInfo"));
                    if ("success".equals(jsonObject.getString("returnInfo"))) {
                        //判断连麦是语音还是视频
                        isVideoorAudio(teacherId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("SendNews", e.getMessage());
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.e("ServiceTeacherJson", s);
            }
        });
    }

    /**
     * Asks whether the user may hold an IM talk with this teacher. Any failure response is
     * ignored, so no session opens.
     */
    private void isVideoorAudio(final int teacherId) {
        String url = Constant.SERVER + "/smtweb/service/canDoImTalk";
        RequestParams params = new RequestParams();
        params.addBodyParameter("paraToken", UserManager.getInstance().createToken());
        params.addBodyParameter("userId", String.valueOf(userId));
        params.addBodyParameter("targetId", String.valueOf(teacherId));
        httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    Log.e("ServiceTeacherJson", jsonObject.getString("returnInfo"));
                    if ("success".equals(jsonObject.getString("returnInfo"))) {
                        Log.e("resultFlaggg", String.valueOf(jsonObject.getBoolean("resultFlag")));
                        // The response can arrive after the fragment has detached. Without an
                        // activity, neither the session nor the preference can be started or
                        // written, so the method returns.
                        if (getActivity() == null) {
                            return;
                        }
                        // When resultFlag is true, the teacher id is stored under "TeacherId"
                        // before opening the session with true; otherwise the session opens with
                        // false and nothing is saved.
                        if (jsonObject.getBoolean("resultFlag")) {
                            SharedPreferencesUtils.saveInt(MainActivity.getInstance(), "TeacherId", teacherId);
                            SessionHelper.startP2PSession(getActivity(), teacherId + "", true);
                        } else {
                            SessionHelper.startP2PSession(getActivity(), teacherId + "", false);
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
     * Holds a row's child views, stored as the row's tag, so recycled rows skip the findViewById
     * lookups.
     */
    static class SerViewHolder {
        TextView tv_service;
        TextView tv_type;
        TextView tv_time;
        ImageView iv_icon;
        ImageView iv_state;
    }

    class ServiceAdapter extends BaseAdapter {

        private ArrayList<ServiceTeacher> list;

        public ServiceAdapter(ArrayList<ServiceTeacher> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            // Returns the number of teachers in the list the adapter was built with; the getItem
            // method below reads the same list by position.
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 取出当前位置的item
            ServiceTeacher serviceTeacher = list.get(position);
            View view;
            SerViewHolder viewHolder;
            if (convertView == null) {
                view = View.inflate(getActivity(), R.layout.item_service, null);
                viewHolder = new SerViewHolder();
                viewHolder.tv_service = (TextView) view.findViewById(R.id.tv_service);
                viewHolder.tv_type = (TextView) view.findViewById(R.id.tv_wordk);
                viewHolder.tv_time = (TextView) view.findViewById(R.id.tv_time);
                viewHolder.iv_icon = (ImageView) view.findViewById(R.id.ci_icon);
                viewHolder.iv_state = (ImageView) view.findViewById(R.id.iv_teacher_state);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (SerViewHolder) view.getTag();
            }

            // For example, type "TypeA" and name "NameB" are shown as "TypeA(NameB)".
            viewHolder.tv_service.setText(serviceTeacher.getTeacherType() + "(" + serviceTeacher.getTeacherName() + ")");
            viewHolder.tv_type.setText(serviceTeacher.getServiceType());
            // The avatar URL is built from the teacher id. For example, id 42 gives
            // Constant.SERVER + "/smtweb/mediadatabase/photo/42.png", which ImageLoader loads
            // asynchronously with the shared options.
            String URL = Constant.SERVER + "/smtweb/mediadatabase/photo/" + serviceTeacher.getTeacherId() + ".png";
            ImageLoader.getInstance().displayImage(URL, viewHolder.iv_icon, options);
            // Shows the begin and end times joined by a hyphen, for example "9:00-18:00".
            viewHolder.tv_time.setText(serviceTeacher.getBeginTime() + "-" + serviceTeacher.getEndTime());
            viewHolder.iv_state.setImageResource(imgs[serviceTeacher.getOnlineStatus() - 1]);
            return view;
        }
    }


}
