/*
 * Shows a floating overlay window from a service during an audio or video call, choosing the
 * layout from the stored "VideoOrAudeo" preference in onCreate. onCreate must run first: it
 * inflates the view and builds the shared layout params that onStartCommand uses to attach the
 * window and that the touch listener later changes. For video, onStartCommand moves MainActivity's
 * static large and small SurfaceViews into the overlay. Dragging moves the window, and tapping the
 * call area detaches the overlay and opens the call activity. A broadcast whose state extra is
 * "stop" ends the service, and onDestroy detaches the window and unregisters the receiver.
 */
package taldato.dianbao.netease.smallvideo;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import taldato.dianbao.R;
import taldato.dianbao.taldato.MainActivity;
import taldato.dianbao.netease.avchat.activity.AVChatActivity;
import taldato.dianbao.utils.SharedPreferencesUtils;

public class Wind extends Service {
    private WindowManager wManager;
    private View view;
    private WindowManager.LayoutParams mParams;
    /**
     * Raw touch position at ACTION_DOWN, adjusted for the status bar, used as the drag origin.
     */
    private float lastX;
    private float lastY;
    /**
     * Window offset (mParams.x/y) at ACTION_DOWN; each drag step adds the total finger
     * displacement to this saved offset rather than to the current one, so steps do not pile up
     * rounding error.
     */
    private int startX;
    private int startY;
    /**
     * Minimum finger travel in pixels, on either axis, before ACTION_MOVE repositions the window.
     */
    private static final int TOUCH_SLOP = 10;
    private float y;
    private float x;
    private Rect paddingRect;
    private boolean flag = true;
    private LinearLayout ll_larg;
    private FrameLayout fl_window;
    private SurfaceView surfaceView;
    private MyStopBrodCast broadCast;
    private SurfaceView smalsurfaceView;
    private LinearLayout sml;
    private WindowManager.LayoutParams mParamss;
    /**
     * Call kind read once in onCreate; only "video" and "audeo" get a layout and a size.
     */
    private String state;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {
        // The receiver listens for this action for the whole life of the service; onDestroy
        // unregisters it.
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("taldato.dianbao.netease.smallvideo.Wind");
        broadCast = new MyStopBrodCast();
        registerReceiver(broadCast, intentFilter);
        state = SharedPreferencesUtils.getString(getApplicationContext(), "VideoOrAudeo", "");
        wManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        mParams = new WindowManager.LayoutParams();
        // Width and height are set only for the two known call kinds: 500x700 pixels for video,
        // 200x200 for audio.
        if (!"".equals(state) && state.equals("video")){
            initVideo();
            //对宽高进行初始化设置 宽高应该根据控件的大小进行设置
            mParams.width = 500;
            mParams.height = 700;
        }else if (!"".equals(state) && state.equals("audeo")){
            initAudeo();
            mParams.width = 200;
            mParams.height = 200;
        }
        mParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        //设置类型
        mParams.format = PixelFormat.TRANSLUCENT;
        //设置效果为背景透明
        mParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        //设置flags
        mParams.gravity = Gravity.TOP | Gravity.RIGHT;
        //调整悬浮窗显示的停靠位置为右上角
        super.onCreate();

    }


    /**
     * Inflates the audio overlay: the call icon is the drag handle, and a click on the surrounding
     * layout returns to the call screen.
     */
    private void initAudeo() {
        view = View.inflate(getApplicationContext(), R.layout.small_audeo, null);
        ImageView iv_call = (ImageView) view.findViewById(R.id.iv_small_call);
        LinearLayout lv_smallaudeo = (LinearLayout) view.findViewById(R.id.ll_small_audio);
        iv_call.setOnTouchListener(touchListener);
        lv_smallaudeo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             // Detach only if attached, because removeView on a view that is not in the window
             // manager throws.
             if (view.getParent() != null) {
                 wManager.removeView(view);
             }
                // TeacherId defaults to 0 when absent; it is passed as a string to
                // AVChatActivity.start together with the fixed values 2 and 1.
                int teacherId = SharedPreferencesUtils.getInt(getApplicationContext(), "TeacherId", 0);
                AVChatActivity.start(getApplicationContext(), teacherId + "", 2, 1);

            }
        });
    }

    /**
     * Inflates the video overlay: ll_large will host the large video and is the tap target, while
     * ll_small hosts the small video and is the drag handle.
     */
    private void initVideo() {
        view = View.inflate(getApplicationContext(), R.layout.window_video, null);
        //从属性界面获取视频的各个相应属性
        ll_larg =(LinearLayout) view.findViewById(R.id.ll_large);
        fl_window = (FrameLayout) view.findViewById(R.id.fl_window);
        sml = (LinearLayout) view.findViewById(R.id.ll_small);
        //设置视频（布局）的触摸和点击监听
        sml.setOnTouchListener(touchListener);
        ll_larg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (view.getParent() != null) {
                    wManager.removeView(view);

                }
                int teacherId = SharedPreferencesUtils.getInt(getApplicationContext(), "TeacherId", 0);
                AVChatActivity.start(getApplicationContext(), teacherId + "", 2, 1);
            }
        });

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on each startService; the surfaces are fetched again each time from MainActivity's
        // static fields, and a null surface is skipped.
        if (state.equals("video") ){
            //从MainActivity拿到视频显示界面
            surfaceView = MainActivity.largSurfaceView;
            smalsurfaceView = MainActivity.smallSurfaceView;
            //把surfaceView放到相应位置
            if (surfaceView != null) {
                addIntoLargeSizePreviewLayout(surfaceView);
            }
            if (smalsurfaceView != null) {
                addIntoSmallSizePreviewLayout(smalsurfaceView);
            }
        }
        // Attach the overlay only once; repeated start commands reuse the attached view, since
        // adding an already attached view throws.
        if (view.getParent() == null) {
            wManager.addView(view, mParams);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detach before unregistering so the overlay does not stay on screen after the service
        // ends.
        if (view.getParent() != null){
            wManager.removeView(view);
        }
        unregisterReceiver(broadCast);
    }

    /**
     * A View can have only one parent, so the surface is first removed from whatever container
     * holds it before ll_large adopts it.
     */
    private void addIntoLargeSizePreviewLayout(SurfaceView surfaceView) {
        if (surfaceView.getParent() != null) {
            ((ViewGroup) surfaceView.getParent()).removeView(surfaceView);
        }
        ll_larg.addView(surfaceView);
        // Not a media overlay, so it is drawn beneath the small surface.
        surfaceView.setZOrderMediaOverlay(false);
    }

    private void addIntoSmallSizePreviewLayout(SurfaceView smallSizeSurfaceView) {
        if (smallSizeSurfaceView.getParent() != null) {
            ((ViewGroup) smallSizeSurfaceView.getParent()).removeView(smallSizeSurfaceView);
        }
        sml.addView(smallSizeSurfaceView);
        // Marked as a media overlay so the small surface is composited above the large one;
        // ll_small is then made visible.
        smallSizeSurfaceView.setZOrderMediaOverlay(true);
        sml.setVisibility(View.VISIBLE);
    }


    @Override
    public boolean stopService(Intent name) {
        Log.e("stopService", "stopService");
        if (view.getParent() != null){
            wManager.removeView(view);
        }
        if (surfaceView != null) {
            surfaceView = null;
        }
        if (smalsurfaceView!= null) {
            smalsurfaceView = null;
        }

        return super.stopService(name);
    }


    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Raw screen coordinates are used so the measured position does not shift when the
            // window itself moves under the finger.
            x = event.getRawX();
            y = event.getRawY() - 25;
            // 25是系统状态栏的高度
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.e("down", "down");
                    lastX = x;
                    lastY = y;
                    startX = mParams.x;
                    startY = mParams.y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.e("down", "movie");
                    // Example: down at (100, 200), move to (106, 215): offset is max(6, 15) = 15,
                    // which reaches TOUCH_SLOP, so the window moves by (6, 15) from its position
                    // at down; a move to (104, 203) gives 4 and is ignored.
                    int offset = (int) Math.max(Math.abs(lastX - x), Math.abs(lastY - y));
                    if (offset >= TOUCH_SLOP) {
                        mParams.x = startX + (int) (x - lastX);
                        mParams.y = startY + (int) (y - lastY);
                        mParams.gravity = Gravity.NO_GRAVITY;
                        wManager.updateViewLayout(view, mParams);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    Log.e("down", "up");
                    // On release the full displacement is applied, even when it stayed under
                    // TOUCH_SLOP.
                    mParams.x = startX + (int) (x - lastX);
                    mParams.y = startY + (int) (y - lastY);
                    wManager.updateViewLayout(view, mParams);
                    break;

                default:
                    break;
            }
            // Consumes every event, so the view it is attached to does no click handling of its
            // own.
            return true;
        }
    };

    /**
     * Stops the service when the broadcast's "state" extra equals "stop"; any other value is
     * ignored.
     */
    private class MyStopBrodCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("state").equals("stop")){
                Wind.this.stopSelf();
            }
        }
    }
}
