/*
 * Runs password recovery by one of two routes, picked by the "method" argument: "emil" shows the
 * email group and "phone" shows the SMS group. The email route checks the address with the
 * platform email pattern, asks the server to send a reset mail, and pops two back-stack entries on
 * success. The phone route checks for an 11-digit number starting with 1, starts a 60-second
 * countdown on the send button and requests an SMS. Only after the server accepts that request
 * does the Next button get a listener, which validates the code with the server and then submits
 * the new password, popping three entries on success. One HttpUtils field and the TimeCut
 * countdown are shared across these steps.
 */
package taldato.dianbao.taldato;

import taldato.dianbao.bean.Constant;

import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import taldato.dianbao.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**设置密码fragment
 */
public class SetPassWordFragment extends Fragment {
    /**
     * ll_phone and ll_emil are the two input groups; initData makes at most one of them visible,
     * depending on the method argument.
     */
    private View view,ll_phone,ll_emil;
    private LinearLayout ll_method;
    private EditText et_emil,et_phone,et_phoneCode,et_newpwd;
    private TextView tv_send,tv_sendcode,tv_next;
    /**
     * Created at the end of initData, started by isPhone when a valid number is submitted, and
     * cancelled in onDestroyView.
     */
    private TimeCut timeCut;
    private ImageView iv_back;
    //用于发送请求
    private HttpUtils httpUtils = new HttpUtils();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_find_pwd,container,false);
        initView();
        initData();
        return view;
    }

    private void initView() {
        ll_method = (LinearLayout) view.findViewById(R.id.ll_method);
        ll_phone = view.findViewById(R.id.ll_phone);
        ll_emil = view.findViewById(R.id.ll_emil);
        et_emil = (EditText) view.findViewById(R.id.et_emil);
        tv_send = (TextView) view.findViewById(R.id.tv_send);
        et_phone = (EditText) view.findViewById(R.id.et_phone);
        tv_sendcode = (TextView) view.findViewById(R.id.tv_sendCode);
        et_phoneCode = (EditText) view.findViewById(R.id.et_phoneCode);
        tv_next = (TextView) view.findViewById(R.id.tv_next);
        et_newpwd = (EditText) view.findViewById(R.id.et_newpwd);
    }

    private void initData() {
        //获取选择的修改方式
        String method = getArguments().getString("method");
        if(method.equals("emil")){
            ll_emil.setVisibility(View.VISIBLE);
            et_emil.requestFocus();
            doneEmil();
        }else if(method.equals("phone")){
            ll_phone.setVisibility(View.VISIBLE);
            et_phone.requestFocus();
            getphoCode();
        }
        //隐藏键盘
        ll_method.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.HideKeyboardFor(et_emil);
                MainActivity.HideKeyboardFor(et_phone);
                MainActivity.HideKeyboardFor(et_phoneCode);
            }
        });
        // 60000 ms in total with a tick every 1000 ms. It is safe to create this after the
        // listeners above, because no click can fire before onCreateView returns.
        timeCut= new TimeCut(60000, 1000);
    }
    //判断邮箱地址
    private boolean isValidEmail(CharSequence target) {
        return (TextUtils.isEmpty(target)) ? false: Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    //邮箱发送
    private void doneEmil(){
        //发送邮箱找回密码的链接
        tv_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not trimmed, so leading or trailing spaces make the address fail validation.
                String emil = et_emil.getText().toString();
                if(isValidEmail(emil)){
                    sendEmail(emil);
                }else{
                    Toast.makeText(getActivity(),"请输入正确的邮箱地址",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    //发送邮件url
    private void sendEmail(String email){
        String Url = Constant.SERVER + "/smtweb/user/user_sendRePassEmail?resultType=json&email="+Uri.encode(email);
        httpUtils.send(HttpRequest.HttpMethod.GET,Url,new RequestCallBack<String>(){
           @Override
           public void onSuccess(ResponseInfo<String> responseInfo) {
               try {
                   JSONObject jsonObject =new JSONObject(responseInfo.result);
                   if("success".equals(jsonObject.getString("returnInfo"))) {
                       Toast.makeText(getActivity(),"邮件已发送成功！",Toast.LENGTH_SHORT).show();
                       // Two pops unwind this screen and the entry beneath it once the mail has
                       // gone out.
                       getActivity().getSupportFragmentManager().popBackStack();
                       getActivity().getSupportFragmentManager().popBackStack();
                   }
                   else if ("error".equals(jsonObject.getString("returnInfo"))) {
                       String error = jsonObject.getString("errorInfo");
                       Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                   }
               }catch (Exception e){
                   e.printStackTrace();
               }
           }
           @Override
           public void onFailure(HttpException e, String s) {

           }
       });
    }
   /*------------------------------手机修改发送-----------------------------------*/
    private void isPhone(String user) {
        // matches() requires the whole string to match, so the pattern acts as if anchored.
        // "13812345678" passes, while "1381234567" (10 digits) and "+8613812345678" fail.
        Pattern pattern = Pattern.compile("1[0-9]{10}");//输入正则表达式^1[0-9]{10}$
        Matcher m = pattern.matcher(user);
        if (!m.matches()) {
            Toast.makeText(getActivity(), "请输入正确的用户名", Toast.LENGTH_SHORT).show();
        } else {
            // The countdown starts before the request is sent, so the send button is locked for
            // the full minute whatever the server replies.
            timeCut.start();
            getVertifyCode(user);
        }
    }
    //获取验证码
    private void getphoCode(){
        tv_sendcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the code field, this value is not trimmed, so " 13812345678" fails the
                // pattern.
                String phone = et_phone.getText().toString();
                if(phone != null && !"".equals(phone)) {
                    isPhone(phone);
                }else{
                    Toast.makeText(getActivity(),"请输入手机号",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    //获取验证码Url
    private void getVertifyCode(String user){
        // The number goes into the query unencoded; isPhone lets through only strings of 11
        // digits, so no escaping is needed.
        String Url = Constant.SERVER + "/smtweb/user/sms_sendSmsForRepass?phone="+user;
        httpUtils.send(HttpRequest.HttpMethod.GET, Url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject =new JSONObject(responseInfo.result);
                    if("success".equals(jsonObject.getString("returnInfo"))){
                       // The Next listener is installed only here, so tapping Next does nothing
                       // until the server confirms that the SMS request succeeded.
                       nextPhone();
                    }else if("error".equals(jsonObject.getString("returnInfo"))){
                        String errorInfo = jsonObject.getString("errorInfo");
                        Toast.makeText(getActivity(), errorInfo, Toast.LENGTH_SHORT).show();;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(HttpException e, String s) {

            }
        });
    }
    //验证验证码
    private void nextPhone(){
        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = et_phoneCode.getText().toString().trim();
                // The number is read again at click time, so the value in the field when Next is
                // tapped is what gets validated and later saved.
                String phone = et_phone.getText().toString().trim();
                if(code != null && !"".equals(code)){
                    // Calls the timer's onFinish directly to restore the "重新发送" label and make the
                    // send button clickable.
                    timeCut.onFinish();
                    httpNextPhone(phone,code);
                }else {
                    Toast.makeText(getActivity(),"请输入验证码",Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
    //验证验证码的URL
    private void httpNextPhone(final String phoneCode,String vartifyCode){
        // phoneCode is final because the anonymous callback captures it and passes it on to
        // httpSave.
        String url = Constant.SERVER + "/smtweb/user/sms_validateSms?phone="+phoneCode+"&validateCode="+vartifyCode;
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject =new JSONObject(responseInfo.result);
                    if("success".equals(jsonObject.getString("returnInfo"))){
                        // The new password is read when the validation reply arrives, not when
                        // Next is tapped.
                        String newpwd = et_newpwd.getText().toString();
                        httpSave(phoneCode,newpwd);
                    }else if("error".equals(jsonObject.getString("returnInfo"))){
                        String errorInfo = jsonObject.getString("errorInfo");
                        Toast.makeText(getActivity(), errorInfo, Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {

            }
        });
    }
    //重新设密码url
    private void httpSave(String phone,String newPwd){
        LoginAltFragment loginAltFragment = new LoginAltFragment();
        String url = Constant.SERVER + "/smtweb/user/user_changePasswordForForgot?user.name="+phone+"&newPassWord="+Uri.encode(newPwd);
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    if("success".equals(jsonObject.getString("returnInfo"))){
                        // Three pops unwind this screen and the two entries beneath it, ending the
                        // phone route.
                        getActivity().getSupportFragmentManager().popBackStack();
                        getActivity().getSupportFragmentManager().popBackStack();
                        getActivity().getSupportFragmentManager().popBackStack();
                    }else if("error".equals(jsonObject.getString("returnInfo"))){
                        String error = jsonObject.getString("errorInfo");
                        Toast.makeText(getActivity(),error,Toast.LENGTH_SHORT).show();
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


//隐藏键盘
    @Override
    public void onPause() {
        super.onPause();
        MainActivity.HideKeyboardFor(et_emil);
        MainActivity.HideKeyboardFor(et_phone);
        MainActivity.HideKeyboardFor(et_phoneCode);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops pending ticks, so they no longer write to tv_sendcode after the view is
        // gone.
        timeCut.cancel();
    }
    /**
     * A non-static inner class, so its callbacks can reach the fragment's tv_sendcode field.
     */
    class TimeCut extends CountDownTimer {
        public TimeCut(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

        }

        @Override
        public void onTick(long millisUntilFinished) {
            tv_sendcode.setClickable(false);
            // Integer division gives whole seconds, e.g. 45300 ms left shows "45S"; each tick also
            // keeps the button unclickable.
            tv_sendcode.setText(millisUntilFinished / 1000 + "S");
        }

        @Override
        public void onFinish() {
            tv_sendcode.setText("重新发送");
            tv_sendcode.setClickable(true);
        }
    }
}
