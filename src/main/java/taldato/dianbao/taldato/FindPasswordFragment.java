/*
 * Offers password recovery by email or by phone. Either button opens the same SetPassWordFragment
 * with argument "method" set to "emil" or "phone", replacing fragment_container and adding the
 * change to the back stack under "setPassWord", so back returns here.
 */
package taldato.dianbao.taldato;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import taldato.dianbao.R;

public class FindPasswordFragment extends Fragment {

    private View view;
    //布局上的控件
    private Button bt_emil;
    private Button bt_phone;
    private EditText et_user;
    private TextView tv_find;
    private ImageView iv_back;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.fragment_forget_password, container, false);
        initView();
        initData();
        return view;
    }

    /**
     * Only the two buttons are looked up; the other widget fields stay null.
     */
    private void initView() {
        bt_emil = (Button) view.findViewById(R.id.bt_emil);
        bt_phone = (Button) view.findViewById(R.id.bt_phone);
    }

    private void initData() {
        //邮箱或手机找回密码
        final Bundle bundle = new Bundle();
        final SetPassWordFragment setPassWordFragment = new SetPassWordFragment();
        bt_emil.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                bundle.putString("method", "emil");
                setPassWordFragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().addToBackStack("setPassWord").replace(R.id.fragment_container, setPassWordFragment, "setPassWord").commit();
            }
        });
        bt_phone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                bundle.putString("method", "phone");
                setPassWordFragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().addToBackStack("setPassWord").replace(R.id.fragment_container, setPassWordFragment, "setPassWord").commit();
            }
        });
    }
}
