/*
 * Registration screen that collects a nickname, a login (email or 11-digit phone number), a
 * password, an invite code and, for phone logins, an SMS validation code. The register button
 * sends email logins to MainActivity.QQWXWBlogin as a Bundle and phone logins to
 * UserManager.RegisterUserByPhone. Results come back through the public callbacks
 * (ShowOnRegisterFailed, OnSendValidateSmsSucceed, OnSendValidateSmsFailed), which others reach
 * through the static MainActivity.registerAltFragment field set in onCreateView and cleared in
 * onDestroyView. Form text, showState and the resend countdown go into the fragment's arguments on
 * pause and come back on resume, so the fragment must be created with a non-null arguments Bundle.
 */
package taldato.dianbao.taldato;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import taldato.dianbao.R;
import taldato.dianbao.bean.Constant;
import taldato.dianbao.state.UserManager;

import java.io.File;

public class RegisterAltFragment extends Fragment {

    ProgressBar progressBar = null;

    EditText nickNameEditText = null;
    EditText loginEditText = null;
    EditText passwordEditText = null;
    EditText inviteCodeEditText = null;

    EditText validationCodeEditText = null;

    public ImageView imageView = null;
    Button sendCodeButton = null;

    /**
     * 0 means idle; a register press sets it to 1, which blocks further submissions, the terms
     * button and the code-row toggling, until ShowOnRegisterFailed sets it back to 0.
     */
    int showState = 0;

    LinearLayout enterCodeLayout = null;
    /**
     * Natural height of the code row, measured once in onResume and used as the end height of the
     * show animation; 0 means not measured yet.
     */
    int enterCodeLayoutHeight = 0;
    /**
     * 1 while the code row is shown or expanding, 0 while hidden or collapsing, so the text
     * watcher animates only on a change between the two and not on every keystroke.
     */
    int codeAnimationState = 0;

    private CheckBox termsCheckBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.fragment_register_alt, container, false);
        // Published statically so asynchronous registration and SMS results can call back into the
        // live instance.
        MainActivity.registerAltFragment = this;

        Button registerButton = (Button) rootView.findViewById(R.id.registerButton);
        Button termsButton = (Button) rootView.findViewById(R.id.termsButton);
        sendCodeButton = (Button) rootView.findViewById(R.id.sendCodeButton);
        termsCheckBox = (CheckBox) rootView.findViewById(R.id.termsCheckBox);

        enterCodeLayout = (LinearLayout) rootView.findViewById(R.id.enterCodeLayout);

        nickNameEditText = (EditText) rootView.findViewById(R.id.nickNameEditText);
        nickNameEditText.requestFocus();
        loginEditText = (EditText) rootView.findViewById(R.id.loginEditText);
        passwordEditText = (EditText) rootView.findViewById(R.id.passwordEditText);
        inviteCodeEditText = (EditText) rootView.findViewById(R.id.inviteCodeEditText);

        validationCodeEditText = (EditText) rootView.findViewById(R.id.validationCodeEditText);

        imageView = (ImageView) rootView.findViewById(R.id.photo_imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangePhoto();
            }
        });

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is submitted until the terms box is ticked; otherwise only a short toast
                // appears.
                if (termsCheckBox.isChecked()) {
                    // Ignores repeated presses while a registration is already in progress.
                    if (showState == 0) {
                        String value = loginEditText.getText().toString();
                        // Email path: registration goes through the activity's login call with an
                        // empty registType and sex fixed at 3, and no validation code is sent.
                        if (isValidEmail(value)) {
                            showState = 1;
                            StartProgressBar();

                            Bundle bundle = new Bundle();
                            bundle.putString("name", loginEditText.getText().toString());
                            bundle.putString("nickName", nickNameEditText.getText().toString());
                            bundle.putString("password", passwordEditText.getText().toString());
                            bundle.putString("inviteCode", inviteCodeEditText.getText().toString());
                            bundle.putString("registType", "");
                            bundle.putInt("sex", 3);

                            MainActivity.getInstance().QQWXWBlogin(bundle);
                            MainActivity.HideKeyboardFor(loginEditText);
                            MainActivity.HideKeyboardFor(nickNameEditText);
                            MainActivity.HideKeyboardFor(passwordEditText);
                            MainActivity.HideKeyboardFor(inviteCodeEditText);
                            MainActivity.HideKeyboardFor(validationCodeEditText);
                        } else if (value.length() == 11 && value.matches("[0-9]{11}")) {
                            showState = 1;
                            StartProgressBar();
                            UserManager.getInstance().RegisterUserByPhone(loginEditText.getText().toString(),
                                    nickNameEditText.getText().toString(), passwordEditText.getText().toString(),
                                    inviteCodeEditText.getText().toString(), validationCodeEditText.getText().toString());
                            MainActivity.HideKeyboardFor(loginEditText);
                            MainActivity.HideKeyboardFor(nickNameEditText);
                            MainActivity.HideKeyboardFor(passwordEditText);
                            MainActivity.HideKeyboardFor(inviteCodeEditText);
                            MainActivity.HideKeyboardFor(validationCodeEditText);
                        } else {
                            // Any login that is neither a valid email nor 11 digits ends here,
                            // with the email error message.
                            MainActivity.getInstance().ShowAlert(getString(R.string.error), getString(R.string.email_is_not_valid));
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), "请阅读并同意", Toast.LENGTH_SHORT).show();
                }

            }
        });
        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The license agreement opens only while no registration is in progress.
                if (showState == 0) {
                    MainActivity.getInstance().OpenLicenseAgreementFragment();
                }
            }
        });
        loginEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing the 11th digit expands the code row; deleting one digit or adding a
                // non-digit collapses it. The codeAnimationState checks keep an expand or collapse
                // from restarting on every keystroke.
                if (showState == 0) {
                    String value = s.toString();
                    if (value.length() == 11 && value.matches("[0-9]{11}")) {
                        if (codeAnimationState == 0) {
                            StartAnimShowCode();
                        }
                    } else {
                        if (codeAnimationState == 1) {
                            StartAnimHideCode();
                        }
                    }
                }
            }
        });
        loginEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consumes Enter on key-down so it only closes the keyboard instead of moving
                // focus or inserting a line.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    MainActivity.HideKeyboardFor(loginEditText);
                    return true;
                }
                return false;
            }
        });
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A code is requested only after the countdown has reached 0 and no request is in
                // flight; sendingCode is cleared only by OnSendValidateSmsSucceed or
                // OnSendValidateSmsFailed.
                if (timerValueNow == 0 && !sendingCode) {
                    sendingCode = true;
                    OnSendValidationCodePressed();
                }
            }
        });
        rootView.findViewById(R.id.back_imagebutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().onBackPressed();
            }
        });
        return rootView;
    }

    public void showChangePhoto() {

        // Two-choice dialog built on the activity: the negative button opens the gallery picker
        // and the positive button opens the camera.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle("更换头像");
        builder = builder.setNegativeButton("照片", new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                selsctImage();
            }
        });

        builder.setPositiveButton("拍照", new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                takephoto();
            }
        });

        builder.show();
    }

    /**
     * The pickers are started from MainActivity, so their results arrive in the activity's
     * onActivityResult under these codes, not in this fragment.
     */
    private static final int IMAGE_REQUEST_CODE = 2;
    private static final int CAMERA_REQUEST_CODE = 3;

    public void selsctImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        MainActivity.getInstance().startActivityForResult(intent, IMAGE_REQUEST_CODE);
    }

    public void takephoto() {

        Intent intent;
        // The camera is offered only when external storage is mounted, because the photo is
        // written to a file there.
        if (isSdcardExisting()) {//如果SD卡存在
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);//这个参数是从哪里拿打开照相机
            // The camera writes the full image straight to the file from getImageUri instead of
            // returning a thumbnail.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri());
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            MainActivity.getInstance().startActivityForResult(intent, CAMERA_REQUEST_CODE);

        } else {
            Toast.makeText(MainActivity.getInstance(), "请插入sd卡", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 检查设备是否存在SDCard的工具方法
     */
    private boolean isSdcardExisting() {
        // Only MEDIA_MOUNTED counts as present, so read-only or unmounted storage returns false.
        final String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    private Uri getImageUri() {
        // Named after the current user's profile name, for example "alice" gives "alice.jpg" under
        // LOCAL_PHOTO_PATH, so each capture replaces the previous file.
        File imageSavePath = new File(Constant.LOCAL_PHOTO_PATH, UserManager.getInstance().userProfileStruct.name + ".jpg");
        Uri iconUri = Uri.fromFile(imageSavePath);
        return iconUri;

    }

    /**
     * Seconds left before another code may be requested; 0 means the send button works again.
     */
    int timerValueNow = 0;
    private boolean sendingCode = false;
    private final int mesageTimerInterval = 1 * 1000;
    private Handler timerHandler = new Handler();
    /**
     * Ticks once per second. Starting from 60, the first run shows "59", and the run that reaches
     * 0 puts back the send label instead of scheduling another tick, so the whole countdown takes
     * 60 runs.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
//            It will be null if the user has left the app
            if (sendCodeButton != null) {
                timerValueNow--;
                if (timerValueNow > 0) {
                    sendCodeButton.setText(Integer.toString(timerValueNow));
                    timerHandler.postDelayed(timerRunnable, mesageTimerInterval);
                } else {
                    sendCodeButton.setText(R.string.send_validation_code);
                }
            }
        }
    };

    /**
     * Each view is null-checked because onDestroyView clears these fields.
     */
    private void saveStateToArguments() {
        getArguments().putInt("showState", showState);
        getArguments().putInt("timerValueNow", timerValueNow);

        if (nickNameEditText != null)
            getArguments().putString("nickName", nickNameEditText.getText().toString());
        if (loginEditText != null)
            getArguments().putString("login", loginEditText.getText().toString());
        if (passwordEditText != null)
            getArguments().putString("password", passwordEditText.getText().toString());
        if (inviteCodeEditText != null)
            getArguments().putString("inviteCode", inviteCodeEditText.getText().toString());
        if (validationCodeEditText != null)
            getArguments().putString("validationCode", validationCodeEditText.getText().toString());
    }

    /**
     * On the first resume the defaults (0 and empty strings) apply. Setting the login text here
     * also fires the login text watcher.
     */
    private void restoreStateFromArguments() {
        showState = getArguments().getInt("showState", 0);
        timerValueNow = getArguments().getInt("timerValueNow", 0);

        nickNameEditText.setText(getArguments().getString("nickName", ""));
        loginEditText.setText(getArguments().getString("login", ""));
        passwordEditText.setText(getArguments().getString("password", ""));
        inviteCodeEditText.setText(getArguments().getString("inviteCode", ""));
        validationCodeEditText.setText(getArguments().getString("validationCode", ""));
    }

    @Override
    public void onResume() {
        restoreStateFromArguments();
        {
            // measure(0, 0) uses unspecified specs, so it yields the row's natural height even
            // while the row is GONE; this is done only once.
            if (enterCodeLayoutHeight == 0) {
                enterCodeLayout.measure(0, 0);
                enterCodeLayoutHeight = enterCodeLayout.getMeasuredHeight();
            }

            String value = loginEditText.getText().toString();
            // A restored phone login shows the code row at once, without animation.
            if (value.length() == 11 && value.matches("[0-9]{11}")) {
                ShowCode();
            } else {
                ResetAnimation();
            }
        }
        // Restarts the countdown that onPause stopped. Time spent paused is not subtracted,
        // because ticks only happen while the fragment is resumed.
        if (timerValueNow > 0) {
            sendCodeButton.setText(Integer.toString(timerValueNow));
            timerHandler.postDelayed(timerRunnable, mesageTimerInterval);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Removing the pending tick here, and re-posting it in onResume, keeps at most one
        // countdown chain scheduled.
        timerHandler.removeCallbacks(timerRunnable);
        saveStateToArguments();
        super.onPause();
    }

    /**
     * Stops the spinner and returns to idle so the user can submit again; a null or empty message
     * is replaced with a fixed default text.
     */
    public void ShowOnRegisterFailed(String returnMessage) {
        RemoveProgressBar();
        showState = 0;
        if (returnMessage == null || returnMessage.length() == 0)
            returnMessage = "账号已注册，请登录";
        MainActivity.getInstance().ShowAlert(getString(R.string.error), returnMessage);
    }

    public void OnSendValidationCodePressed() {
        // The phone number is sent as typed; the sendCodeButton handler has already set
        // sendingCode.
        UserManager.getInstance().StartSendValidationMessageTask(loginEditText.getText().toString());
    }

    public void OnSendValidateSmsSucceed() {
        sendingCode = false;
        // Any pending tick is cancelled before the restart at 60, so two chains never count down
        // together.
        timerHandler.removeCallbacks(timerRunnable);
        timerValueNow = 60;
        sendCodeButton.setText(Integer.toString(timerValueNow));
        timerHandler.postDelayed(timerRunnable, mesageTimerInterval);
    }

    public void OnSendValidateSmsFailed(String errorInfo) {
        sendingCode = false;
        String returnMessage = errorInfo;
        // An empty error text falls back to the generic error string.
        if (returnMessage.length() == 0)
            returnMessage = getString(R.string.error);
        MainActivity.getInstance().ShowAlert(getString(R.string.error), returnMessage);
    }

    public void StartProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void RemoveProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Collapses the code row instantly, with zero height and GONE, and without animation; used on
     * resume when the login is not a phone number.
     */
    public void ResetAnimation() {
        codeAnimationState = 0;

        ViewGroup.LayoutParams layoutParams = enterCodeLayout.getLayoutParams();
        layoutParams.height = 0;
        enterCodeLayout.setLayoutParams(layoutParams);
        enterCodeLayout.setVisibility(View.GONE);
    }

    /**
     * The height is set to WRAP_CONTENT first so the row keeps its natural size after the 300 ms
     * animation from 0 to the measured height ends. The row becomes visible when the animation
     * starts.
     */
    public void StartAnimShowCode()
    {
        codeAnimationState = 1;

        ViewGroup.LayoutParams layoutParams = enterCodeLayout.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        enterCodeLayout.setLayoutParams(layoutParams);
        enterCodeLayout.requestLayout();

        HeightAppearAnimation heightAnim = new HeightAppearAnimation(enterCodeLayout, 0, enterCodeLayoutHeight);
        heightAnim.setStartOffset(0);
        heightAnim.setDuration(300);
        enterCodeLayout.startAnimation(heightAnim);

        heightAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                enterCodeLayout.setVisibility(View.VISIBLE);
            }
            public void onAnimationEnd(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
        });
    }

    /**
     * Same end state as StartAnimShowCode but immediate; used when restoring a phone login.
     */
    public void ShowCode()
    {
        codeAnimationState = 1;

        ViewGroup.LayoutParams layoutParams = enterCodeLayout.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        enterCodeLayout.setLayoutParams(layoutParams);
        enterCodeLayout.requestLayout();
    }
    /**
     * Shrinks the row from its measured height to 0 over 300 ms and hides it only when the
     * animation ends, so the collapse stays visible.
     */
    public void StartAnimHideCode()
    {
        codeAnimationState = 0;

        HeightAppearAnimation heightAnim = new HeightAppearAnimation(enterCodeLayout, enterCodeLayoutHeight, 0);
        heightAnim.setStartOffset(0);
        heightAnim.setDuration(300);
        enterCodeLayout.startAnimation(heightAnim);

        heightAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                enterCodeLayout.setVisibility(View.GONE);
            }
            public void onAnimationRepeat(Animation animation) {}
        });
    }

    /**
     * Null or empty text is rejected before matching against the platform email pattern.
     */
    public final static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Clearing sendCodeButton makes the pending countdown tick skip its UI updates; clearing the
     * static reference stops callbacks from reaching a fragment without views.
     */
    @Override
    public void onDestroyView() {
        nickNameEditText = null;
        loginEditText = null;
        passwordEditText = null;
        inviteCodeEditText = null;
        validationCodeEditText = null;
        sendCodeButton = null;
        MainActivity.registerAltFragment = null;

        super.onDestroyView();
    }
}
