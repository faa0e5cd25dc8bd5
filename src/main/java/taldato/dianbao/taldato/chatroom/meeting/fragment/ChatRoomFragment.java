package taldato.dianbao.taldato.chatroom.meeting.fragment;

import taldato.dianbao.bean.Constant;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.joanzapata.pdfview.PDFView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatOptionalConfig;
import com.netease.nimlib.sdk.chatroom.ChatRoomMessageBuilder;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomInfo;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import taldato.dianbao.R;
import taldato.dianbao.bean.LiveFile;
import taldato.dianbao.taldato.MainActivity;
import taldato.dianbao.taldato.activity.DesActivity;
import taldato.dianbao.taldato.activity.LiveFinishedActivity;
import taldato.dianbao.taldato.chatroom.base.ui.TFragment;
import taldato.dianbao.taldato.chatroom.base.util.log.LogUtil;
import taldato.dianbao.taldato.chatroom.im.session.ModuleProxy;
import taldato.dianbao.taldato.chatroom.im.ui.dialog.EasyAlertDialogHelper;
import taldato.dianbao.taldato.chatroom.im.ui.tab.reminder.ReminderItem;
import taldato.dianbao.taldato.chatroom.im.ui.widget.AvatarImageView;
import taldato.dianbao.taldato.chatroom.meeting.activity.ChatRoomActivity;
import taldato.dianbao.taldato.chatroom.meeting.activity.PayCoinActivity;
import taldato.dianbao.taldato.chatroom.meeting.adapter.GiftAdapter;
import taldato.dianbao.taldato.chatroom.meeting.adapter.LiveFileAdapter;
import taldato.dianbao.taldato.chatroom.meeting.adapter.OnlinePeopleAdapter;
import taldato.dianbao.taldato.chatroom.meeting.constant.GiftConstant;
import taldato.dianbao.taldato.chatroom.meeting.fragment.tab.ChatRoomTab;
import taldato.dianbao.taldato.chatroom.meeting.helper.ChatRoomMemberCache;
import taldato.dianbao.taldato.chatroom.meeting.helper.GiftAnimation;
import taldato.dianbao.taldato.chatroom.meeting.helper.MsgHelper;
import taldato.dianbao.taldato.chatroom.meeting.helper.VideoListener;
import taldato.dianbao.taldato.chatroom.meeting.model.PresentStruct;
import taldato.dianbao.taldato.chatroom.meeting.module.ChatRoomHttpClient;
import taldato.dianbao.taldato.chatroom.meeting.module.MeetingOptCommand;
import taldato.dianbao.taldato.chatroom.permission.MPermission;
import taldato.dianbao.taldato.chatroom.permission.annotation.OnMPermissionDenied;
import taldato.dianbao.taldato.chatroom.permission.annotation.OnMPermissionGranted;
import taldato.dianbao.taldato.chatroom.permission.annotation.OnMPermissionNeverAskAgain;
import taldato.dianbao.taldato.chatroom.permission.util.MPermissionUtil;
import taldato.dianbao.netease.DemoCache;
import taldato.dianbao.netease.session.SessionHelper;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.utils.SharedPreferencesUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomFragment extends TFragment implements ViewPager.OnPageChangeListener, AVChatStateObserver, com.joanzapata.pdfview.listener.OnPageChangeListener {
    /**
     * Set in onCreateView to the newest instance and cleared in onDestroy only while it still
     * points at that instance, so a newer fragment created before an older one is destroyed keeps
     * its reference.
     */
    static ChatRoomFragment chatRoomFragment = null;

    /**
     * Returns null before any instance has created its view and after the instance it points to is
     * destroyed, so callers have to check the result.
     */
    public static ChatRoomFragment getInstance() {
        return chatRoomFragment;
    }

    private static final int LIMIT = 100;
    private Activity activity;
    private final String TAG = "ChatRoomFragment";

    /**
     * Stays null until the gift list request succeeds and findGiftLayout binds it, which is why
     * the gift button checks for null before showing it.
     */
    protected ViewGroup giftLayout;//礼物模块

    // 直播相关
    private static final String[] LIVE_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,};

    /**
     * The same constant is passed to MPermission when requesting and to the three permission
     * annotations, which is how the annotated handlers are matched to this request; as a constant
     * expression it can be used inside annotations.
     */
    private final int LIVE_PERMISSION_REQUEST_CODE = 100;
    private boolean disconnected = false; // 当前网络是否掉线
    /**
     * Set true by saveMemberPermission; the check scheduled five seconds after onActivityCreated
     * sends a status request only while this is still false.
     */
    private boolean isPermissionInit = false;
    private boolean isBackLayoutShow = true;
    private String creator;
    private ViewGroup masterVideoLayout;
    /**
     * Three speaker slots filled in findViews; an index here is the same integer used as a key in
     * the per-room image map, so slot 1 always means secondLeftVideoLayout.
     */
    private ViewGroup[] viewLayouts = new ViewGroup[3];
    /**
     * The attached activity cast in onAttach; onUserLeave forwards each account that leaves the
     * audio/video channel to it.
     */
    private VideoListener videoListener;
    //直播
    private String liveId, liveNo;
    private FrameLayout messageframeLayout;
    private SurfaceView captureSurface;
    //礼物
    protected GridView giftView;
    private RelativeLayout giftAnimationViewDown;
    private RelativeLayout giftAnimationViewUp;

    /**
     * Shared client used by initData and getFilecounts; the other requests in this class each
     * build their own HttpUtils.
     */
    HttpUtils httpUtils = new HttpUtils();
    private RelativeLayout dialog;
    private Button fanButton;
    Button privateMessageBn;
    Button homePagerButton;
    private Button sendGiftBtn;
    private AvatarImageView avatar;
    private TextView coinTv;
    private TextView followTv;
    private TextView starTv;
    private TextView nickname_Tv;
    private ImageView sexIv;
    private ImageButton giftButton;
    private TextView gold_coincount_tv;
    /**
     * Filled by initData; a gift grid position is used as an index both into this list and into
     * the GiftConstant arrays, so the orders must match.
     */
    private ArrayList<PresentStruct.Present> presentList;
    private LinearLayout recording_ll;
    private LinearLayout zhedang_ll;
    private LinearLayout gift_ll;
    private LinearLayout hangup_ll;
    private Button fan_bn;
    GiftAnimation giftAnimation = null;

    private RelativeLayout payButton;
    /**
     * Static so it outlives a single instance; onDestroy sets it to null together with the other
     * static references.
     */
    private static TextView roomNameText;
    private TextView roomIdText;
    private TextView peopleCountsTv;
    private TextView statusText;

    protected GiftAdapter adapter;
    private String roomId;
    private ViewGroup backLayout;

    /**
     * Five avatar views in a fixed order, teacher avatar at index 0 and audience avatars at 1 to
     * 4; the index equals the member position used by the avatar click listeners and by
     * updateAvatar.
     */
    private static AvatarImageView[] avatarImageViews;

    private DisplayImageOptions options;
    private int scrollState;// 0闲置，1 拖拽（被触摸），2 模拟状态（代码执行一个动画）
    private LinearLayout ll_baiban;
    private ImageButton iv_baiban;
    private FrameLayout fl_canvas;
    private RelativeLayout rl_lieve_file;
    private TextView tv_live_filecount;
    //文件列表
    private LinearLayout ll_files;
    ImageView dismiss_bn;
    private RelativeLayout videoLayout;
    private SurfaceView selfRender;
    private ViewGroup firstRightVideoLayout;
    private ViewGroup secondLeftVideoLayout;
    private ViewGroup thirdRightVideoLayout;

    /**
     * Shows the whiteboard container and puts a new canvas fragment in it, passing the live
     * identifiers, the room id and whether this user created the room; the transaction goes on the
     * back stack under "canvas" so a back press can pop it, and commitAllowingStateLoss avoids an
     * exception if the activity state was already saved.
     */
    public void showBai() {
        fl_canvas.setVisibility(View.VISIBLE);
        ChatRoomCanvasFragment chatRoomCanvasFragment = new ChatRoomCanvasFragment();
        Bundle bundle = new Bundle();
        bundle.putString("liveId", this.liveId);
        bundle.putString("liveNo", this.liveNo);
        bundle.putString("roomId", this.roomId);
        bundle.putBoolean("isCreate", this.isCreate);
        chatRoomCanvasFragment.setArguments(bundle);
        getActivity().getSupportFragmentManager().beginTransaction().addToBackStack("canvas").replace(R.id.fl_canvas, chatRoomCanvasFragment, "canvas").commitAllowingStateLoss();
    }

    private ListView lv_fils;
    /**
     * Filled by getFilecounts; positions in this list match the rows of lv_fils, which openPDF
     * relies on when a row is tapped.
     */
    private ArrayList<LiveFile> picslist;
    /**
     * nickName and name keep the profile fields from the most recent getUserInfo response; the
     * home page button passes them to DesActivity.
     */
    private String nickName;
    private String name;
    private ImageView iv_files_close;

    private ImageView iv_pdf_close;
    private PDFView pdf_livefile;
    private FrameLayout fl_pdf;
    private TextView tv_file_count;
    FrameLayout onlinepeople_layout;


    /**
     * PDF page listener registered in display; shows the current page over the total, so page 3 of
     * 12 appears as "3/12".
     */
    @Override
    public void onPageChanged(int page, int pageCount) {
        tv_file_count.setText(page + "/" + pageCount);
    }

    RelativeLayout framelayout;

    /**
     * Both fragments go into onlinepeople_layout; the online button refreshes onlinePeopleFragment
     * for the creator and swaps in a new ApplyForSpeechFragment for everyone else.
     */
    ApplyForSpeechFragment applyForSpeechFragment = null;
    OnlinePeopleFragment onlinePeopleFragment = null;

    /**
     * True when this user created the room; set by initLiveVideo and read by the online button,
     * the whiteboard and the speaker setup.
     */
    boolean isCreate = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers this fragment as the static instance before inflating, so getInstance can
        // return it as soon as the view is being built.
        chatRoomFragment = this;
        return inflater.inflate(R.layout.chat_room_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // findViews has to run first because the observers and delayed task registered next touch
        // the views it binds.
        findViews();
        setupPager();
        setupTabs();

        registerObservers(true);
        // Five seconds after startup, if no permission list has been saved by
        // saveMemberPermission, send a GET_STATUS request to the room through
        // requestPermissionMembers.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isPermissionInit) {
                    requestPermissionMembers();
                }
            }
        }, 5 * 1000);

        requestLivePermission();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The attached context must be a ChatRoomActivity that also implements VideoListener; any
        // other context makes these casts throw ClassCastException.
        activity = (ChatRoomActivity) context;
        videoListener = (VideoListener) context;
    }

    private void requestPermissionMembers() {
        LogUtil.d(TAG, "request permission members");

        // Broadcasts GET_STATUS as a custom chat-room message to roomId; it is sent from the
        // delayed startup check and when the creator's own client sees the creator enter the room.
        MsgHelper.getInstance().sendCustomMsg(roomId, MeetingOptCommand.GET_STATUS);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts polling the online user count; onPause and onDestroyView cancel the timer, so
        // each resume begins a fresh schedule.
        fetchOnlineCount();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled java.util.Timer cannot schedule new tasks, so the field is also set to null
        // and fetchOnlineCount creates a new Timer on the next resume.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onDestroy() {
        // Observers are removed before leaving the rooms so no meeting or AV callbacks reach this
        // fragment while it is being torn down.
        super.onDestroy();

        // 注销监听
        registerObservers(false);

        // 退出聊天室
        NIMClient.getService(ChatRoomService.class).exitChatRoom(roomId);
        // 清理缓存&注销监听&监听
        clearChatRoom();
        // Clears the static references only when they belong to this instance, so a newer fragment
        // keeps its avatar views and room name view.
        if (chatRoomFragment == this) {
            chatRoomFragment = null;
            avatarImageViews = null;
            roomNameText = null;
        }
    }

    /**
     * Does not leave directly; it shows a confirmation dialog and the leave work happens in its OK
     * action.
     */
    public void onBackPressed() {
        logoutChatRoom();
    }

    public void onKickOut() {
        LogUtil.d(TAG, "chat room do kick out");
        // Only finishes the activity; leaving the rooms and clearing the cache then follow through
        // onDestroy.
        activity.finish();

    }

    /**
     * Called from the gift list request's success callback after presentList is set, because
     * GiftAdapter is built from that list; options must already exist, which findViews ensures by
     * creating them before starting the request.
     */
    protected void findGiftLayout() {
        // gift_items
        giftLayout = (ViewGroup) findView(R.id.gift_layout);
        giftView = (GridView) findView(R.id.gift_grid_view);

        giftAnimationViewDown = (RelativeLayout) findView(R.id.gift_animation_view);
        giftAnimationViewUp = (RelativeLayout) findView(R.id.gift_animation_view_up);
        // Gift animations are played in two separate containers, one below and one above.
        giftAnimation = new GiftAnimation(options, giftAnimationViewDown, giftAnimationViewUp);
        sendGiftBtn = (Button) findView(R.id.send_gift_btn);
        sendGiftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendGift();
            }
        });
        //礼物  拿网络数据
        adapter = new GiftAdapter(options, presentList, getActivity());
        giftView.setAdapter(adapter);
        // Tapping the overlay hides it and clears the selection, so sendGift needs a new pick
        // before sending again.
        giftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                giftLayout.setVisibility(View.GONE);
                giftPosition = -1;
            }
        });
        giftView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getChildAt takes an index among the visible children, so the adapter position is
                // shifted by the first visible position: position 7 with first visible 4 is child
                // 3; a previous cell scrolled off screen returns null and is skipped.
                if (giftPosition != -1) {
                    View view1 = giftView.getChildAt(giftPosition - giftView.getFirstVisiblePosition());
                    if (view1 != null) {
                        ImageView iv_check = (ImageView) view1.findViewById(R.id.image_check);
                        iv_check.setVisibility(View.INVISIBLE);
                    }
                }
                // The tapped cell is on screen, so its child view exists and its check mark can be
                // shown directly.
                View view1 = giftView.getChildAt(position - giftView.getFirstVisiblePosition());
                ImageView iv_check = (ImageView) view1.findViewById(R.id.image_check);
                iv_check.setVisibility(View.VISIBLE);
                giftPosition = position;

            }
        });

    }

    /**
     * Index of the selected gift in presentList, or -1 when nothing is selected.
     */
    private int giftPosition = -1;

    private void sendGift() {
        // With no selection a toast asks the user to pick a gift and no request is sent.
        if (giftPosition == -1) {
            Toast.makeText(getActivity(), "请选择礼物", Toast.LENGTH_SHORT).show();
            return;
        }
        takeGiftCoin(giftPosition);
    }

    /**
     * Records the gift on the server, then, if returnInfo is "success", broadcasts a chat-room
     * text message carrying the gift index, lowers the locally shown gold balance and plays the
     * animation; any other returnInfo shows the server's errorInfo, and an HTTP failure is only
     * logged.
     */
    private void takeGiftCoin(final int giftPositions) {
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("paraToken", UserManager.getInstance().createToken());
        params.addBodyParameter("presentSendHis.presentId", presentList.get(giftPositions).id + "");
        params.addBodyParameter("presentSendHis.fromUser", DemoCache.getAccount());
        params.addBodyParameter("presentSendHis.toUser", creator);
        // The cost is sent as "0"; the cost of the gift is applied only to the local balance
        // below.
        params.addBodyParameter("presentSendHis.cost", "0");
        params.addBodyParameter("presentSendHis.liveId", liveId);
        params.addBodyParameter("presentSendHis.liveNo", liveNo);
        Log.e("httpUtilsddd", "presentId   " + giftPosition + "    fromUser  " + DemoCache.getAccount() + "  toUser      " + creator);
        Log.e("httpUtilsddd", "liveId   " + liveId + "    liveNo  " + liveNo);
        httpUtils.send(HttpRequest.HttpMethod.POST, Constant.SERVER + "/smtweb/live/sendPresent", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfos) {
                Gson gson1 = new Gson();
                Log.e("httpwwUtilsddd", "takeGiftCoin  - " + responseInfos.result);
                //  发送礼物
                try {
                    JSONObject jsonObject = new JSONObject(responseInfos.result);
                    if ("success".equals(jsonObject.getString("returnInfo"))) {

                        // The message text is the gift index followed by a fixed marker, so for
                        // index 2 the text starts with "200"; other clients read the gift from
                        // this text.
                        String giftTexts = giftPositions + "00_+*Present_00";
                        //                      给对方发送礼物请求
                        ChatRoomMessage message = ChatRoomMessageBuilder.createChatRoomTextMessage(roomId, giftTexts);
                        setMemberType(message);
                        NIMClient.getService(ChatRoomService.class).sendMessage(message, false);
                        // The balance is lowered only when it covers the cost: golds 50 with cost
                        // 20 becomes 30 and the label is updated, while golds 10 with cost 20
                        // leaves both the balance and the label unchanged.
                        if (UserManager.getInstance().getUser().golds >= GiftConstant.costs[giftPositions]) {
                            UserManager.getInstance().getUser().golds = UserManager.getInstance().getUser().golds - GiftConstant.costs[giftPositions];
                            gold_coincount_tv.setText("" + UserManager.getInstance().getUser().golds);
                        }

                        // The animation is played locally from the same message object that was
                        // sent to the room.
                        giftAnimation.showGiftAnimation(message);
                    } else {
                        String errorInfo = jsonObject.getString("errorInfo");
                        Toast.makeText(getActivity(), errorInfo, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.e("httpUtils", "takeGiftCoin   " + s);
            }
        });
    }

    /**
     * Looks up the current account in the member cache for this room; when a member with a member
     * type is found the message gets a remote extension {"type": value}, otherwise it is sent
     * without one.
     */
    private void setMemberType(ChatRoomMessage message) {
        Map<String, Object> ext = new HashMap<>();
        ChatRoomMember chatRoomMember = ChatRoomMemberCache.getInstance().getChatRoomMember(roomId, DemoCache.getAccount());
        if (chatRoomMember != null && chatRoomMember.getMemberType() != null) {
            ext.put("type", chatRoomMember.getMemberType().getValue());
            message.setRemoteExtension(ext);
        }
    }


    private void logoutChatRoom() {
        // On OK the creator asks the server to close the room and opens LiveFinishedActivity with
        // the room id, while any other user reports leaving through customerLeaveRoom; in both
        // cases the activity is then finished, which leads to onDestroy. Cancel does nothing.
        EasyAlertDialogHelper.createOkCancelDiolag(activity, null,
                getString(R.string.logout_confirm), getString(R.string.leave), getString(R.string.cancel), true,
                new EasyAlertDialogHelper.OnDialogActionListener() {
                    @Override
                    public void doCancelAction() {

                    }

                    @Override
                    public void doOkAction() {
                        //粗暴地直接退出
                        if (creator.equals(DemoCache.getAccount())) {
                            closeChatRoom();
                            Intent intent = new Intent(activity, LiveFinishedActivity.class);
                            intent.putExtra("roomId", roomId);
                            startActivity(intent);
                        } else {
                            customerLeaveRoom();
                        }
                        activity.finish();
                    }
                }).show();
    }

    /**
     * Posts the user, live id and live number to the exit endpoint; the response is parsed and
     * logged but a successful result triggers no further action, and the request may complete
     * after the activity has already been finished.
     */
    private void customerLeaveRoom() {
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("paraToken", UserManager.getInstance().createToken());
        params.addBodyParameter("userId", DemoCache.getAccount());
        params.addBodyParameter("liveId", liveId);
        params.addBodyParameter("liveNo", liveNo);
        Log.e("httpUtilsddd", "liveId   " + liveId + "    liveNo  " + liveNo);
        httpUtils.send(HttpRequest.HttpMethod.POST, Constant.SERVER + "/smtweb/live/exitLiveRoom", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfos) {
                Gson gson1 = new Gson();
                Log.e("htddtpUtilsddd", "takeGiftCoin  - " + responseInfos.result);
                try {
                    JSONObject jsonObject = new JSONObject(responseInfos.result);
                    if ("success".equals(jsonObject.getString("returnInfo"))) {
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.e("htddtpUtilsddd", "takeGiftCoin   " + s);
            }
        });
    }

    private void closeChatRoom() {
        // Asks the server to close roomId on behalf of creator; the outcome is only logged.
        ChatRoomHttpClient.getInstance().closeRoom(roomId, creator, new ChatRoomHttpClient.ChatRoomHttpCallback<String>() {
            @Override
            public void onSuccess(String s) {
                LogUtil.d(TAG, "close room success");
            }

            @Override
            public void onFailed(int code, String errorMsg) {
                LogUtil.d(TAG, "close room failed, code:" + code + ", errorMsg:" + errorMsg);
            }
        });
    }

    private void clearChatRoom() {
        LogUtil.d(TAG, "chat room do clear");

        // 退出房间
        AVChatManager.getInstance().leaveRoom(new AVChatCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                LogUtil.d(TAG, "leave channel success");
            }

            @Override
            public void onFailed(int code) {
                LogUtil.d(TAG, "leave channel failed, code:" + code);
            }

            @Override
            public void onException(Throwable throwable) {

            }
        });

        // 聊天室数据缓存清理
        ChatRoomMemberCache.getInstance().clearRoomCache(roomId);
    }

    /**
     * Binds every view, wires the click listeners, sets up image loading, starts the gift list
     * request and sets the file list click handler; it runs before initLiveVideo, so it cannot use
     * the room identifiers.
     */
    private void findViews() {

        dialog = (RelativeLayout) findView(R.id.dialog);
        fanButton = (Button) findView(R.id.follow_button);
        privateMessageBn = (Button) findView(R.id.private_message_button);
        homePagerButton = (Button) findView(R.id.homepager_button);

        dismiss_bn = (ImageView) findView(R.id.dismiss_bn);
        avatar = (AvatarImageView) findView(R.id.avataraa);
        nickname_Tv = (TextView) findView(R.id.nickname_textview);
        starTv = (TextView) findView(R.id.star);
        followTv = (TextView) findView(R.id.follow);
        coinTv = (TextView) findView(R.id.coin_tv);
        sexIv = (ImageView) findView(R.id.sex);
        gold_coincount_tv = (TextView) findView(R.id.gold_coincount_tv);

        captureSurface = (SurfaceView) findView(R.id.capture_preview);
        // Newer Android versions ignore this surface type, while older versions need it for camera
        // preview surfaces.
        captureSurface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        onlinepeople_layout = (FrameLayout) findView(R.id.onlinepeople_layout);

        messageframeLayout = (FrameLayout) findView(R.id.message_layout);

        framelayout = (RelativeLayout) findView(R.id.framelayout);

        masterVideoLayout = (ViewGroup) findView(R.id.master_video_layout);
        firstRightVideoLayout = (ViewGroup) findView(R.id.first_video_layout);
        secondLeftVideoLayout = (ViewGroup) findView(R.id.second_video_layout);
        thirdRightVideoLayout = (ViewGroup) findView(R.id.third_video_layout);

        ll_baiban = (LinearLayout) findView(R.id.ll_baiban);
        iv_baiban = (ImageButton) findView(R.id.ib_baiban);
        fl_canvas = (FrameLayout) findView(R.id.fl_canvas);

        payButton = (RelativeLayout) findView(R.id.pay_button);

        rl_lieve_file = (RelativeLayout) findView(R.id.rl_live_file);
        tv_live_filecount = (TextView) findView(R.id.tv_live_filecount);
        iv_files_close = (ImageView) findView(R.id.iv_file_close);
        AvatarImageView audience1_iv = (AvatarImageView) findView(R.id.audience1_iv);
        AvatarImageView audience2_iv = (AvatarImageView) findView(R.id.audience2_iv);
        AvatarImageView audience3_iv = (AvatarImageView) findView(R.id.audience3_iv);
        AvatarImageView audience4_iv = (AvatarImageView) findView(R.id.audience4_iv);
        AvatarImageView teacherAvi = (AvatarImageView) findView(R.id.teacher_aiv);
        // These two buttons use the no-argument listener, so their position is 0; the pay case
        // ignores it, while the fan button follows or unfollows the member at index 0 of
        // memberCache.
        payButton.setOnClickListener(new AvatarOnclockListener());
        fan_bn = (Button) findView(R.id.fan_bn);

        fan_bn.setOnClickListener(new AvatarOnclockListener());

        // Each avatar's listener gets the position of that avatar, and that position is later used
        // to index memberCache.
        teacherAvi.setOnClickListener(new AvatarOnclockListener(0));

        audience1_iv.setOnClickListener(new AvatarOnclockListener(1));
        audience2_iv.setOnClickListener(new AvatarOnclockListener(2));
        audience3_iv.setOnClickListener(new AvatarOnclockListener(3));
        audience4_iv.setOnClickListener(new AvatarOnclockListener(4));


        // Tapping the dialog background hides the profile dialog.
        dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.setVisibility(View.GONE);
            }
        });

        // The array order must match the positions given to the listeners above and the loop in
        // updateAvatar.
        avatarImageViews = new AvatarImageView[]{teacherAvi, audience1_iv, audience2_iv, audience3_iv, audience4_iv};
        recording_ll = (LinearLayout) findView(R.id.recording_ll);
        zhedang_ll = (LinearLayout) findView(R.id.zhedang_ll);
        gift_ll = (LinearLayout) findView(R.id.gift_ll);
        hangup_ll = (LinearLayout) findView(R.id.hangup_ll);
        // Slot index order used by showView and removeView: 0 is the first right layout, 1 the
        // second left, 2 the third right.
        viewLayouts[0] = firstRightVideoLayout;
        viewLayouts[1] = secondLeftVideoLayout;
        viewLayouts[2] = thirdRightVideoLayout;
        roomIdText = (TextView) findView(R.id.room_id);
        roomNameText = (TextView) findView(R.id.room_name);
        statusText = (TextView) findView(R.id.online_status);

        lv_fils = (ListView) findView(R.id.lv_files);
        ll_files = (LinearLayout) findView(R.id.ll_live_file);

        pdf_livefile = (PDFView) findView(R.id.pdf_file_pdf);
        iv_pdf_close = (ImageView) findView(R.id.iv_pdf_close);

        tv_file_count = (TextView) findView(R.id.tv_file_countent);
        fl_pdf = (FrameLayout) findView(R.id.fl_pdf);
        ImageButton hangup_button = (ImageButton) findView(R.id.hangup_button);
        hangup_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseSpeechType();
            }
        });
        giftButton = (ImageButton) findView(R.id.gift_button);

        // Shows the balance held by UserManager when the view is built; takeGiftCoin updates the
        // label after a gift is sent.
        gold_coincount_tv.setText("" + UserManager.getInstance().getUser().golds);
        giftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (giftLayout != null) {
                    giftLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        findView(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                framelayout.setVisibility(View.GONE);
            }
        });
        findView(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        peopleCountsTv = (TextView) findView(R.id.people_counts);
        findView(R.id.message_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses chatRoomMessageFragment, which exists only after initLiveVideo has created
                // it.
                chatRoomMessageFragment.keyboardRl.setVisibility(View.VISIBLE);
                chatRoomMessageFragment.messageEditText.setFocusableInTouchMode(true);
                chatRoomMessageFragment.messageEditText.requestFocus();
                chatRoomMessageFragment.startInputPannel();

            }
        });
        // The online people fragment is shown first; for a non-creator the online button replaces
        // it with an ApplyForSpeechFragment, and the onlinePeopleFragment field still points at
        // the replaced fragment.
        onlinePeopleFragment = new OnlinePeopleFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.onlinepeople_layout, onlinePeopleFragment).commit();
        findView(R.id.online_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (framelayout.getVisibility() == View.GONE) {
                    framelayout.setVisibility(View.VISIBLE);
                }
                // The creator calls onCurrent on the existing fragment instead of creating a new
                // one.
                if (isCreate) {
                    //查看列表
                    applyForSpeechFragment = null;
                    onlinePeopleFragment.onCurrent();
                } else {
                    applyForSpeechFragment = new ApplyForSpeechFragment();
                    getChildFragmentManager().beginTransaction().replace(R.id.onlinepeople_layout, applyForSpeechFragment).commit();
                }
            }
        });
        //切换摄像头按钮
        findView(R.id.camera_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AVChatManager.getInstance().switchCamera();
            }
        });

        // 初始化图片加载器
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(getActivity());
        ImageLoader.getInstance().init(configuration);
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        //礼物
        initPresent();
        iv_baiban.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBai();
            }
        });
        // Tapping the file counter shows the file list, and the close icon below hides it again.
        rl_lieve_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_files.setVisibility(View.VISIBLE);
            }
        });

        iv_files_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_files.setVisibility(View.GONE);
            }
        });
        // Closing the PDF container only hides it; the loaded document stays in the PDFView.
        iv_pdf_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fl_pdf.setVisibility(View.GONE);
            }
        });

        openPDF();
    }

    /**
     * The first argument is the target account and the second the current user's account, as the
     * private message button passes them; if the server reports success and resultFlag is true,
     * the target id is saved under "TeacherId" and a P2P session starts with true, if resultFlag
     * is false the session starts with false, and any other returnInfo or an HTTP failure starts
     * nothing.
     */
    private void isVideoorAudio(final String teacherId, final String userId) {
        String url = Constant.SERVER + "/smtweb/service/canDoImTalk";
        HttpUtils httpUtils = new HttpUtils();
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
                        if (jsonObject.getBoolean("resultFlag")) {
                            // The target account has to be numeric text because it is stored as an
                            // int with Integer.parseInt.
                            SharedPreferencesUtils.saveInt(MainActivity.getInstance(), "TeacherId", Integer.parseInt(teacherId));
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
     * Posts the member at memberCache index position as the star and the current account as the
     * fan to the given endpoint; only the checkIsFan response changes the fan button text, so
     * follow and unfollow calls depend on the caller having already switched the label.
     */
    public void fanOthers(int position, final String url) {
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        // position must be a valid index into the static memberCache list, which updateAvatar
        // replaces.
        params.addBodyParameter("userRelationFans.userStar", memberCache.get(position).getChatRoomMember().getAccount());
        params.addBodyParameter("userRelationFans.userFan", DemoCache.getAccount());
        httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfos) {
                Gson gson1 = new Gson();
                Log.e("httdsasddd", "takeGiftCoin  - " + responseInfos.result);
                try {
                    JSONObject jsonObjects = new JSONObject(responseInfos.result);
                    if ("success".equals(jsonObjects.getString("returnInfo"))) {
                        if (url.equals(Constant.SERVER + "/smtweb/relation/checkIsFan")) {
                            if (jsonObjects.getBoolean("isFan")) {
                                fanButton.setText("已关注");
                            } else {
                                fanButton.setText("关注");
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.e("httpUtils", "takeGiftCoin   " + s);
            }
        });


    }

    /**
     * Opens the coin purchase screen; the balance label here is not refreshed when it returns.
     */
    private void payGoldcoin() {
        Intent intent = new Intent(getActivity(), PayCoinActivity.class);
        startActivity(intent);
    }

    /**
     * Requests basic info, fan count and sent-gift total for the member at memberCache index
     * position; on success it keeps nickName and name for the home page button and fills the
     * profile dialog.
     */
    private void getUserInfo(final int position) {
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("paraToken", UserManager.getInstance().createToken());
        params.addBodyParameter("userId", memberCache.get(position).getChatRoomMember().getAccount());
        params.addBodyParameter("findInfoTypes", "find_basic_info,find_fans_num,find_present_sum");
        httpUtils.send(HttpRequest.HttpMethod.POST, Constant.SERVER + "/smtweb/service/findUserInfoByCustom", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfos) {
                Gson gson1 = new Gson();
                Log.e("httpffUtilsddd", "takeGiftCoin  - " + responseInfos.result);
                try {
                    JSONObject jsonObjects = new JSONObject(responseInfos.result);
                    Log.e("chatRoomUserInfo", responseInfos.result);
                    if ("success".equals(jsonObjects.getString("returnInfo"))) {
                        JSONObject jsonObject = jsonObjects.getJSONObject("userForService");
                        nickName = jsonObject.getString("nickName");
                        name = jsonObject.getString("name");
                        restoreOwnDialogData(position, jsonObject);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.e("httpUtils", "takeGiftCoin   " + s);
            }
        });

    }


    /**
     * 获取信息
     */
    private void restoreOwnDialogData(int position, JSONObject jsonObject) {
        try {
            // Fills the dialog in order: nickname, fanNum into starTv, starNum into followTv,
            // presentSendSum into coinTv, then the avatar from memberCache rather than from the
            // response; a missing key throws JSONException and stops the rest, so a missing fanNum
            // leaves the counts and avatar unchanged.
            nickname_Tv.setText(jsonObject.getString("nickName"));
            starTv.setText(jsonObject.getInt("fanNum") + "");
            followTv.setText(jsonObject.getInt("starNum") + "");
            coinTv.setText(jsonObject.getInt("presentSendSum") + "");
            Log.e("loadAvatarByUrl", "头像  " + memberCache.get(position).getChatRoomMember().getAvatar());
            avatar.loadAvatarByUrl(memberCache.get(position).getChatRoomMember().getAvatar());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * One listener type handles the follow, private message, home page, avatar, fan and pay
     * buttons by switching on the clicked view's id; position is the memberCache index it was
     * built with, 0 by default.
     */
    public class AvatarOnclockListener implements View.OnClickListener {
        private int position = 0;

        public AvatarOnclockListener() {
        }

        public AvatarOnclockListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.follow_button:
                    Log.e("onClick", "关注");
                    // The label is flipped before the request is sent, and the follow or
                    // cancel-follow endpoint is chosen from the label that was showing.
                    if (fanButton.getText().equals("关注")) {
                        fanButton.setText("已关注");
                        fanOthers(position, Constant.SERVER + "/smtweb/relation/doFan");
                    } else {
                        fanButton.setText("关注");
                        fanOthers(position, Constant.SERVER + "/smtweb/relation/cancelFan");
                    }

                    break;
                case R.id.private_message_button:
                    Log.e("onClick", "私信");
                    // Passes the tapped member's account as the target and the current account as
                    // the user.
                    isVideoorAudio(memberCache.get(position).getChatRoomMember().getAccount(), DemoCache.getAccount());
                    break;
                case R.id.homepager_button:
                    Log.e("onClick", "主页");
                    // The intent carries name and nickName from the last profile response and the
                    // avatar URL of the member at this position.
                    Intent intent = new Intent(getActivity(), DesActivity.class);
                    intent.putExtra("key", "others");
                    intent.putExtra("name", name);
                    intent.putExtra("nickName", nickName);
                    intent.putExtra("des", "des");
                    Log.e("appicon", memberCache.get(position).getChatRoomMember().getAvatar());
                    intent.putExtra("icon", memberCache.get(position).getChatRoomMember().getAvatar());
                    getActivity().startActivity(intent);
                    break;
                case R.id.teacher_aiv:
                case R.id.audience1_iv:
                case R.id.audience2_iv:
                case R.id.audience3_iv:
                case R.id.audience4_iv:
                    // Tapping an avatar shows the dialog, binds its buttons to this position
                    // through showOwnDialog, loads the profile, and asks checkIsFan to set the
                    // follow label.
                    dialog.setVisibility(View.VISIBLE);
                    // 获取信息
                    showOwnDialog(position);
                    getUserInfo(position);
                    fanOthers(position, Constant.SERVER + "/smtweb/relation/checkIsFan");
                    break;
                case R.id.fan_bn:
                    // Same optimistic toggle as the follow button, applied to the separate fan
                    // button for the member at index 0.
                    if (fan_bn.getText().equals("关注")) {
                        fan_bn.setText("已关注");
                        //关注对方
                        fanOthers(position, Constant.SERVER + "/smtweb/relation/doFan");
                    } else {
                        fan_bn.setText("关注");
                        //取消关注对方
                        fanOthers(position, Constant.SERVER + "/smtweb/relation/cancelFan");
                    }

                    break;
                case R.id.pay_button:
                    payGoldcoin();
                    break;
            }
        }
    }

    /**
     * A new listener is created on each call so the dialog's follow, private message and home page
     * buttons act on the avatar tapped most recently.
     */
    public void showOwnDialog(int position) {
        AvatarOnclockListener onClockListener = new AvatarOnclockListener(position);
        fanButton.setOnClickListener(onClockListener);
        privateMessageBn.setOnClickListener(onClockListener);
        homePagerButton.setOnClickListener(onClockListener);
        dismiss_bn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 初始化礼物
     */
    private void initPresent() {
        // A fresh RequestParams is used because initData adds the token to it before sending.
        final RequestParams param = new RequestParams();
        initData(param, Constant.SERVER + "/smtweb/live/queryPresentList");
    }

    /**
     * Adds the token and posts to url; on a "success" response it parses the body into
     * PresentStruct, stores presentList, builds the gift grid through findGiftLayout, and copies
     * each present's image URL, name and cost into the GiftConstant arrays at the same index the
     * grid uses.
     */
    private void initData(RequestParams params, String url) {
        params.addBodyParameter("paraToken", UserManager.getInstance().createToken());
        httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfos) {
                Gson gson = new Gson();
                Log.e("httpUtils", "onSuccess  - " + responseInfos.result);
                try {
                    JSONObject jsonObject = new JSONObject(responseInfos.result);
                    if ("success".equals(jsonObject.getString("returnInfo"))) {
                        PresentStruct presentStruct = gson.fromJson(responseInfos.result, PresentStruct.class);
                        Log.e("httpUtils", "onSuccess  ---------------------------  " + presentStruct.toString());
                        Log.e("httpUtils", " currentThread === ---      " + (Thread.currentThread() == Looper.getMainLooper().getThread()));
                        presentList = presentStruct.presentList;
                        findGiftLayout();
                        for (int i = 0; i < presentStruct.presentList.size(); i++) {
                            // The image URL is built from the present id, so a present with id 7
                            // points at the file named 7.png in that folder.
                            GiftConstant.imageUrls[i] = "http://present-data.example/media/present/small/" + presentStruct.presentList.get(i).id + ".png";
                            GiftConstant.titles[i] = presentStruct.presentList.get(i).presentName;
                            GiftConstant.costs[i] = presentStruct.presentList.get(i).cost;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.e("httpUtils", "onFailure----   " + s);
            }
        });
    }

    /**
     * Must run after the view exists because it calls findView; it stores the room and live
     * identifiers, shows the audience controls for non-creators, loads the file count, joins the
     * audio/video room with the front camera, and creates the chat message fragment.
     */
    public void initLiveVideo(final String roomId, String liveId, String liveNo, String channelName, final String creator, boolean isCreate, ModuleProxy moduleProxy) {
        Log.e("initLiveVideo", "  initLiveVideo     ");
        this.roomId = roomId;
        this.creator = creator;
        this.isCreate = isCreate;
        this.liveId = liveId;
        this.liveNo = liveNo;
        recording_ll = (LinearLayout) findView(R.id.recording_ll);
        zhedang_ll = (LinearLayout) findView(R.id.zhedang_ll);
        gift_ll = (LinearLayout) findView(R.id.gift_ll);
        // Non-creators see the gift and hang-up bars; for the creator they stay as the layout
        // defines them.
        if (isCreate == false) {

            gift_ll.setVisibility(View.VISIBLE);
            hangup_ll.setVisibility(View.VISIBLE);
        }
        getFilecounts(liveId, liveNo);
        AVChatOptionalConfig avChatOptionalConfig = new AVChatOptionalConfig();
        avChatOptionalConfig.setDefaultFrontCamera(true);
        if (isCreate) {// 房主
            // join channel
            avChatOptionalConfig.enableAudienceRole(false);
            ChatRoomMemberCache.getInstance().savePermissionMemberbyId(roomId, creator);
        } else {
            // join channel
            avChatOptionalConfig.enableAudienceRole(true);

        }
        AVChatManager.getInstance().joinRoom(roomId, AVChatType.VIDEO, avChatOptionalConfig, new AVChatCallback<AVChatData>() {
            @Override
            public void onSuccess(AVChatData avChatData) {
                LogUtil.d(TAG, "join channel success");
            }

            @Override
            public void onFailed(int i) {
                LogUtil.d(TAG, "join channel failed, code:" + i);
                // A failed join shows a client-timeout toast whatever the failure code was.
                Toast.makeText(activity, "客户端请求超时", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onException(Throwable throwable) {
            }
        });
        // The message fragment is given roomId and the creator's account under "create" and placed
        // in message_layout, replacing any earlier one.
        chatRoomMessageFragment = new ChatRoomMessageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("roomId", roomId);
        bundle.putString("create", creator);
        chatRoomMessageFragment.setArguments(bundle);
        getChildFragmentManager().beginTransaction().replace(R.id.message_layout, chatRoomMessageFragment).commit();

    }

    public void onOnlineStatusChanged(boolean isOnline) {
        // The offline notice is visible only while the connection is reported as down.
        statusText.setVisibility(isOnline ? View.GONE : View.VISIBLE);
    }

    /**
     * Asks for camera and microphone access; the result comes back through
     * onRequestPermissionsResult, which hands it to MPermission to call one of the annotated
     * methods below.
     */
    private void requestLivePermission() {
        MPermission.with(this)
                .addRequestCode(LIVE_PERMISSION_REQUEST_CODE)
                .permissions(LIVE_PERMISSIONS)
                .request();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // MPermission calls the method annotated with a matching request code, so the granted,
        // denied and never-ask handlers run from here.
        MPermission.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @OnMPermissionGranted(LIVE_PERMISSION_REQUEST_CODE)
    public void onLivePermissionGranted() {
        Toast.makeText(activity, "授权成功", Toast.LENGTH_SHORT).show();
    }

    @OnMPermissionDenied(LIVE_PERMISSION_REQUEST_CODE)
    public void onLivePermissionDenied() {
        // Lists every still-denied permission in a toast saying live streaming cannot start.
        List<String> deniedPermissions = MPermission.getDeniedPermissions(this, LIVE_PERMISSIONS);
        String tip = "您拒绝了权限" + MPermissionUtil.toString(deniedPermissions) + "，无法开启直播";
        Toast.makeText(activity, tip, Toast.LENGTH_SHORT).show();
    }

    @OnMPermissionNeverAskAgain(LIVE_PERMISSION_REQUEST_CODE)
    public void onLivePermissionDeniedAsNeverAskAgain() {
        // Splits the refused permissions into those blocked with never-ask-again and those that
        // can still be requested, since only the second group can be asked for later.
        List<String> deniedPermissions = MPermission.getDeniedPermissionsWithoutNeverAskAgain(this, LIVE_PERMISSIONS);
        List<String> neverAskAgainPermission = MPermission.getNeverAskAgainPermissions(this, LIVE_PERMISSIONS);


        StringBuilder sb = new StringBuilder();
        sb.append("无法开启直播，请到系统设置页面开启权限");
        sb.append(MPermissionUtil.toString(neverAskAgainPermission));
        // The second sentence is added only when some permission can still be asked for; with the
        // camera blocked and the microphone only denied, both lists appear.
        if (deniedPermissions != null && !deniedPermissions.isEmpty()) {
            sb.append(",下次询问请授予权限");
            sb.append(MPermissionUtil.toString(deniedPermissions));
        }
        Toast.makeText(activity, sb.toString(), Toast.LENGTH_LONG).show();
    }

    private void registerObservers(boolean register) {
        // One flag both registers and unregisters, so the observer set removed in onDestroy is the
        // same one added in onActivityCreated.
        AVChatManager.getInstance().observeAVChatState(this, register);
        ChatRoomMemberCache.getInstance().registerMeetingControlObserver(meetingControlObserver, register);
        ChatRoomMemberCache.getInstance().registerRoomMemberChangedObserver(roomMemberChangedObserver, register);
    }

    private ChatRoomMessageFragment chatRoomMessageFragment;

    // chat room control
    ChatRoomMemberCache.MeetingControlObserver meetingControlObserver = new ChatRoomMemberCache.MeetingControlObserver() {
        @Override
        public void onAccept(String roomId) {
            // checkRoom returns true for an event from another room or while roomId is unset, and
            // each handler returns early in that case; an accepted request opens the speech type
            // dialog.
            if (checkRoom(roomId)) return;

            chooseSpeechType();
        }

        @Override
        public void onReject(String roomId) {
            if (checkRoom(roomId)) return;
        }

        @Override
        public void onPermissionResponse(final String roomId, List<String> permissionMems) {
            // 所有人收到这个消息
            if (checkRoom(roomId)) return;

            // Each account in the response is saved as a permission member and given a speaker
            // slot if a slot is free and its video surface exists.
            for (String account : permissionMems) {
                ChatRoomMemberCache.getInstance().savePermissionMemberbyId(roomId, account);
                onVideoOn(account);
            }
        }

        @Override
        public void onSendMyPermission(String roomId, String account) {
            // 仅主播收到这个消息
            if (checkRoom(roomId)) return;

            // Replies to the asking account with a P2P STATUS_RESPONSE naming this user, but only
            // when this user holds speaking permission in the cache.
            if (ChatRoomMemberCache.getInstance().hasPermission(roomId, DemoCache.getAccount())) {
                List<String> permissionAccounts = new ArrayList<>(1);
                permissionAccounts.add(DemoCache.getAccount());
                MsgHelper.getInstance().sendP2PCustomNotification(roomId, MeetingOptCommand.STATUS_RESPONSE.getValue(), account, permissionAccounts);
            }
        }

        @Override
        public void onSaveMemberPermission(String roomId, List<String> accounts) {
            // 仅主播收到这个消息
            if (checkRoom(roomId)) return;

            // Saving the list marks the permission state as initialised, which stops the delayed
            // status request, and then updates the video slots.
            saveMemberPermission(accounts);
        }

        // 仅主播收到这个通知
        @Override
        public void onHandsUp(String roomId, String account) {
            if (checkRoom(roomId)) return;

            // Pre-increment shows the new total, so the first raised hand turns 0 into "1"; the
            // same account raising its hand twice counts twice.
            peopleCountsTv.setText(++upHandsCounts + "");
            ChatRoomMemberCache.getInstance().saveMemberHandsUpDown(roomId, account, true);
            onTabChange(true);
        }

        // 仅主播收到这个通知
        @Override
        public void onHandsDown(String roomId, String account) {
            if (checkRoom(roomId)) return;
            // Decrements without a lower bound, so a hands-down with no matching hands-up can show
            // a negative count.
            --upHandsCounts;
            peopleCountsTv.setText(upHandsCounts + "");
            ChatRoomMemberCache.getInstance().saveMemberHandsUpDown(roomId, account, false);
        }

        @Override
        public void onStatusNotify(String roomId, List<String> accounts) {
            // 全体收到这个通知
            if (checkRoom(roomId)) return;

            // Status notifications use the same diff as other permission lists: speakers are
            // added, kept or removed and their slots updated.
            onPermissionChange(accounts);
        }


    };
    /**
     * Number of raised hands shown in peopleCountsTv, changed only by onHandsUp and onHandsDown.
     */
    int upHandsCounts = 0;

    private void fetchOnlineCount() {
        // Reuses a live timer when one exists and otherwise creates one, so the polling survives
        // until onPause cancels it.
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                NIMClient.getService(ChatRoomService.class).fetchRoomInfo(roomId).setCallback(new RequestCallback<ChatRoomInfo>() {
                    @Override
                    public void onSuccess(ChatRoomInfo param) {
                        // Writes the count followed by "人" into roomIdText, so 12 online users
                        // appear as "12人".
                        roomIdText.setText(String.format("%s人", String.valueOf(param.getOnlineUserCount())));
                    }

                    @Override
                    public void onFailed(int code) {
                        LogUtil.d(TAG, "fetch room info failed:" + code);
                    }

                    @Override
                    public void onException(Throwable exception) {
                        LogUtil.d(TAG, "fetch room info exception:" + exception);
                    }
                });
            }
        }, 5 * 1000, 5 * 1000);
    }

    /**
     * Non-null only between fetchOnlineCount and the next onPause or onDestroyView.
     */
    Timer timer = null;

    // 聊天室成员进出
    ChatRoomMemberCache.RoomMemberChangedObserver roomMemberChangedObserver = new ChatRoomMemberCache.RoomMemberChangedObserver() {
        @Override
        public void onRoomMemberIn(ChatRoomMember member) {
            // If the new member is the creator, their video is moved into the master layout when a
            // render surface is available.
            onMasterJoin(member.getAccount());
            // 主播把当前有权限的成员告知新进入的成员
            if (DemoCache.getAccount().equals(creator) && !member.getAccount().equals(DemoCache.getAccount())) {
                // The creator's client sends the current permission list to each other newcomer,
                // so late joiners learn who may speak.
                MsgHelper.getInstance().sendP2PCustomNotification(roomId, MeetingOptCommand.ALL_STATUS.getValue(), member.getAccount(), ChatRoomMemberCache.getInstance().getPermissionMems(roomId));
            }
            // Every client resets its own hands-up flag when the creator enters.
            if (member.getAccount().equals(creator)) {
                ChatRoomMemberCache.getInstance().saveMyHandsUpDown(roomId, false);
            }
            // When the creator's own client sees the creator enter, it clears all raised hands and
            // asks the room for its status again.
            if (member.getAccount().equals(creator) && DemoCache.getAccount().equals(creator)) {
                ChatRoomMemberCache.getInstance().clearAllHandsUp(roomId);
                requestPermissionMembers();
            }
        }

        @Override
        public void onRoomMemberExit(ChatRoomMember member) {
            // On the creator's client a leaving member's raised hand is removed.
            if (DemoCache.getAccount().equals(creator)) {
                ChatRoomMemberCache.getInstance().removeHandsUpMem(roomId, member.getAccount());
            }
            // The creator leaving empties the master layout; a permitted member leaving loses
            // permission and its slot, and the creator's client then broadcasts ALL_STATUS to the
            // room.
            if (member.getAccount().equals(creator)) {
                masterVideoLayout.removeAllViews();
            } else if (ChatRoomMemberCache.getInstance().hasPermission(roomId, member.getAccount())) {
                // 有权限的成员离开，下麦
                ChatRoomMemberCache.getInstance().removePermissionMem(roomId, member.getAccount());
                onVideoOff(member.getAccount());
                if (DemoCache.getAccount().equals(creator) && !member.getAccount().equals(DemoCache.getAccount())) {
                    MsgHelper.getInstance().sendCustomMsg(roomId, MeetingOptCommand.ALL_STATUS);
                }
            }
        }
    };

    private boolean checkRoom(String roomId) {

        // True means "ignore this event": with own room "100", an event for "200" returns true,
        // and with no own room set every event returns true.
        return TextUtils.isEmpty(this.roomId) || !this.roomId.equals(roomId);
    }

    private void chooseSpeechType() {
        CharSequence[] items = {"语音", "视频"};
        boolean[] checkedStates = new boolean[]{true, true};
        if (ChatRoomMemberCache.getInstance().isMyHandsUp(roomId)) {
        }
        // Builds a dialog with voice and video checkboxes and a confirm and a hang-up button.
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.chatroom_speechdialog_item, null);
        alertDialog.setView(view);
        final CheckBox voice_cb = (CheckBox) view.findViewById(R.id.voice_cb);
        final CheckBox video_cb = (CheckBox) view.findViewById(R.id.video_cb);
        Button hangup_bn = (Button) view.findViewById(R.id.hangup_bn);
        Button OK_bn = (Button) view.findViewById(R.id.OK_bn);
        OK_bn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without speaking permission the OK button only closes the dialog; with it the
                // user leaves the audience role and each unchecked box mutes that stream, so an
                // unchecked video box sends audio only.
                if (!ChatRoomMemberCache.getInstance().hasPermission(roomId, DemoCache.getAccount())) {
                    alertDialog.dismiss();
                } else {
                    AVChatManager.getInstance().enableAudienceRole(false);
                    if (!voice_cb.isChecked()) {
                        AVChatManager.getInstance().muteLocalAudio(true);
                    } else {
                        AVChatManager.getInstance().muteLocalAudio(false);
                    }

                    if (!video_cb.isChecked()) {
                        AVChatManager.getInstance().muteLocalVideo(true);
                    } else {
                        AVChatManager.getInstance().muteLocalVideo(false);
                    }
                    alertDialog.dismiss();
                }
            }
        });
        hangup_bn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a fixed text message to the room with the member type attached, then
                // returns this user to the audience role.
                String giftText = "llllyyyyllllhhhhnnnn";
                ChatRoomMessage message = ChatRoomMessageBuilder.createChatRoomTextMessage(roomId, giftText);
                setMemberType(message);
                NIMClient.getService(ChatRoomService.class).sendMessage(message, false);
                AVChatManager.getInstance().enableAudienceRole(true);
                // Both streams are unmuted so the next time the user speaks no earlier mute
                // carries over.
                AVChatManager.getInstance().muteLocalAudio(false);
                AVChatManager.getInstance().muteLocalVideo(false);
                // Frees this user's own speaker slot locally.
                onVideoOff(DemoCache.getAccount());
                alertDialog.dismiss();
            }
        });
        alertDialog.setCancelable(true);
        alertDialog.show();

    }

    public void onTabChange(boolean show) {
        // Builds a reminder item with id 1 whose indicator follows show, and looks up the chat
        // room tab for that reminder id.
        ReminderItem handsUpItem = new ReminderItem(1);
        handsUpItem.setIndicator(show);
        ChatRoomTab.fromReminderId(handsUpItem.getId());
    }


    private void saveMemberPermission(List<String> accounts) {
        // 初始化权限图像
        isPermissionInit = true;

        // 播放权限内成员视频
        onPermissionChange(accounts);
    }

    private void setupPager() {
    }

    private void setupTabs() {
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        selectPage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Stores the pager's scroll state; the state constants are described on the field.
        scrollState = state;
    }


    private void selectPage(int page) {

        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
        }
    }


    /**
     * The empty AVChatStateObserver callbacks here and below are required by the interface and
     * take no action.
     */
    @Override
    public void onTakeSnapshotResult(String account, boolean success, String file) {

    }

    @Override
    public void onConnectionTypeChanged(int netType) {

    }

    @Override
    public void onLocalRecordEnd(String[] strings, int i) {

    }

    @Override
    public void onFirstVideoFrameAvailable(String account) {
    }

    @Override
    public void onVideoFpsReported(String account, int fps) {

    }

    @Override
    public void onJoinedChannel(int code, String audioFile, String videoFile) {

    }

    @Override
    public void onLeaveChannel() {

    }

    @Override
    public void onUserJoined(String account) {
        // The creator's surface goes to the master layout, and any other permitted member goes
        // into a free speaker slot.
        onMasterJoin(account);
        if (ChatRoomMemberCache.getInstance().hasPermission(roomId, account) && !account.equals(creator)) {
            onVideoOn(account);
        }
    }


    @Override
    public void onUserLeave(String account, int event) {
        // A permitted non-creator frees its slot and the creator clears the master layout; the
        // account then loses permission whatever its role, and the activity is notified.
        if (ChatRoomMemberCache.getInstance().hasPermission(roomId, account) && !account.equals(creator)) {
            onVideoOff(account);
        } else if (account.equals(creator)) {
            masterVideoLayout.removeAllViews();
        }
        ChatRoomMemberCache.getInstance().removePermissionMem(roomId, account);
        videoListener.onUserLeave(account);
    }


    @Override
    public void onProtocolIncompatible(int i) {

    }

    @Override
    public void onDisconnectServer() {

    }

    @Override
    public void onNetworkQuality(String user, int quality) {

    }

    @Override
    public void onCallEstablished() {
        // 创建者进入界面
        onMasterJoin(DemoCache.getAccount());
    }


    @Override
    public void onDeviceEvent(String s, int i, String s1) {

    }


    /**
     * Only the creator's video goes to the master layout; if the SDK has no render surface for the
     * account yet, nothing is added.
     */
    private void onMasterJoin(String account) {
        // 如果有主画面，则先移除；再加入主画面
        Log.e("createRoom", account + "  ==   " + creator);
        if (account.equals(creator)) {
            SurfaceView surfaceView = AVChatManager.getInstance().getSurfaceRender(account);
            if (surfaceView != null) {
                addIntoMasterPreviewLayout(surfaceView);
            }
        }
    }

    private void addIntoMasterPreviewLayout(SurfaceView surfaceView) {
        // A View can have only one parent, so the surface is detached from any earlier layout
        // before being added here.
        if (surfaceView.getParent() != null) {
            ((ViewGroup) surfaceView.getParent()).removeView(surfaceView);
        }

        masterVideoLayout.addView(surfaceView);
        // Media-overlay ordering draws this surface above other surface views in the window, such
        // as the capture preview.
        surfaceView.setZOrderMediaOverlay(true);
    }


    /**
     * Compares the cached permission list with the new one: accounts in both keep permission and
     * are shown, accounts only in the cache lose permission and their slot, and accounts only in
     * the new list are saved and shown.
     */
    public void onPermissionChange(List<String> permissionAccounts) {

        // A snapshot is taken so both loops work from the list as it was before this update.
        List<String> oldPermissionCache = new ArrayList<>();
        if (ChatRoomMemberCache.getInstance().getPermissionMems(roomId) != null) {
            oldPermissionCache.addAll(ChatRoomMemberCache.getInstance().getPermissionMems(roomId));
        }

        for (String account : oldPermissionCache) {
            // The creator is skipped here, so the creator's permission is never removed by this
            // diff.
            if (account.equals(creator)) {
                continue;
            }

            if (permissionAccounts.contains(account)) {
                // 之前有权限，且现在还有权限，那么缓存数据更新
                ChatRoomMemberCache.getInstance().savePermissionMemberbyId(roomId, account);
                onVideoOn(account);
            } else {
                // 之前有权限，但现在没有权限，下麦
                ChatRoomMemberCache.getInstance().removePermissionMem(roomId, account);
                onVideoOff(account);
            }
        }

        // 之前没权限，但是现在有权限
        permissionAccounts.removeAll(oldPermissionCache);
        for (String account : permissionAccounts) {

            ChatRoomMemberCache.getInstance().savePermissionMemberbyId(roomId, account);
            // The creator is saved as a permission member but stays in the master layout instead
            // of a speaker slot.
            if (!account.equals(creator)) {
                onVideoOn(account);
            }
        }
    }


    /**
     * Reads this room's slot map or starts an empty one, places the account, then stores the map
     * back so a new map is kept in the cache.
     */
    public void onVideoOn(String account) {
        Map<Integer, String> imageMap = ChatRoomMemberCache.getInstance().getImageMap(roomId);
        if (imageMap == null) {
            imageMap = new HashMap<>();
        }
        showView(imageMap, account);
        ChatRoomMemberCache.getInstance().saveImageMap(roomId, imageMap);
    }

    /**
     * 展示视图
     *
     * @param imageMap
     * @param account
     */
    private void showView(Map<Integer, String> imageMap, String account) {

        // Skips an account already in a slot and stops when all three slots are used.
        if (imageMap.containsValue(account) || imageMap.size() >= 3) {
            return;
        }
        // Takes the lowest free slot: with {0: A, 2: C}, account B goes to slot 1; if the SDK has
        // no surface for B, the slot stays free and the loop still stops.
        for (int i = 0; i < 3; i++) {
            if (imageMap.containsKey(i)) {
                continue;
            } else {
                SurfaceView surfaceView = AVChatManager.getInstance().getSurfaceRender(account);
                if (surfaceView != null) {
                    imageMap.put(i, account);
                    addIntoPreviewLayout(surfaceView, viewLayouts[i]);
                }
                break;
            }
        }
    }


    private void addIntoPreviewLayout(SurfaceView surfaceView, ViewGroup viewLayout) {
        // A null surface is ignored, and a surface with a parent is detached first because a View
        // can have only one parent.
        if (surfaceView == null) {
            return;
        }
        if (surfaceView.getParent() != null) {
            ((ViewGroup) surfaceView.getParent()).removeView(surfaceView);
        }

        surfaceView.setZOrderMediaOverlay(true);
        // Placing the surface on top of the window keeps the speaker video visible above the
        // master video and other views.
        surfaceView.setZOrderOnTop(true);
        viewLayout.addView(surfaceView);
    }


    public void onVideoOff(String account) {
        Map<Integer, String> imageMap = ChatRoomMemberCache.getInstance().getImageMap(roomId);
        // Without a slot map for the room there is nothing on screen to remove.
        if (imageMap != null) {
            removeView(imageMap, account);
        }
    }

    /**
     * 删除View
     *
     * @param imageMap
     * @param account
     */
    private void removeView(Map<Integer, String> imageMap, String account) {
        // Iterator.remove deletes the entry during iteration without a
        // ConcurrentModificationException; the loop stops at the first match since showView never
        // stores one account in two slots.
        for (Iterator<Map.Entry<Integer, String>> iterator = imageMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Integer, String> next = iterator.next();
            if (next.getValue().equals(account)) {
                viewLayouts[next.getKey()].removeAllViews();
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Static list of online members set by updateAvatar; positions in it are the positions the
     * avatar listeners and the profile dialog use.
     */
    private static List<OnlinePeopleAdapter.OnlinePeopleItem> memberCache = new ArrayList<>();

    public static void updateAvatar(List<OnlinePeopleAdapter.OnlinePeopleItem> memberCache) {
        // The list is stored even when no views exist, so a later dialog still finds the members.
        ChatRoomFragment.memberCache = memberCache;
        if (avatarImageViews == null) {
            return;
        }
        // Shows the first five members and hides the remaining avatar views, so three members make
        // views 0 to 2 visible and 3 and 4 invisible.
        for (int i = 0; i < 5; i++) {
            if (i < memberCache.size()) {
                Log.e("memberCachess", memberCache.get(i).getChatRoomMember().getAccount() + memberCache.get(i).getChatRoomMember().getNick());
                avatarImageViews[i].setVisibility(View.VISIBLE);
                avatarImageViews[i].loadAvatarByUrl(memberCache.get(i).getChatRoomMember().getAvatar());
            } else {
                avatarImageViews[i].setVisibility(View.INVISIBLE);

            }
        }

    }


    /**
     * Posts the live id and number; on a "success" response it parses fileList into picslist with
     * Gson, shows the file count and refreshes the list, while a failure leaves the counter
     * unchanged.
     */
    public void getFilecounts(String liveId, String liveNo) {
        String url = Constant.SERVER + "/smtweb/live/queryLiveFiles";
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("paraToken", UserManager.getInstance().createToken());
        requestParams.addBodyParameter("liveId", liveId);
        requestParams.addBodyParameter("liveNo", liveNo);
        requestParams.addBodyParameter("appType", "android");
        httpUtils.send(HttpRequest.HttpMethod.POST, url, requestParams, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfos) {
                Gson gson = new Gson();
                try {
                    JSONObject jsonObject = new JSONObject(responseInfos.result);
                    if ("success".equals(jsonObject.getString("returnInfo"))) {
                        JSONArray jsonArray = jsonObject.getJSONArray("fileList");
                        picslist = gson.fromJson(jsonArray.toString(), new TypeToken<ArrayList<LiveFile>>() {
                        }.getType());
                        tv_live_filecount.setText("" + picslist.size());
                        refreshUI(picslist, getActivity());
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

    private void refreshUI(ArrayList<LiveFile> list, Context context) {
        // A new adapter is set each time, replacing any earlier file list.
        LiveFileAdapter liveFileAdapter = new LiveFileAdapter(list, context);
        lv_fils.setAdapter(liveFileAdapter);
    }

    private void openPDF() {
        // Tapping a row hides the file list, shows the PDF container and looks for the local copy
        // of that file.
        lv_fils.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                picslist.get(position);
                ll_files.setVisibility(View.GONE);
                fl_pdf.setVisibility(View.VISIBLE);
                isexistFile(picslist.get(position).getFileName());
            }
        });
    }

    /**
     * Looks for the file under pdf/download in the app's private files folder first, then on
     * external storage; a file named "notes" is looked up as notes.pdf in each, and when neither
     * exists a toast asks the user to download it while the PDF container stays visible.
     */
    private void isexistFile(String pdfName) {
        String appurl = getActivity().getApplicationContext().getFilesDir().getAbsolutePath() + "/pdf/download/" + pdfName + ".pdf";
        String sdkurl = Environment.getExternalStorageDirectory().getAbsolutePath() + "/pdf/download/" + pdfName + ".pdf";
        File file = new File(appurl);
        File file1 = new File(sdkurl);
        if (file.exists()) {
            display(file);
        } else if (file1.exists()) {
            display(file1);
        } else {

            Toast.makeText(getActivity(), "该文件没有被下载，请下载", Toast.LENGTH_SHORT).show();
        }
    }

    private void display(File file) {
        // Opens the file with 1 as the default page and registers this fragment as the page
        // listener, so onPageChanged keeps the page counter current.
        pdf_livefile.fromFile(file).defaultPage(1).onPageChange(this).load();
    }
}
