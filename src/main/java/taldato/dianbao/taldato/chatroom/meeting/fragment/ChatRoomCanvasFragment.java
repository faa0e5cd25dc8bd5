/*
 * Shows a shared whiteboard for a chat-room live session: a TuyaView drawing surface over a
 * background image picked from a list of file pictures fetched by HTTP POST. onCreateView
 * registers the room message observers, reads the arguments (liveId, liveNo, roomId, isCreate),
 * builds the views and drawing surface, then loads the picture list and wires the buttons. Only
 * when isCreate is true are the tool buttons shown and the surface enabled. Each page, undo and
 * redo button acts locally and broadcasts a text marker to the room. Incoming room messages replay
 * those markers and stroke coordinate lists onto the same TuyaView and background, and
 * onDestroyView removes both observers.
 */
package taldato.dianbao.taldato.chatroom.meeting.fragment;

import taldato.dianbao.bean.Constant;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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
import com.netease.nimlib.sdk.chatroom.ChatRoomMessageBuilder;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.sdk.chatroom.ChatRoomServiceObserver;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import taldato.dianbao.R;
import taldato.dianbao.bean.LiveFile;
import taldato.dianbao.taldato.chatroom.meeting.helper.ChatRoomMemberCache;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.view.TuyaView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天室画板
 */
public class ChatRoomCanvasFragment extends Fragment {
    /**
     * Root layout inflated in onCreateView; every findViewById lookup in initView goes through it.
     */
    private View view;
    private FrameLayout fl_canvs;
    /**
     * Set in initTuYa from the default display; used to scale incoming stroke coordinates and by
     * the animation helpers.
     */
    private int screenWidth;
    private int screenHeight;
    private String roomId;
    /**
     * Read from the "isCreate" argument; chooses between the editable toolbar and surface and a
     * view-only canvas.
     */
    private boolean isCreate;
    /**
     * Starts empty and is replaced as a whole by the server response; each index into it, from the
     * local buttons or from incoming page messages, is checked against its current size.
     */
    private ArrayList<LiveFile> picslist = new ArrayList<LiveFile>();
    private DisplayImageOptions options;

    private ImageView iv_canvs_bg;
    /**
     * Index of the background shown by the local up/down buttons; incoming page messages change
     * the image but not this value.
     */
    private int picIndex = 0;
    private TuyaView tuyaView;
    private RelativeLayout ll_cavs;
    private String liveId;
    private String liveNo;
    private ImageView iv_canvas_add;
    private ImageView tv_canvas_up;
    private ImageView tv_canvas_down;
    private ImageView tv_canvas_cancel;
    private ImageView tv_canvas_del;
    /**
     * Mirrors whether the four tool buttons are visible; starts true, matching the VISIBLE state
     * initView sets for creators.
     */
    private boolean isShow = true;
    private ImageView iv_canvas_close;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: registers runs before initView, so messages can arrive before tuyaView
        // exists, and the observer drops them until then. initView must run before initData
        // because initData attaches listeners to the views it looks up.
        view = inflater.inflate(R.layout.item_canvas, null);
        registers();
        initView();
        initData();
        return view;
    }

    private void initView() {
        // Arguments are read first because isCreate drives the visibility below and roomId is
        // passed into TuyaView by initTuYa.
        getLiveIdNo();
        ll_cavs = (RelativeLayout) view.findViewById(R.id.ll_cavas);
        fl_canvs = (FrameLayout) view.findViewById(R.id.fl_boardcontainer);
        iv_canvs_bg = (ImageView) view.findViewById(R.id.iv_canvs_bg);
        iv_canvas_add = (ImageView) view.findViewById(R.id.iv_canvas_add);
        tv_canvas_up = (ImageView) view.findViewById(R.id.tv_canvas_up);
        tv_canvas_down = (ImageView) view.findViewById(R.id.tv_canvas_down);
        tv_canvas_cancel = (ImageView) view.findViewById(R.id.tv_canvas_cancel);
        tv_canvas_del = (ImageView) view.findViewById(R.id.tv_canvas_del);
        iv_canvas_close = (ImageView) view.findViewById(R.id.iv_canvas_close);
        // Viewers get none of the five controls, so the add button's toggle can't be reached for
        // them.
        if (isCreate) {
            iv_canvas_add.setVisibility(View.VISIBLE);
            tv_canvas_up.setVisibility(View.VISIBLE);
            tv_canvas_down.setVisibility(View.VISIBLE);
            tv_canvas_cancel.setVisibility(View.VISIBLE);
            tv_canvas_del.setVisibility(View.VISIBLE);
        }else{
            iv_canvas_add.setVisibility(View.GONE);
            tv_canvas_up.setVisibility(View.GONE);
            tv_canvas_down.setVisibility(View.GONE);
            tv_canvas_cancel.setVisibility(View.GONE);
            tv_canvas_del.setVisibility(View.GONE);
        }

        initTuYa();
    }

    private void getLiveIdNo() {
        // Needs arguments set by the caller; a missing "isCreate" reads as false, which makes the
        // fragment view-only.
        liveId = getArguments().getString("liveId");
        liveNo = getArguments().getString("liveNo");
        roomId = getArguments().getString("roomId");
        isCreate = getArguments().getBoolean("isCreate");
    }

    /**
     * Builds the image options before the picture request is sent, so the first background load
     * already has its placeholders, then wires the buttons.
     */
    private void initData() {
        //画板背景（默认）
        initImageLoader();
        //请求画板列表
        getPictureLoader();
        //画板的点击事件
        canvasClick();
        //点击切换工具按钮的显示
        iv_canvas_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the four tool buttons between GONE and VISIBLE and records the
                // new state in isShow.
                if (isShow) {
                    tv_canvas_up.setVisibility(View.GONE);
                    tv_canvas_down.setVisibility(View.GONE);
                    tv_canvas_cancel.setVisibility(View.GONE);
                    tv_canvas_del.setVisibility(View.GONE);
                    isShow = false;
                } else {
                    tv_canvas_up.setVisibility(View.VISIBLE);
                    tv_canvas_down.setVisibility(View.VISIBLE);
                    tv_canvas_cancel.setVisibility(View.VISIBLE);
                    tv_canvas_del.setVisibility(View.VISIBLE);
                    isShow = true;
                }
            }
        });

    }


    /**
     * Posts the login token, liveId and liveNo to queryLiveFilePics. When returnInfo is "success",
     * the fileList array is parsed by Gson into LiveFile objects and the first file path becomes
     * the background. Any other returnInfo, a JSONException or onFailure leaves picslist as it
     * was.
     */
    private void getPictureLoader() {
        HttpUtils httpUtils = new HttpUtils();
        String url = Constant.SERVER + "/smtweb/live/queryLiveFilePics";
        RequestParams params = new RequestParams();
        //paraToken：登录token
        //liveId：直播课室Id
        //liveNo：直播ID

        params.addBodyParameter("paraToken", UserManager.getInstance().createToken());
        params.addBodyParameter("liveId", liveId);
        params.addBodyParameter("liveNo", liveNo);
        httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(responseInfo.result);
                    Gson gson = new Gson();
                    Log.e("getPictureLoader", responseInfo.result.toString());
                    if ("success".equals(jsonObject.getString("returnInfo"))) {
                        JSONArray jsonArray = jsonObject.getJSONArray("fileList");
                        picslist = gson.fromJson(jsonArray.toString(),
                                new TypeToken<ArrayList<LiveFile>>() {
                                }.getType());

                        // Guards get(0); an empty fileList keeps whatever the ImageView already
                        // showed. picIndex isn't reset here, so it starts at 0 only from its
                        // initial value.
                        if (!picslist.isEmpty()) {
                            ImageLoader.getInstance().displayImage(picslist.get(0).getFilePath(), iv_canvs_bg, options);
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
     * Passes the full display size and roomId to TuyaView, which is added to fl_canvs; the same
     * width and height later scale incoming points. Only the creator gets a focused, enabled view
     * with pen size 15 and color 1.
     */
    private void initTuYa() {
//        获取屏幕的长和宽
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        Log.e("screenwidthheight", screenWidth + ":::" + screenHeight);
        tuyaView = new TuyaView(getActivity(), screenWidth, screenHeight, roomId);
        fl_canvs.addView(tuyaView);
        //只有创建者可以可以使用笔划
        if (isCreate) {
            tuyaView.setFocusable(true);
            tuyaView.setEnabled(true);
            tuyaView.requestFocus();
            //画笔粗细
            tuyaView.selectPaintSize(15);
            //画笔颜色
            tuyaView.selectPaintColor(1);
        } else {
            tuyaView.setFocusable(false);
            tuyaView.setEnabled(false);
        }
    }

    private void canvasClick() {

        iv_canvas_close.setOnClickListener(new View.OnClickListener(

        ) {
            @Override
            public void onClick(View v) {
                // Close pops the activity's fragment back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        tv_canvas_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With 3 pictures and picIndex 2, a tap makes 3, which is clamped back to 2, and
                // nothing is displayed or sent. With an empty list the clamp gives -1, and the
                // next up tap brings it back to 0.
                picIndex++;
                if (picIndex >= picslist.size()) {
                    picIndex = picslist.size() - 1;
                } else {
                    ImageLoader.getInstance().displayImage(picslist.get(picIndex).getFilePath(), iv_canvs_bg, options);
                    // Sends e.g. "______Next ;1"; receivers split on ';' and read the number after
                    // it as an absolute page index.
                    sendMessage("______Next ;" + picIndex);
                }
            }
        });

        tv_canvas_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At 0 a tap gives -1, which is clamped to 0 without redisplaying or sending.
                picIndex--;
                if (picIndex < 0) {
                    picIndex = 0;
                } else {
                    ImageLoader.getInstance().displayImage(picslist.get(picIndex).getFilePath(), iv_canvs_bg, options);
                    sendMessage("______Last ;" + picIndex);
                }
            }
        });
        tv_canvas_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //上一步
                tuyaView.undo();
                // Receivers call undo on their own TuyaView for this marker, so each side steps
                // back once.
                sendMessage("______Step ");
            }
        });
        tv_canvas_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete button calls redo locally and sends "______Clear", which receivers
                // also map to redo, keeping both sides in step.
                tuyaView.redo();
                sendMessage("______Clear");
            }
        });
    }

    /**
     * Both subscriptions pass true; onDestroyView passes false with the same field instances, so
     * these fields must keep the same objects for the removal to match.
     */
    public void registers() {
        // 监听在线消息
        NIMClient.getService(ChatRoomServiceObserver.class).observeReceiveMessage(incomingChatRoomMsg, true);
        //如果要监听聊天室的事件通知（如成员进出），请订阅如下监听
        ChatRoomMemberCache.getInstance().registerRoomMsgObserver(roomMsgObserver, true);
    }

    @Override
    public void onDestroyView() {
        NIMClient.getService(ChatRoomServiceObserver.class).observeReceiveMessage(incomingChatRoomMsg, false);
        ChatRoomMemberCache.getInstance().registerRoomMsgObserver(roomMsgObserver, false);
        super.onDestroyView();
    }

    /**
     * Receives batches of room messages from NIM and skips the batch while tuyaView has not been
     * created yet.
     */
    Observer<List<ChatRoomMessage>> incomingChatRoomMsg = new Observer<List<ChatRoomMessage>>() {
        @Override
        public void onEvent(List<ChatRoomMessage> messages) {
            Log.e("ChatRoomMessage", "______incomingChatRoomMsg");
            if (tuyaView != null)
                forIMMessage(messages);

        }
    };

    /**
     * Handles each message by its text marker, checked in this order: stroke ("______End  "), page
     * ("______Next " or "______Last "), undo ("______Step ") and redo ("______Clear"). Null, empty
     * and unmatched contents are ignored, and a malformed message skips only itself.
     */
    private void forIMMessage(List<ChatRoomMessage> messages) {
        for (int i = 0; i < messages.size(); i++) {
            String content = messages.get(i).getContent();

            if (content != null && !"".equals(content)) {
                if (content.contains("______End  ")) {
                    Log.e("content", content);
                    tuyaView.isService = true;
                    // Drops the first ten characters and the last one, then expects
                    // "x-list;y-list" with comma-separated numbers. If the remainder is
                    // "160,320;150,300" on a 1080x1920 screen, the first point maps to
                    // 160/320*1080 = 540 and 150/300*1920 = 960, and the second to 1080 and 1920.
                    String subsp = content.substring(10, content.length() - 1);
                    Log.e("subString", subsp);

                    String[] tops = subsp.split(";");
                    // Fewer than two sections means there is no y list, so the message is skipped.
                    if (tops.length < 2) {
                        continue;
                    }
                    String[] xs = tops[0].split(",");
                    String[] ys = tops[1].split(",");
                    if (xs.length == 0 || ys.length == 0) {
                        continue;
                    }
                    //第一个点
                    float xss = parseCoordinate(xs[0]);
                    float yss = parseCoordinate(ys[0]);
                    // An unusable first point drops the whole stroke, since there is nothing to
                    // start it from.
                    if (!isValidCoordinate(xss) || !isValidCoordinate(yss)) {
                        continue;
                    }
                    // Incoming coordinates are taken on a 320 by 300 grid and scaled to this
                    // screen's pixels.
                    float lxs = xss / 320 * screenWidth;
                    float lys = yss / 300 * screenHeight;
                    tuyaView.touch_start(lxs, lys);
                    // Pairs x and y by index up to the shorter list; an empty x entry or a point
                    // that fails to parse is skipped without ending the stroke.
                    for (int index = 1; index < xs.length && index < ys.length; index++) {
                        if (!"".equals(xs[index])) {
                            float x = parseCoordinate(xs[index]);
                            float y = parseCoordinate(ys[index]);
                            if (!isValidCoordinate(x) || !isValidCoordinate(y)) {
                                continue;
                            }
                            float lx = x / 320 * screenWidth;
                            float ly = y / 300 * screenHeight;
                            tuyaView.touch_move(lx, ly);
                        }
                    }
                    // Closes the stroke begun by touch_start.
                    tuyaView.touch_up();

                } else if (content.contains("______Next ") || content.contains("______Last ")) {
                    // "______Next ;2" splits into "______Next " and "2", giving page 2. Both
                    // markers carry the absolute index, so the direction is not needed; a
                    // non-numeric or out-of-range index drops the message.
                    String[] parts = content.split(";");
                    if (parts.length < 2) {
                        continue;
                    }
                    int dex;
                    try {
                        dex = Integer.parseInt(parts[1]);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    if (dex < 0 || dex >= picslist.size()) {
                        continue;
                    }
                    // Loads without the options, so no placeholder is shown; picIndex stays
                    // unchanged.
                    ImageLoader.getInstance().displayImage(picslist.get(dex).getFilePath(), iv_canvs_bg);
                } else if (content.contains("______Step ")) {
                    tuyaView.undo();
                } else if (content.contains("______Clear")) {
                    tuyaView.redo();
                }
            }

        }
    }

    /**
     * Turns a malformed number into NaN, so callers reject it with isValidCoordinate instead of
     * catching the exception.
     */
    private static float parseCoordinate(String value) {
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    /**
     * Rejects NaN and both infinities; a huge value such as "1e40" overflows float to infinity and
     * is rejected here.
     */
    private static boolean isValidCoordinate(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    /**
     * 聊天室成员进入、离开等事件的通知消息
     */
    ChatRoomMemberCache.RoomMsgObserver roomMsgObserver = new ChatRoomMemberCache.RoomMsgObserver() {
        @Override
        public void onMsgIncoming(List<ChatRoomMessage> messages) {
        }
    };


    /**
     * Wraps the marker text as a chat-room text message for roomId and hands it to NIM's
     * ChatRoomService.
     */
    private void sendMessage(String path) {
        ChatRoomMessage chatRoomMessage = ChatRoomMessageBuilder.createChatRoomTextMessage(roomId, path);
        NIMClient.getService(ChatRoomService.class).sendMessage(chatRoomMessage, true);
    }

    /**
     * Initialises the global ImageLoader with the default configuration. Builds options that show
     * R.drawable.canvas while loading and on failure, cache in memory and on disk, and decode as
     * RGB_565 (2 bytes per pixel).
     */
    private void initImageLoader() {
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(getActivity());
        ImageLoader.getInstance().init(configuration);

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.canvas) //设置图片在下载期间显示的图片
                .showImageOnFail(R.drawable.canvas) //设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true)//设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)//设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();//构建完成


    }

    /**
     * Slides the view by absolute pixel offsets toward the left screen edge and the bottom. A view
     * at (200, 500) on a 1920-high screen moves 200 left and 1420 down over 800 ms. Fill-after is
     * off, so the end listener makes it INVISIBLE so it does not reappear at its start.
     */
    private void translateAnimation(final ImageView textView) {
        int[] location = new int[2];
        textView.getLocationOnScreen(location);        //获取在当前屏幕的绝对位置
        int x = location[0];
        int y = location[1];      //得到控件所在位置的XY坐标
        Log.e("textViewXY", x + ":" + y);
        TranslateAnimation translateAnimation = new TranslateAnimation(1, -x, 1, screenHeight - y);
        translateAnimation.setDuration(800);
        translateAnimation.setFillAfter(false);
        textView.startAnimation(translateAnimation);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                textView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Moves the view left by its screen x plus 50 pixels, with no vertical change, so it ends 50
     * pixels past the left edge and is then hidden. A view at x 300 travels 350 pixels left.
     */
    private void translateAnimationping(final ImageView textView) {
        int[] location = new int[2];
        textView.getLocationOnScreen(location);        //获取在当前屏幕的绝对位置
        int x = location[0];
        int y = location[1];
        TranslateAnimation translateAnimation = new TranslateAnimation(1, -x - 50, 1, 0);
        translateAnimation.setDuration(800);
        translateAnimation.setFillAfter(false);
        textView.startAnimation(translateAnimation);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                textView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Makes the view VISIBLE and slides it in from a full screen width to the left and
     * screenHeight - y below, ending about at its own place; fill-after keeps it there.
     */
    private void tranltomian(final ImageView textView) {
        textView.setVisibility(View.VISIBLE);
        int[] location = new int[2];
        textView.getLocationOnScreen(location);        //获取在当前屏幕的绝对位置
        int x = location[0];
        int y = location[1];
        TranslateAnimation translateAnimation = new TranslateAnimation(-screenWidth, 1, screenHeight - y, 1);
        translateAnimation.setDuration(800);
        translateAnimation.setFillAfter(true);//设置控件的位置以动画结束后的位置为准
        textView.startAnimation(translateAnimation);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Like tranltomian, but starts only getLeft() pixels to the left, at its parent's left edge,
     * with no vertical offset.
     */
    private void tranltomians(final ImageView textView) {
        textView.setVisibility(View.VISIBLE);
        int[] location = new int[2];
        textView.getLocationOnScreen(location);        //获取在当前屏幕的绝对位置
        int x = location[0];
        int y = location[1];
        int left = textView.getLeft();
        TranslateAnimation translateAnimation = new TranslateAnimation(-left, 1, 0, 1);
        translateAnimation.setDuration(800);
        translateAnimation.setFillAfter(true);//设置控件的位置以动画结束后的位置为准
        textView.startAnimation(translateAnimation);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

}
