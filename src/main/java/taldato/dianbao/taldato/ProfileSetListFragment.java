/*
 * Shows a two-tab settings screen whose radio group switches between a personal-data menu list and
 * a system-settings menu list. Both lists use the same MenuAdapter, each fed an array of (drawable
 * id, label) pairs built in onCreateView. Each click listener switches on the row position, so
 * array order and case numbers must stay in step. Most actions call into MainActivity's singleton,
 * ServerSyncManager or UserManager; clearing the cache first goes through a confirmation dialog
 * built in isSure. While its view exists, the fragment registers itself on MainActivity, and it
 * unregisters in onDestroyView.
 */
package taldato.dianbao.taldato;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import taldato.dianbao.R;
import taldato.dianbao.taldato.chatroom.im.business.LogoutHelper;
import taldato.dianbao.state.ServerSyncManager;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.utils.FileUtils;

import java.io.File;

/****
 * 个人信息设置和系列设置功能选择界面
 */

public class ProfileSetListFragment extends Fragment {
    /**
     * Its checked-change listener maps the two radio button ids onto changepager.
     */
    private RadioGroup radioGroup ;
    /**
     * Passed to changepager, which treats 0 as the personal list and any other value as the system
     * list.
     */
    final int PERSONDATA_PAGER_CHECKED=0;   //个人资料设置界面
    final int SYSTEMSET_PAGER_CHECKED=1;    //系统设置界面
    ListView personDataListView;    //个人资料设置listview
    ListView systemSetListView;     //系统设置listview
    /**
     * Each entry holds a drawable resource id and a display label; the entry's index is the row
     * position that the click listeners switch on.
     */
    Pair<Integer, String> systemMenuItemArr [];
    Pair<Integer, String> personMenuItemArr [];
    /**
     * Turns a fixed array of icon/label pairs into list rows; the row count is exactly the array
     * length.
     */
    public class MenuAdapter extends BaseAdapter{
        Pair<Integer, String> menuItemArr [] = new Pair[0];
        private Context context;
        /**
         * Keeps the array reference it is given rather than a copy, so later writes to that
         * array's entries show up on the next redraw.
         */
        public MenuAdapter( Context context, Pair<Integer, String> menuItemArr[] )
            {
            this.context = context;
            this.menuItemArr = menuItemArr;
            }
        @Override
        public int getCount()
            {
            // Because the count comes from the array length, getView is only asked for positions
            // that index the array.
            return menuItemArr.length;
            }
        @Override
        public Object getItem( int position )
            {
            return null;
            }
        @Override
        public long getItemId( int position )
            {
            return 0;
            }
        @Override
        public View getView( int position, View convertView, ViewGroup parent )
            {
            // Inflates a new row only when the list has no recycled view to reuse; reused rows
            // still hold the same image and text views, so they are simply refilled below.
            if (convertView == null)
                {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                convertView = inflater.inflate(R.layout.profile_set_listview_item, null);
                }
            ImageView imgview = (ImageView) convertView.findViewById(R.id.imageview );
            TextView textview = (TextView) convertView.findViewById(R.id.textview);
            // first is the drawable id and second the label text of the pair at this position.
            imgview.setImageResource( menuItemArr[position].first );
            textview.setText(menuItemArr[position].second);
            return convertView;
            }
        }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView=inflater.inflate(R.layout.fragment_profile_set_list, container, false);

        radioGroup=(RadioGroup)rootView.findViewById(R.id.radioGroup);

        personDataListView = (ListView)rootView.findViewById(R.id.personset_listview);
        systemSetListView=(ListView)rootView.findViewById(R.id.systemset_listview);
        rootView.findViewById(R.id.back_imagebutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().onBackPressed();
            }
        });
        // The order here fixes the positions 0 to 3 handled by the system list's click switch.
        systemMenuItemArr=new Pair[4];
        systemMenuItemArr [0] =new Pair<Integer, String>(R.drawable.word_video_length_set, "单词场景片段设置");
        systemMenuItemArr [1] =new Pair<Integer, String>(R.drawable.clear_cache, "清除缓存");
        systemMenuItemArr [2] =new Pair<Integer, String>(R.drawable.change_background, "换个背景");
        systemMenuItemArr [3] =new Pair<Integer, String>(R.drawable.film_download, "缓存管理");

        // The order here fixes the positions 0 to 4 handled by the personal list's click switch.
        personMenuItemArr=new Pair[5];
        personMenuItemArr[0]=new Pair<Integer, String>(R.drawable.person_dataedit,"个人资料编辑");
        personMenuItemArr[1]=new Pair<Integer, String>(R.drawable.synchronization_network,"同步本地数据到云端");
        personMenuItemArr[2]=new Pair<Integer, String>(R.drawable.synchronization_local,"同步云端数据到本地");
        personMenuItemArr[3]=new Pair<Integer, String>(R.drawable.change_password,"修改密码");
        personMenuItemArr[4]=new Pair<Integer, String>(R.drawable.exit,"退出当前账号");

        final MenuAdapter personMenuAdapter=new MenuAdapter(getActivity(),personMenuItemArr);
        final MenuAdapter systemMenuAdapter=new MenuAdapter(getActivity(),systemMenuItemArr);
        personDataListView.setAdapter (personMenuAdapter );
        systemSetListView.setAdapter (systemMenuAdapter );

        //个人资料界面的ListView点击事件监听
        personDataListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes personMenuItemArr, for example tapping the third row gives i
                // = 2, which starts the server-to-local sync.
                switch (i)
                {
                case 0://个人资料编辑
                    MainActivity.getInstance().OpenPersonDataEditFragment ();
                    break;
                case 1://同步本地数据到云端
                {
                    // The result of either sync is shown later through OnSyncFinished, which the
                    // activity can reach through the registration done at the end of onCreateView.
                    ServerSyncManager.getInstance().TryUploadToServer();
                    break;
                }
                case 2://同步云端数据到本地
                {
                    ServerSyncManager.getInstance().StartGetServerSyncTask();
                    break;
                }

                case 3://修改密码
                    MainActivity.getInstance().OpenChangePasswordFragment ();
                    break;
                case 4:
                    //退出当前账号
                    UserManager.getInstance().LogoutUser();
                    LogoutHelper.logout (MainActivity.getInstance(), false );
                    MainActivity.getInstance().LogoutAndShowLoginScreen();
                    break;
                }
            }
        });

        //设置界面的ListView点击事件监听
        systemSetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                switch (i)
                {
                    case 0://单词场景片段设置
                        MainActivity.getInstance().OpenVideoLengthSetFragment ();
                        break;
                    case 1://清除缓存
                        // Deletion is not done here; it happens only if the user confirms in the
                        // dialog.
                        isSure ( "您确认清除缓存？" );
                        break;
                    case 2://换个背景
                        MainActivity.getInstance().OpenSettingBackgroundFragment();
                        break;
                    case 3://缓存管理
                        MainActivity.getInstance ().openFilmDownloadFragment();
                        break;
                }
            }
        });

        //radiogroup的点击事件监听
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // i is the id of the newly checked radio button, not an index; ids other than
                // these two are ignored.
                switch (i)
                {
                    case R.id.persondata_radiobutton:
                        changepager(PERSONDATA_PAGER_CHECKED);
                        break;
                    case R.id.systemset_radiobutton:
                        changepager(SYSTEMSET_PAGER_CHECKED);
                        break;
                }
            }
        });
        // Registers this instance so MainActivity can call back into it, for example with
        // OnSyncFinished.
        MainActivity.getInstance().profileSetListFragment = this;
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the reference only if it still points to this instance, so a newer fragment that
        // has already registered itself is left in place.
        if (MainActivity.getInstance().profileSetListFragment == this)
            MainActivity.getInstance().profileSetListFragment = null;
    }

    /**
     * 同步任务（上传或下载）的结果
     */
    public void OnSyncFinished(boolean result) {
        // result true shows a success toast and false a failure toast.
        Toast.makeText(DianbaoApplication.getContext(), result ? "同步成功" : "同步失败", Toast.LENGTH_SHORT).show();
    }

    /**
     * 切换界面
     */
    private void changepager( int position ){
        // Any value other than 0 shows the system list, so only the two constants above are
        // meaningful inputs.
        if ( position == 0 ){
            personDataListView.setVisibility(View.VISIBLE);
            systemSetListView.setVisibility(View.INVISIBLE);
        }else{
            systemSetListView.setVisibility(View.VISIBLE);
            personDataListView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * "你确认....吗"，是否，确认操作界面
     */
    private void isSure ( String des ) {
        // Builds a confirmation dialog whose OK button clears cached files and whose cancel button
        // just closes it.
        final AlertDialog dialots = new AlertDialog.Builder( getActivity() ).create();
        View deview = View.inflate( getContext() , R.layout.dialog_show, null);
        TextView tv_cancels = (TextView) deview.findViewById(R.id.tv_dialog_cancel);
        TextView tv_dess = (TextView) deview.findViewById(R.id.tv_showdialog_text);
        TextView tv_Ok = (TextView) deview.findViewById(R.id.tv_dialog_ok);
        tv_Ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Handler is created in a click callback on the UI thread, so the deletion
                // also runs on that thread, 1000 ms after the tap.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        File [] files = FileUtils.getAllChildFile ( MainActivity.getInstance ().getFilesDir ().getPath ());
                        // Only non-directory entries returned by FileUtils.getAllChildFile for the
                        // app's files directory are deleted; directories themselves are kept.
                        for ( File file : files ) {
                            if ( ! file.isDirectory ()) file.delete ();
                        }
                        Toast.makeText(DianbaoApplication.getContext (), "清除成功",Toast.LENGTH_SHORT ).show();
                    }
                }, 1000 );
                // The dialog closes right away, before the delayed deletion and its success toast
                // run.
                dialots.dismiss();
            }
        } );
        tv_dess.setText( des );
        // The window is styled and its content replaced only after show(), so the custom layout
        // takes the place of the dialog's default content.
        dialots.show ();
        Window windows = dialots.getWindow();
        windows.setBackgroundDrawableResource(android.R.color.transparent);
        // A transparent background and right gravity place the custom view on the right of the
        // screen.
        windows.setGravity( Gravity.RIGHT );
        windows.setContentView( deview );
        tv_cancels.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                dialots.dismiss();
            }
        });
    }

    }
