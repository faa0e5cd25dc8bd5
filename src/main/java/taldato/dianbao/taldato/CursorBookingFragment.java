/*
 * Shows a screen for booking a live course. The live id and number come from the fragment's
 * arguments. One server request loads the course and teacher details and fills the labels, tag
 * chips, the occupancy rating bar, both avatars and a blurred background. A separate request
 * checks whether the user has already booked. Booking runs in a popup: enter a phone number,
 * request an SMS code behind a 90-second countdown, enter the code, validate it, then place the
 * order. Every request goes through the shared HttpUtils and treats a returnInfo of "success" as
 * success; the teacher id captured from the course load drives the chat button.
 */
package taldato.dianbao.taldato;

import taldato.dianbao.bean.Constant;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pkmmte.view.CircularImageView;

import taldato.dianbao.R;
import taldato.dianbao.bean.LiveCourse;
import taldato.dianbao.bean.LiveTeacher;
import taldato.dianbao.netease.session.SessionHelper;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.utils.FastBlurUtil;
import taldato.dianbao.view.MyRatingBar;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be created with an arguments bundle holding "liveId" and "liveNo", because initView reads
 * both before any request is sent.
 */
public class CursorBookingFragment extends Fragment {
    private View view;
    private TextView tv_teachername;
    private TextView tv_teacher_position;
    private MyRatingBar mrb_persor;
    private TextView tv_currentperson;
    private TextView tv_all_per;
    private CircularImageView ci_teacher;
    private RadioGroup rg_tags;
    private RadioButton rb_cursor, rb_teacher;
    private Button bt_sendNews;
    private Button bt_go;
    private LinearLayout ll_popusend, ll_popusuccess;
    private TextView tv_popu_send;
    private ImageView iv_close;
    private EditText et_code, et_phone;
    private TextView tv_send_ok;
    private TextView tv_popu_title;
    /**
     * Countdown for the SMS resend button; it is created in onCreateView before checkGo wires the
     * handlers that start and cancel it.
     */
    private TimeCut timeCut;
    private ImageView iv_bg;
    /**
     * Set from getActivity() in onCreateView and later cast to Activity by blur to post the bitmap
     * back to the UI thread.
     */
    private Context context;
    /**
     * One-shot timer that hintView creates on each successful booking; its task cancels it after
     * the single run.
     */
    private Timer timer;
    private TimerTask timerTask;

    /**
     * A single client shared by all five requests in this class.
     */
    HttpUtils httpUtils = new HttpUtils();
    Gson gson = new Gson();
    private String phone, code;//电话，验证码
    /**
     * userId comes from the logged-in profile when the view is created; teacherId stays at the int
     * default 0 until teacherInfo succeeds and refreshUi sets it.
     */
    private int userId, teacherId;//用户id，老师id
    private String liveId;//课程id
    private String liveNo;//课程编号
    private LinearLayout ll_cursor_inter;//课程简介
    private TextView tv_cursortitle; //串讲名字
    private LinearLayout ll_teacher_tag;//老师标签
    private TextView tv_cursor_injory;//串讲简介
    private TextView tv_teacher_inter;//老师简介
    private CircularImageView cl_teacher_icon;//串讲老师头像
    private TextView tv_teacher_name;//串讲老师名字
    private TextView tv_teacher_nationality;//国籍
    private LinearLayout ll_teacher_inter;//老师简介
    private TextView tv_cursor_times;//课时
    private TextView tv_cursor_time;//串讲时间
    private TextView tv_price;//串讲价格


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Stored for blur, which runs later on a worker thread and needs an Activity to reach the
        // UI thread.
        context = getActivity();
        // Inflated with a null root, so the layout's own root parameters are not applied against a
        // parent.
        view = View.inflate(MainActivity.getInstance(), R.layout.fragment_cursor_teacher_po, null);
        userId = UserManager.getInstance().userProfileStruct.userId;
        // initView must run first: it reads liveId and liveNo, which the two requests below send,
        // and binds every view the callbacks touch.
        initView();
        // Builds the display options before any image request; refreshUi only uses them once
        // teacherInfo's response arrives.
        initImage();
        RGClick();
        // teacherInfo and isBookingCursor run in parallel with no ordering between their
        // responses; each touches different views, except that both may restyle bt_go only through
        // isBookingCursor.
        teacherInfo(liveId);
        isBookingCursor();
        // 90000 ms total with a 1000 ms tick gives roughly 90 ticks, matching the "/90" label that
        // onTick writes.
        timeCut = new TimeCut(90000, 1000);
        checkGo();
        return view;
    }

    private void initView() {
        liveId = getArguments().getString("liveId");
        liveNo = getArguments().getString("liveNo");
        ll_popusend = (LinearLayout) view.findViewById(R.id.ll_popu_send);
        ll_popusuccess = (LinearLayout) view.findViewById(R.id.ll_popu_success);
        tv_teachername = (TextView) view.findViewById(R.id.tv_teachername);
        tv_teacher_position = (TextView) view.findViewById(R.id.tv_teacher_position);
        ll_teacher_tag = (LinearLayout) view.findViewById(R.id.ll_teacher_tag);//标签
        mrb_persor = (MyRatingBar) view.findViewById(R.id.mrb_persor);
        tv_currentperson = (TextView) view.findViewById(R.id.tv_current_peo);
        tv_all_per = (TextView) view.findViewById(R.id.tv_all_per);
        ci_teacher = (CircularImageView) view.findViewById(R.id.civ_teacher);
        rg_tags = (RadioGroup) view.findViewById(R.id.rg_cursor);
        rb_cursor = (RadioButton) view.findViewById(R.id.rb_cursor);
        rb_teacher = (RadioButton) view.findViewById(R.id.rb_cursorteacher);
        bt_sendNews = (Button) view.findViewById(R.id.bt_sendnews);
        bt_go = (Button) view.findViewById(R.id.bt_go);
        tv_cursortitle = (TextView) view.findViewById(R.id.tv_teacher_cursor);
        tv_price = (TextView) view.findViewById(R.id.tv_teacher_price);
        tv_cursor_time = (TextView) view.findViewById(R.id.tv_cursor_time);
        tv_cursor_injory = (TextView) view.findViewById(R.id.tv_cursor_injory);
        tv_cursor_times = (TextView) view.findViewById(R.id.tv_cursor_times);
        ll_cursor_inter = (LinearLayout) view.findViewById(R.id.ll_cursor_inter);
        ll_teacher_inter = (LinearLayout) view.findViewById(R.id.ll_teacher_inter);
        cl_teacher_icon = (CircularImageView) view.findViewById(R.id.cli_teacher_icon);
        tv_teacher_name = (TextView) view.findViewById(R.id.tv_teacher_name);
        tv_teacher_nationality = (TextView) view.findViewById(R.id.tv_teacher_nationality);
        tv_teacher_inter = (TextView) view.findViewById(R.id.tv_teacher_inter);
        // Both intro panels start hidden; RGClick's initial check then reveals the course panel.
        ll_cursor_inter.setVisibility(View.INVISIBLE);
        ll_teacher_inter.setVisibility(View.INVISIBLE);
        tv_popu_title = (TextView) view.findViewById(R.id.tv_popu_title);
        et_phone = (EditText) view.findViewById(R.id.et_popu_phone);
        tv_popu_send = (TextView) view.findViewById(R.id.tv_popu_send);
        iv_close = (ImageView) view.findViewById(R.id.iv_popu_close);
        et_code = (EditText) view.findViewById(R.id.et_popu_code);
        tv_send_ok = (TextView) view.findViewById(R.id.tv_popu_ok);//点击确定
        iv_bg = (ImageView) view.findViewById(R.id.iv_teacher_bg);
        ImageButton iv_back = (ImageButton) view.findViewById(R.id.back_imagebutton);
        // The shared title bar's back button is hidden on this screen.
        iv_back.setVisibility(View.INVISIBLE);
        TextView tv_title = (TextView)view.findViewById(R.id.tv_layouttitle_title);
        tv_title.setText("内容介绍");
    }


    //获取老师基本信息
    private void teacherInfo(String liveId) {
        // Posts the token and liveId; the reply carries liveCourse and liveTeacher as nested JSON
        // that Gson maps onto the beans.
        String url = Constant.SERVER + "/smtweb/live/findCourseAndTeacherInfo";
        RequestParams params = new RequestParams();
        params.addBodyParameter("paraToken", UserManager.getInstance().createToken());
        params.addBodyParameter("liveId", liveId);
        httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    Log.e("jsonObject", responseInfo.result);
                    // Any other returnInfo leaves the screen unfilled, and a malformed body only
                    // prints the JSONException, so nothing is shown to the user in either case.
                    if ("success".equals(jsonObject.getString("returnInfo"))) {
                        LiveCourse liveCourse = gson.fromJson(jsonObject.getString("liveCourse"), LiveCourse.class);
                        LiveTeacher liveTeacher = gson.fromJson(jsonObject.getString("liveTeacher"), LiveTeacher.class);
                        refreshUi(liveTeacher, liveCourse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.e("onFailure", s);
            }
        });
    }

    private void refreshUi(LiveTeacher liveTeacher, LiveCourse liveCourse) {
        // Captured here so the message button can open a chat with this teacher; before this runs,
        // that button uses 0.
        teacherId = liveTeacher.getUserId();
        tv_cursortitle.setText("【" + liveCourse.getCourseName() + "】");
        // The count labels combine as current over maximum, e.g. 12 ordered of 40 shows "12" next
        // to "/40".
        tv_all_per.setText("/" + liveCourse.getMaxPeopleNum());
        tv_currentperson.setText(liveCourse.getOrderedNum() + "");
        // Compared as a double so any zero price, e.g. 0 or 0.00, shows the free label; other
        // prices get the yuan suffix.
        if (liveCourse.getPrice().doubleValue() == 0) {
            tv_price.setText("免费");
        } else {
            tv_price.setText(liveCourse.getPrice() + "元");
        }
        tv_cursor_times.setText(liveCourse.getScheduleInfo());
        tv_cursor_time.setText(liveCourse.getStartTime());
        tv_teacher_name.setText(liveTeacher.getName());
        tv_teacher_position.setText(liveTeacher.getOrganization() + " | " + liveTeacher.getPosition());
        tv_teachername.setText(liveTeacher.getName());
        tv_teacher_nationality.setText(liveTeacher.getGender() + " | " + liveTeacher.getNationality());
        //动态添加标签
        createTag(liveTeacher.getTag());
        //串讲和老师简介
        cursorOrTeacherInter(liveCourse.getIntro(), liveTeacher.getIntro());
        // The avatar address is derived from the teacher's user id, e.g. id 42 gives SERVER +
        // "/smtweb/mediadatabase/photo/42.png"; the same URL feeds both avatars and the blurred
        // background.
        String URL = Constant.SERVER + "/smtweb/mediadatabase/photo/" + liveTeacher.getUserId() + ".png";
        //讲师头像
        ImageLoader.getInstance().displayImage(URL, cl_teacher_icon, options);
        //老师头像
        ImageLoader.getInstance().displayImage(URL, ci_teacher, options);

        //当前选中人数
        mrb_persor.setCountSelected(currentPerson(liveCourse.getOrderedNum()));
        // Runs on a worker thread, so the background may appear after the avatars.
        blur(URL);
    }

    /**
     * Built once per view creation by initImage and reused for both avatar loads.
     */
    private DisplayImageOptions options;

    private void initImage() {
        // Initialises the process-wide ImageLoader singleton with default settings before any
        // display call.
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(getActivity());
        ImageLoader.getInstance().init(configuration);
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.photo_default) // 设置图片在下载期间显示的图片
                .showImageOnFail(R.drawable.photo_default) // 设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true)// 设置下载的图片是否缓存在内存中
                .cacheOnDisk(false)// 设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.RGB_565)  //图片的解码类型
                .build();
    }

    /**
     * Splits the tag string on '#' and appends one styled TextView per piece, e.g. "IELTS#Grammar"
     * adds two chips. String.split drops trailing empty pieces, so "a#b#" still gives two chips,
     * while "a##b" gives an empty middle chip. Chips are only added, never cleared, so a second
     * call would append more.
     */
    private void createTag(String tag) {
        String tags[] = tag.split("#");
        for (int i = 0; i < tags.length; i++) {
            TextView tv = new TextView(MainActivity.getInstance());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            tv.setBackgroundResource(R.drawable.biaoqianshen);
            tv.setTextColor(Color.parseColor("#ac7c7c"));
            // The 10-pixel left margin separates neighbouring chips; the 30-pixel left padding
            // offsets the text inside each chip's background.
            params.leftMargin = 10;
            tv.setPadding(30,0,0,0);
            tv.setText(tags[i]);
            ll_teacher_tag.addView(tv, params);
        }
    }

    /**
     * Joins the '#'-separated segments for display: each course segment is followed by one newline
     * and each teacher segment by three, e.g. course "A#B" becomes "A\nB\n", and teacher "X"
     * becomes "X\n\n\n".
     */
    private void cursorOrTeacherInter(String cursor, String teacher) {
        String cursors[] = cursor.split("#");
        String teachers[] = teacher.split("#");
        String mycursor = "";
        String myteacher = "";
        for (int i = 0; i < cursors.length; i++) {
            mycursor += cursors[i]+"\n";
        }
        for (int i = 0; i < teachers.length; i++) {
            myteacher += teachers[i]+"\n\n\n";
        }
        tv_cursor_injory.setText(mycursor);
        tv_teacher_inter.setText(myteacher);
    }

    //tabs点击事件
    private void RGClick() {
        // Shows exactly one of the two intro panels, matching the checked tab; other ids are
        // ignored.
        rg_tags.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_cursor:
                        ll_cursor_inter.setVisibility(View.VISIBLE);
                        ll_teacher_inter.setVisibility(View.INVISIBLE);
                        break;
                    case R.id.rb_cursorteacher:
                        ll_cursor_inter.setVisibility(View.INVISIBLE);
                        ll_teacher_inter.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
        // The listener is registered before this call, so when check() changes the selection it
        // runs the listener and reveals the course panel that initView hid.
        rg_tags.check(R.id.rb_cursor);
    }

    //抢座
    private void checkGo() {
        // Wires the whole booking popup. The order is: open the popup, request a code, type the
        // code, which cancels the countdown and swaps the send control for OK, then confirm, which
        // validates and books.
        bt_go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_popusend.setVisibility(View.VISIBLE);
            }
        });
        //点击发送验证码
        tv_popu_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first so the toast or the swapped-in code field is not
                // covered.
                MainActivity.getInstance().HideKeyboardFor(et_phone);
                // Kept in a field because consure sends this same number with the code.
                phone = et_phone.getText().toString().trim();
                if (phone == null || "".equals(phone)) {
                    Toast.makeText(MainActivity.getInstance(), "请输入手机号", Toast.LENGTH_LONG).show();
                } else {
                    // Swaps the phone field for the code field and starts the countdown, which
                    // disables the send control until it finishes or the user types a code.
                    et_phone.setVisibility(View.GONE);
                    et_code.setVisibility(View.VISIBLE);
                    tv_popu_title.setText("我们将发送短信到" + phone);
                    timeCut.start();
                    sendCode(phone);
                }
            }
        });
        //输入验证码
        et_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The first typed character stops the countdown, so onFinish will not restore the
                // phone field, and replaces the send control with the OK control.
                if (s.length() > 0){
                    timeCut.cancel();
                    tv_popu_send.setVisibility(View.INVISIBLE);
                    tv_send_ok.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //关闭pop
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hides the popup; the phone and code fields keep their state if it is
                // reopened.
                ll_popusend.setVisibility(View.GONE);
            }
        });
        //点击确定，校验验证码
        tv_send_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                code = et_code.getText().toString().trim();
                if (code == null || "".equals(code)) {
                    Toast.makeText(MainActivity.getInstance(), "请输入验证码", Toast.LENGTH_LONG).show();
                } else {
                    consure(code);
                }
            }
        });
        //发消息
        bt_sendNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("teacherIdId", teacherId + "");
                // The teacher id is passed as a string; until teacherInfo has succeeded this is
                // "0".
                SessionHelper.startP2PSession(MainActivity.getInstance(), teacherId + "", true);
            }
        });
    }

    //发送验证码
    private void sendCode(String phoncode) {
        // Success is only logged; the user learns of delivery only by receiving the SMS, while a
        // network failure shows a toast.
        String url = Constant.SERVER + "/smtweb/user/sms_sendLiveOrderSm";
        RequestParams params = new RequestParams();
        params.addBodyParameter("paraToken", UserManager.getInstance().createToken());
        params.addBodyParameter("phone", phoncode);
        httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.e("success", responseInfo.result);
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(MainActivity.getInstance(), "短信发送失败，请检查网络", Toast.LENGTH_LONG).show();
            }
        });
    }

    //校验验证码
    private void consure(String code) {
        // Sends the phone stored when the code was requested together with the entered code; only
        // a "success" reply goes on to place the order.
        String url = Constant.SERVER + "/smtweb/user/sms_validateSmsForLiveOrder";
        RequestParams params = new RequestParams();
        params.addBodyParameter("paraToken", UserManager.getInstance().createToken());
        params.addBodyParameter("phone", phone);
        params.addBodyParameter("validateCode", code);
        httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    Log.e("jsonObject", responseInfo.result);
                    if ("success".equals(jsonObject.getString("returnInfo"))) {
                        bookingCursor();
                    } else {
                        Toast.makeText(MainActivity.getInstance(), "验证码错误", Toast.LENGTH_LONG).show();
                        et_code.setText("");
                        et_code.setHint("请输入验证码");
                        tv_send_ok.setVisibility(View.GONE);
                        tv_popu_send.setVisibility(View.VISIBLE);
                        tv_popu_send.setText("重新发送验证码");
                        tv_popu_send.setBackgroundColor(Color.parseColor("#ff5c5c"));
                        tv_popu_send.setClickable(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // On a network failure the popup is reset the same way as for a wrong code, so the
                // user can request another code.
                et_code.setText("");
                et_code.setHint("请输入验证码");
                tv_send_ok.setVisibility(View.GONE);
                tv_popu_send.setVisibility(View.VISIBLE);
                tv_popu_send.setText("重新发送验证码");
                tv_popu_send.setBackgroundColor(Color.parseColor("#ff5c5c"));
            }
        });
    }

    private void bookingCursor() {
        // Books the seat for this user; the server is asked with both liveId and liveNo.
        String url = Constant.SERVER + "/smtweb/live/orderLive";
        RequestParams params = new RequestParams();
        params.addBodyParameter("paraToken", UserManager.getInstance().createToken());
        params.addBodyParameter("liveId", liveId);
        params.addBodyParameter("liveNo", liveNo);
        params.addBodyParameter("userId", userId + "");
        httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    Log.e("jsonObject", responseInfo.result);
                    if ("success".equals(jsonObject.getString("returnInfo"))) {
                        // On success the popup closes, the success panel opens and the button is
                        // greyed and disabled; hintView hides the success panel again after one
                        // second.
                        ll_popusuccess.setVisibility(View.VISIBLE);
                        ll_popusend.setVisibility(View.GONE);
                        bt_go.setBackgroundColor(Color.parseColor("#bbbbbb"));
                        bt_go.setText("抢座成功");
                        bt_go.setClickable(false);
                        hintView();
                    } else {
                        // A non-success reply leaves the button red and clickable so the user can
                        // try again; the popup stays open.
                        bt_go.setBackgroundColor(Color.parseColor("#ff5c5c"));
                        bt_go.setClickable(true);
                        bt_go.setText("抢座中");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                ll_popusend.setVisibility(View.GONE);
                Toast.makeText(MainActivity.getInstance(), "预约失败", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void isBookingCursor() {
        // Runs when the view is created. If the server reports an existing booking, the button is
        // disabled before the user can open the popup. A network failure leaves the button
        // enabled.
        String url = Constant.SERVER + "/smtweb/live/hasOrderedLive";
        RequestParams params = new RequestParams();
        params.addBodyParameter("paraToken", UserManager.getInstance().createToken());
        params.addBodyParameter("liveId", liveId);
        params.addBodyParameter("liveNo", liveNo);
        params.addBodyParameter("userId", userId + "");
        httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    Log.e("jsonObject", responseInfo.result);
                    if ("success".equals(jsonObject.getString("returnInfo"))) {
                        // getBoolean throws JSONException when hasOrderedLive is missing or not a
                        // boolean, which lands in the catch and leaves the button unchanged.
                        if (jsonObject.getBoolean("hasOrderedLive")) {
                            Toast.makeText(MainActivity.getInstance(), "您已预约过此课程", Toast.LENGTH_LONG).show();
                            bt_go.setClickable(false);
                            bt_go.setBackgroundColor(Color.parseColor("#bbbbbb"));
                            bt_go.setText("抢座成功");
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
     * Drives the resend control of the SMS popup; inner, so it can reach the fragment's views, and
     * its callbacks run on the thread that created it, here the UI thread.
     */
    class TimeCut extends CountDownTimer {

        public TimeCut(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            tv_popu_send.setClickable(false);
            tv_popu_send.setBackgroundColor(Color.parseColor("#bbbbbb"));
            // Integer division shows whole seconds left out of 90, e.g. 45300 ms remaining shows
            // "45/90".
            tv_popu_send.setText(millisUntilFinished / 1000 + "/" + "90");
        }

        @Override
        public void onFinish() {
            // When the countdown runs out, the phone field returns in place of the code field, so
            // the user can correct the number and resend.
            et_phone.setVisibility(View.VISIBLE);
            et_code.setVisibility(View.GONE);
            tv_popu_send.setBackgroundColor(Color.parseColor("#ff5c5c"));
            tv_popu_send.setText("重新发送");
            tv_popu_send.setClickable(true);
        }
    }

    /**
     * Maps the ordered count onto 0–7 rating marks in steps of 7: zero or negative gives 0, 1–7
     * gives 1, 15 gives 3, 42 gives 6, and anything above 42 gives 7.
     */
    private int currentPerson(int person) {
        int curperson = 0;
        if (person <= 0) {
            curperson = 0;
        } else if (person <= 7) {
            curperson = 1;
        } else if (person <= 14) {
            curperson = 2;
        } else if (person <= 21) {
            curperson = 3;
        } else if (person <= 28) {
            curperson = 4;
        } else if (person <= 35) {
            curperson = 5;
        } else if (person <= 42) {
            curperson = 6;
        } else {
            curperson = 7;
        }
        return curperson;
    }

    /**
     * The image is fetched and processed off the UI thread, then set on the background view
     * through runOnUiThread on the Activity stored in context.
     */
    private void blur(final String bgurl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap blurBitmap = FastBlurUtil.GetUrlBitmap(bgurl, 3);
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        iv_bg.setImageBitmap(blurBitmap);
                    }
                });
            }
        }).start();
    }

    /**
     * Hides the success panel about one second after a booking succeeds.
     */
    private void hintView() {
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside the task makes the timer one-shot, so its thread ends after
                // this run.
                timer.cancel();
                Activity activity = getActivity();
                // The fragment may have been detached during the delay; with no activity the panel
                // is left alone.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ll_popusuccess.setVisibility(View.INVISIBLE);
                    }
                });
            }
        };
        timer.schedule(timerTask, 1000);
    }
}
