/*
 * Hosts two child list fragments, a course list and a teacher list, in one frame and switches
 * between them with hide and show transactions, so each child keeps its state while hidden. The
 * two tab buttons and the schedule button share this fragment's onClick, which recolors the tabs
 * and picks the visible child. The course list is added first and is shown on every new view. An
 * upgrade banner appears when the shared MainActivity checkVersion flag is set. Tapping the banner
 * starts an APK download from the mDownloadurl argument, and its close icon hides it and clears
 * the flag.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;

import taldato.dianbao.R;

/**
 * Registered as the click listener of both tab buttons and the schedule button, which onClick
 * tells apart by view id.
 */
public class LiveRoomFragment extends Fragment implements View.OnClickListener {
    private Button teacherTextView;
    private Button courseTextView;
    private Button scheduleButton;
    private ImageView upgradeCancleImageview;
    private RelativeLayout upgradeAlertRview;

    /**
     * Kept in fields across view recreation, so after the first view they are neither looked up
     * again nor re-created.
     */
    private LiveRoomCourseFragment    liveRoomCourseFragment;
    private LiveRoomTeacherFragment liveRoomTeacherFragment;

    private boolean change=true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View     rootView = inflater.inflate(R.layout.fragment_live_room, container, false);
        teacherTextView = (Button) rootView.findViewById(R.id.teacherTextView);
        courseTextView = (Button) rootView.findViewById(R.id.courseTextView);
        scheduleButton = (Button) rootView.findViewById(R.id.schedule_button);
        // The back icon hands off to the activity's own back handling.
        rootView.findViewById(R.id.back_imagebutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        rootView.findViewById(R.id.back_imagebutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        teacherTextView.setOnClickListener(this);
        courseTextView.setOnClickListener(this);
        scheduleButton.setOnClickListener(this);

        if(liveRoomCourseFragment==null) { // made once: back from another screen, the children come back with the new view
            // Looks up the children by the tags they were added with, because the child manager
            // restores added children when this fragment is re-created, and a fresh instance would
            // be added as a second copy.
            liveRoomTeacherFragment=(LiveRoomTeacherFragment) getChildFragmentManager().findFragmentByTag("liveRoomTeacherFragment");
            liveRoomCourseFragment=(LiveRoomCourseFragment) getChildFragmentManager().findFragmentByTag("liveRoomCourseFragment");
            if(liveRoomTeacherFragment==null) liveRoomTeacherFragment=new LiveRoomTeacherFragment();
            if(liveRoomCourseFragment==null) liveRoomCourseFragment=new LiveRoomCourseFragment();
        }
        Log.e("ossnClick", "onClick"  );


        // The first view adds the course list with its tag, which makes it the default tab.
        if(!liveRoomCourseFragment.isAdded()) {
            getChildFragmentManager().beginTransaction().add(R.id.framelayout, liveRoomCourseFragment, "liveRoomCourseFragment").commit();
            change=true;
        }else if(liveRoomTeacherFragment.isAdded()){ // the new view's buttons start on 课程
            getChildFragmentManager().beginTransaction().hide(liveRoomTeacherFragment).show(liveRoomCourseFragment).commit();
            change=false;
        }
        upgradeCancleImageview=(ImageView) rootView.findViewById(R.id.upgrade_cancle_imageview);
        upgradeAlertRview=(RelativeLayout) rootView.findViewById(R.id.upgrade_alert_rview);

        upgradeCancleImageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeAlertRview.setVisibility(View.GONE);
                // Clearing the shared flag keeps the banner from reappearing when this view is
                // built again.
                MainActivity.getInstance().checkVersion=false;
            }
        });

        if(MainActivity.getInstance().checkVersion){
            upgradeAlertRview.setVisibility(View.VISIBLE);
         }

        upgradeAlertRview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("fadfsfetgb",  "dsafdgdas   "+getArguments().getString("mDownloadurl",null));
                // Needs an arguments Bundle on this fragment. With no mDownloadurl in it, the tap
                // does nothing and the banner stays.
                if(getArguments().getString("mDownloadurl",null)!=null) {
                    upgradeAlertRview.setVisibility(View.GONE);
                    MainActivity.getInstance().downLoadApk(getArguments().getString("mDownloadurl",null),getActivity());
                }
            }
        });
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.teacherTextView:
                courseTextView.setTextColor(getResources().getColor(R.color.app_black_alpha999));
                teacherTextView.setTextColor(getResources().getColor(R.color.app_white));
                Log.e("onClick", " teacherTextView   "  );
                // The first teacher tap adds the teacher list under its tag, so later taps, and
                // the lookup in onCreateView, reuse that instance.
                if(liveRoomTeacherFragment.isAdded()){
                    getChildFragmentManager().beginTransaction().hide(liveRoomCourseFragment).show(liveRoomTeacherFragment).commit();
                    change=true;
                }else{
                    getChildFragmentManager().beginTransaction().hide(liveRoomCourseFragment).add(R.id.framelayout,liveRoomTeacherFragment,"liveRoomTeacherFragment").commit();
                    change=false;

                }


                break;
            case R.id.courseTextView:
                teacherTextView.setTextColor(getResources().getColor(R.color.app_black_alpha999));
                courseTextView.setTextColor(getResources().getColor(R.color.app_white));
                Log.e("onClick", " courseTextView   "  );
                // Until the teacher list has been added, the course list is the only child and is
                // already visible, so only the colors change.
                if(liveRoomTeacherFragment.isAdded()) {
                    getChildFragmentManager().beginTransaction().hide(liveRoomTeacherFragment).show(liveRoomCourseFragment).commit();
                }
                 break;
            case R.id.schedule_button:
                // Opening the schedule is left to MainActivity.
                MainActivity.getInstance().openMyScheduleFragment();
                break;
        }
    }




}
