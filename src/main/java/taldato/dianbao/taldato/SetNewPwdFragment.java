/*
 * Shows the phone number handed over by the previous screen, reads a new password and sends both
 * to the server's forgot-password change endpoint as a GET request. onCreateView inflates the
 * layout, initView binds the widgets, and initData then reads the "phoneCode" argument and wires
 * the back and save clicks, so initView must run first. A reply whose returnInfo is "success" pops
 * three back-stack entries, while "error" shows the server's errorInfo text.
 */
package taldato.dianbao.taldato;

import taldato.dianbao.bean.Constant;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import taldato.dianbao.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 输入新密码fragment
 */
public class SetNewPwdFragment extends Fragment {
    /**
     * Root of the inflated layout; initView looks every widget up inside it, so it has to be
     * assigned before initView runs.
     */
    private View view;
    private TextView tv_phone,tv_save;
    private EditText et_newpwd;
    private String phone;
    private ImageView iv_back;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_newpwd,container,false);
        initView();
        initData();
        return view;
    }

    private void initView() {
        tv_phone = (TextView) view.findViewById(R.id.tv_phone);
        et_newpwd = (EditText) view.findViewById(R.id.et_newpwd);
        tv_save = (TextView) view.findViewById(R.id.tv_save);
        iv_back = (ImageView) view.findViewById(R.id.iv_find_back);
    }

    private void initData() {
        // The fragment must be created with an arguments Bundle, because getArguments() is
        // dereferenced directly; a missing "phoneCode" key just leaves the phone label empty.
        phone = getArguments().getString("phoneCode");
        tv_phone.setText(phone);
        // Only installs the click listener; nothing is sent until the save view is tapped.
        savaPwd();
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    private void savaPwd() {
        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes whitespace-only input count as empty, so "   " becomes "" and
                // takes the toast branch instead of a request.
                String password = et_newpwd.getText().toString().trim();
                if (password != null && !"".equals(password)) {
                    httpSave(phone,password);
                } else {
                    Toast.makeText(getActivity(), "请输入新的密码", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    //重新设密码url
    private void httpSave(String phone,String newPwd){
        LoginAltFragment loginAltFragment = new LoginAltFragment();
        // The password goes through Uri.encode so characters such as space or & cannot break the
        // query string, e.g. "a b&c" is sent as "a%20b%26c".
        String url = Constant.SERVER + "/smtweb/user/user_changePasswordForForgot?user.name="+phone+"&newPassWord="+Uri.encode(newPwd);
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // The reply can arrive after the fragment has left its activity; getActivity() is
                // then null, and returning here avoids touching the fragment manager or creating a
                // toast.
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    if("success".equals(jsonObject.getString("returnInfo"))){
                        // Each popBackStack removes one back-stack entry, so these three calls
                        // unwind this screen and the two entries beneath it.
                        getActivity().getSupportFragmentManager().popBackStack();
                        getActivity().getSupportFragmentManager().popBackStack();
                        getActivity().getSupportFragmentManager().popBackStack();
                    }else if("error".equals(jsonObject.getString("returnInfo"))){
                        String error = jsonObject.getString("errorInfo");
                        Toast.makeText(getActivity(),error,Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "保存失败，请重试", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), "网络错误，密码未修改", Toast.LENGTH_SHORT).show();
            }
        });
    }

    //隐藏键盘
    @Override
    public void onPause() {
        super.onPause();
        MainActivity.HideKeyboardFor(et_newpwd);
    }
}
