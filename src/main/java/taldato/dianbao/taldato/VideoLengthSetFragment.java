/*
 * Shows and saves playback settings: a loop checkbox, a one-or-three sentence choice, and a
 * playback speed chosen on a seek bar. The loop flag and the speed go to SharedPreferencesUtils as
 * soon as they change. The sentence choice is kept only in currentSentenceCountSelector and is
 * handed to DianbaoApplication in onPause, so it survives only once the fragment pauses.
 * onCreateView restores every control from those stores before it registers any listener.
 */
package taldato.dianbao.taldato;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import taldato.dianbao.R;
import taldato.dianbao.utils.SharedPreferencesUtils;

/**
 * Settings screen for video length, loop mode and speed; the back button returns through
 * MainActivity.getInstance().onBackPressed().
 */
public class VideoLengthSetFragment extends Fragment {
    Button shortSentenceButton;
    Button longSentenceButton;
    TextView oneSentenceShow;
    TextView threeSentenceShow;
    CheckBox circleCheckbox;
    /**
     * Selector codes for the sentence count; any value other than ONESENTENCE is treated as
     * THREESENTENCE.
     */
    final int ONESENTENCE = 0;
    final int THREESENTENCE = 1;
    private TextView tv_speed;
    private SeekBar sl_speed;
    /**
     * Last speed picked on the seek bar, set only in onStopTrackingTouch; 0f means no pick yet in
     * this view.
     */
    private float speed = 0f;

    /**
     * Current sentence choice; it is pushed to DianbaoApplication only in onPause.
     */
    int currentSentenceCountSelector;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_lengthset, container, false);

        shortSentenceButton = (Button) rootView.findViewById(R.id.shortsentence_button);
        longSentenceButton = (Button) rootView.findViewById(R.id.longsentence_button);
        oneSentenceShow = (TextView) rootView.findViewById(R.id.one_sentence);
        threeSentenceShow = (TextView) rootView.findViewById(R.id.three_sentence);
        circleCheckbox = (CheckBox) rootView.findViewById(R.id.circle_checkbox);
        sl_speed = (SeekBar) rootView.findViewById(R.id.sb_setting_progerss);
        tv_speed = (TextView) rootView.findViewById(R.id.tv_speed);
        // An empty saved "speed" means the user never moved the bar, so the label falls back to
        // the 1.0 text; otherwise it shows the float string saved by the seek bar, such as "1.25".
        String speeds = SharedPreferencesUtils.getString(getContext(), "speed", "");
        if ("".equals(speeds)){
            tv_speed.setText("当前速度1.0倍");
        }else {
            tv_speed.setText("当前速度："+speeds+"倍");
        }
        rootView.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().onBackPressed();
            }
        });
        // The checked state is set before the listener is attached, so restoring it does not write
        // the same value back.
        boolean iscircle = SharedPreferencesUtils.getBoolean(getActivity(), "isCircle", false);
        if (iscircle) {
            circleCheckbox.setChecked(true);
        } else {
            circleCheckbox.setChecked(false);
        }
        circleCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (circleCheckbox.isChecked()) {
                    SharedPreferencesUtils.saveBoolean(getActivity(), "isCircle", true);
                } else {
                    SharedPreferencesUtils.saveBoolean(getActivity(), "isCircle", false);
                }
            }
        });


        // A stored selector other than ONESENTENCE, including an unexpected number, shows the
        // three-sentence option.
        currentSentenceCountSelector = DianbaoApplication.getCurrentSentenceCountSelector();
        if (currentSentenceCountSelector == ONESENTENCE) {
            setCurrentSentenceCount(ONESENTENCE);
        } else {
            setCurrentSentenceCount(THREESENTENCE);
        }

        shortSentenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentSentenceCount(ONESENTENCE);
            }
        });

        longSentenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentSentenceCount(THREESENTENCE);
            }
        });
        // Only the label is restored from the saved speed; the seek bar starts at its layout
        // position.
        setSpeed();
        return rootView;
    }

    /**
     * 设置速度的监听事件
     */
    private void setSpeed() {
        // Speed is applied only when the drag ends, so onProgressChanged is left empty and partial
        // drags write nothing.
        sl_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The raw progress is snapped to a fixed stop and mapped to a speed. For example,
                // 50 falls in 43..59, so the thumb jumps to 48 and the speed becomes 1.0; 97 falls
                // to the else branch, giving 100 and 1.75. Both 0..5 and 6..22 give 0.50.
                int progress = sl_speed.getProgress();
                if (progress >= 0 && progress < 6) {
                    // setProgress is called inside the stop callback so the thumb rests on the
                    // stop that matches the saved speed.
                    sl_speed.setProgress(0);
                    speed = 0.50f;
                } else if (progress >= 6 && progress <= 22) {
                    sl_speed.setProgress(12);
                    speed = 0.50f;
                } else if (progress > 22 && progress <= 42) {
                    sl_speed.setProgress(32);
                    speed = 0.75f;
                } else if (progress > 42 && progress <= 59) {
                    sl_speed.setProgress(48);
                    speed = 1.0f;
                } else if (progress > 59 && progress <= 78) {
                    sl_speed.setProgress(68);
                    speed = 1.25f;
                } else if (progress > 78 && progress <= 95) {
                    sl_speed.setProgress(88);
                    speed = 1.5f;
                } else {
                    speed = 1.75f;
                    sl_speed.setProgress(100);
                }
                // Saved as the float's text, which onCreateView later shows verbatim in the label.
                SharedPreferencesUtils.saveString(getContext(), "speed", String.valueOf(speed));
                Log.e("speeds", "" + speed);
                tv_speed.setText("当前速度：" + speed + "倍");
            }
        });
    }

    /**
     * Highlights the chosen button with the navigation-bar colour, gives the other button
     * app_transport, and shows only the matching sentence label; any selector other than
     * ONESENTENCE selects three.
     */
    private void setCurrentSentenceCount(int selector) {
        if (selector == ONESENTENCE) {
            currentSentenceCountSelector = ONESENTENCE;
            shortSentenceButton.setBackgroundColor(getResources().getColor(R.color.wordscreen_navigation_bar_color));
            longSentenceButton.setBackgroundColor(getResources().getColor(R.color.app_transport));
            oneSentenceShow.setVisibility(View.VISIBLE);
            threeSentenceShow.setVisibility(View.INVISIBLE);
        } else {
            currentSentenceCountSelector = THREESENTENCE;
            longSentenceButton.setBackgroundColor(getResources().getColor(R.color.wordscreen_navigation_bar_color));
            shortSentenceButton.setBackgroundColor(getResources().getColor(R.color.app_transport));
            oneSentenceShow.setVisibility(View.INVISIBLE);
            threeSentenceShow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The sentence choice is persisted here, not on click, so it reaches DianbaoApplication
        // only once the fragment pauses.
        DianbaoApplication.setCurrentSentenceCountSelector(currentSentenceCountSelector);
    }

}
