/*
 * Shows the login screen and drives the login flow through MainActivity. It wires the password, QQ
 * and WeChat login buttons, plus register, terms and forgot-password links. The field showState
 * works as a busy flag: 0 lets the buttons act, and 1 means a login is pending. It survives view
 * rebuilds by being saved into the arguments Bundle in onDestroyView and read back in
 * onCreateView. While the view exists, the fragment is published in MainActivity.loginAltFragment,
 * and the public ShowOnLoginFailed and RemoveProgressBar methods clear the busy state.
 */
package taldato.dianbao.taldato;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import taldato.dianbao.R;
import taldato.dianbao.utils.MyBitmapUtils;
import taldato.dianbao.wxapi.WXEntryActivity;

import java.io.File;

public class LoginAltFragment extends Fragment {

    /**
     * 0 means idle and 1 means a login request is in flight, which blocks the register, terms,
     * login and QQ buttons. Among the shown code, only ShowOnLoginFailed sets it back to 0.
     */
    public int showState = 0;
    private EditText loginEditText = null;
    private EditText passwordEditText = null;
    private ProgressBar progressBar = null;
    private ImageView photoimageView = null;
    private TextView tv_forget;

    /**
     * Requires an arguments Bundle, given with setArguments before the view is destroyed;
     * otherwise getArguments() returns null and this call throws.
     */
    private void saveStateToArguments()   {
        getArguments().putInt("showState", showState);

    }
    /**
     * Falls back to 0 when the key was never saved, as on the first creation.
     */
    private void restoreStateFromArguments() {
        Bundle b = getArguments();
        showState = b.getInt("showState", 0);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e("moddveT2","onCreate   ");
        super.onCreate(savedInstanceState);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("moddveT2","onCreateView   ");
        // Runs before the listeners are wired, so a view rebuilt mid-login, such as one popped
        // back from the back stack, keeps its buttons blocked.
        restoreStateFromArguments();
        View rootView = inflater.inflate(R.layout.fragment_login_alt, container, false);
        Button registerButton = (Button)rootView.findViewById(R.id.registerButton);
        Button loginButton = (Button)rootView.findViewById(R.id.loginButton);
        Button termsButton = (Button)rootView.findViewById(R.id.termsButton);
        ImageButton loginQqImageButton = (ImageButton)rootView.findViewById(R.id.loginQqImageButton);
        ImageButton loginWXImageButton = (ImageButton)rootView.findViewById(R.id.loginWXImageButton);
        tv_forget = (TextView) rootView.findViewById(R.id.tv_forget);
        // Must come after tv_forget is assigned on the line above.
        gotoForget();
        // Unlike the QQ and password buttons, this neither checks nor sets showState, so the
        // progress bar it starts is not restored by onResume.
        loginWXImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new WXEntryActivity().logInWX();

                StartProgressBar();
            }
        });
        photoimageView = (ImageView)rootView.findViewById(R.id.photoimageViews);
        showPhoto(photoimageView);

        CheckBox termsCheckBox = (CheckBox)rootView.findViewById(R.id.termsCheckBox);
        loginEditText = (EditText)rootView.findViewById(R.id.loginEditText);
        loginEditText.requestFocus();
        passwordEditText = (EditText)rootView.findViewById(R.id.passwordEditText);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
        // Stays hidden until a login starts.
        progressBar.setVisibility(View.GONE);

        registerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showState==0)
                    MainActivity.getInstance().OpenRegisterFragment();
            }
    	});
        
        termsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showState==0)
                    MainActivity.getInstance().OpenLicenseAgreementFragment();
            }
    	});
        
        // The checkbox is display-only; swallow all touches
        termsCheckBox.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) 
            {
                return true;
            }
        });
        
        loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before the request is sent, so repeated taps during the request
                // are ignored.
                if (showState==0)   {
                    showState = 1;
                    StartProgressBar();
                    MainActivity.getInstance().login(loginEditText.getText().toString(), passwordEditText.getText().toString());
                    MainActivity.HideKeyboardFor(loginEditText);
                    MainActivity.HideKeyboardFor(passwordEditText);
                }
            }
    	});

        loginQqImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showState==0)   {
                    showState = 1;
                    StartProgressBar();
                    MainActivity.getInstance().StartQQLogin();
                }
            }
    	});
        
        // Lets outside code reach this fragment while its view is alive; onDestroyView clears it
        // again.
        MainActivity.loginAltFragment = this;
        String lastLogin = DianbaoApplication.getCurrentLogin();
        String lastPassword = DianbaoApplication.getCurrentPassword();
        // Auto-login runs only for a saved account other than "anonymous" that has a non-empty
        // password. The bar is not started here, but because showState becomes 1, onResume shows
        // it.
        if (!lastLogin.equals("anonymous") && lastPassword.length()>0)   {
            loginEditText.setText(lastLogin);
            passwordEditText.setText(lastPassword);
            MainActivity.getInstance().login(lastLogin, lastPassword);
            showState = 1;
        }
        return rootView;
	}

    // 根据登录的帐号，获取相应的头像，并显示在界面上
    public void showPhoto(ImageView imageView){
        // For the login "user1" this resolves to <external storage>/data/dianbao_pc/user1.jpg. If
        // the file is absent, the ImageView keeps whatever image the layout gives it.
        final String photoPath = Environment.getExternalStorageDirectory()+"/data/dianbao_pc/"+DianbaoApplication.getCurrentLogin()+".jpg";   //你照片的绝对路径
        File file = new File(photoPath);
        if(file.exists()){
            Bitmap bitmap = MyBitmapUtils.getCompressBitmap(photoPath); //将图片转化为位图
            Drawable drawable = new BitmapDrawable(bitmap);
            imageView.setImageDrawable(drawable);                            //填入控件即可
        }
    }


    private void gotoForget(){
        tv_forget.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Replaces this fragment in fragment_container under the back-stack name
                // "findPWD", so Back returns here. Leaving this way runs onDestroyView, which
                // saves showState first.
                FindPasswordFragment findPasswordFragment = new FindPasswordFragment();
                FragmentTransaction fragmentTransaction = getActivity()
                        .getSupportFragmentManager().beginTransaction();
                fragmentTransaction.addToBackStack("findPWD").replace(R.id.fragment_container, findPasswordFragment, "findPWD"
                );
                fragmentTransaction.commit();
            }
        });
    }
    @Override
    public void onResume() {
    	super.onResume();
        Log.e("moddveT2","onResume   ");
        // Brings the spinner back for a login still pending after a pause or a view rebuild.
        if (showState==1)
            StartProgressBar();
    }

    @Override
    public void onPause() {
    	super.onPause();
        Log.e("moddveT2","onPause   ");
    }
    
    @Override
    public void onDestroyView() {
        // The state is saved before the view goes, so the next onCreateView can restore it.
        saveStateToArguments();
        if (MainActivity.getInstance()!=null)
            MainActivity.loginAltFragment = null;
    	super.onDestroyView();
    }
    
    /**
     * The state is reset before the alert is shown, so the buttons work again once it is
     * dismissed.
     */
    public void ShowOnLoginFailed()    {
        RemoveProgressBar();
        showState = 0;
        MainActivity.getInstance().ShowAlert(getString(R.string.error), getString(R.string.login_failed));
    }
    
    private void StartProgressBar()	{
        progressBar.setVisibility(View.VISIBLE);
	}

    /**
     * The null check covers calls made before the first onCreateView, when progressBar is still
     * null.
     */
    public void RemoveProgressBar() {
        if (progressBar!=null)
            progressBar.setVisibility(View.GONE);
    }
}
