/*
 * Shows, for the user whose name is in the fragment arguments, either the users they follow
 * ("star") or their fans. onCreateView reads the arguments, fills the list from UserManager's
 * stored copy and starts a UserManager task to fetch it. It puts itself in
 * MainActivity.fanListFragment, and OnGetFanListSucceed reloads the list and refreshes the adapter
 * when the name matches. Each row shows an avatar and nickname and has a button that starts a
 * follow or unfollow task for that user, and tapping a row opens that user's page. onDestroyView
 * writes the name back to the arguments and clears the MainActivity field.
 */
package taldato.dianbao.taldato;

import taldato.dianbao.bean.Constant;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import taldato.dianbao.R;
import taldato.dianbao.db.UserFriendRecordStruct;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.state.WebCacheManager;

import java.util.ArrayList;

public class FanListFragment extends Fragment {
    /**
     * Built in onCreateView and used by every avatar load: a default photo while loading or on
     * failure, memory and disk caching, and RGB_565 bitmaps, which take 2 bytes per pixel instead
     * of 4 with ARGB_8888.
     */
    private DisplayImageOptions options;
    String name = "";
    ArrayList<UserFriendRecordStruct> userFanArrayList = new ArrayList<UserFriendRecordStruct>();
    ListView listView = null;
    RankAdapter adapter = null;
    TextView titleTextView;
    /**
     * "star" picks the followed-users list; any other value, including the default "fan", picks
     * the fans list.
     */
    String friendType;
    String token = "";
    /**
     * Holds the title text chosen in restoreStateFromArguments; getView compares against it to
     * decide how the row button behaves.
     */
    String flag=null;

    /**
     * Keeps the name in the arguments bundle, so the view rebuilt after onDestroyView shows the
     * same user.
     */
    private void saveStateToArguments() {

        getArguments().putString("name", name);

    }

    /**
     * Must run after titleTextView is found, since it sets the title; a missing name becomes "" so
     * later equals checks get a non-null value.
     */
    private void restoreStateFromArguments() {

        name = getArguments().getString("name");
        friendType = getArguments().getString("friendType", "fan");
        if (name == null)
            name = "";
        if("star".equals(friendType)){
            titleTextView.setText("关注");
            userFanArrayList=UserManager.getInstance().GetStarList(name);
            flag="关注";
        }else{
            titleTextView.setText("粉丝");
            userFanArrayList= UserManager.getInstance().GetFanList(name);
            flag="粉丝";
        }

    }

    /**
     * Only redraws the rows; it does not reload userFanArrayList from UserManager.
     */
    public void ReloadFanList() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fan_list,
                container, false);
        listView = (ListView) rootView.findViewById(R.id.listView);
        titleTextView = (TextView) rootView.findViewById(R.id.titleTextView);
        // Initialises the global ImageLoader with defaults each time the view is created, before
        // any row calls displayImage.
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(getActivity());
        ImageLoader.getInstance().init(config);
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.photo_default)
                .showImageOnFail(R.drawable.photo_default)
                .cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // Set on the list before the data is loaded; getCount reads userFanArrayList directly, so
        // it is empty until restoreStateFromArguments replaces that list.
        adapter = new RankAdapter(getContext());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the tapped entry's name, nickname and photo so the user page can open
                // with them.
                RankMainFragment.TryOpenPageOfUser(userFanArrayList.get(position).name, userFanArrayList.get(position).nickName, userFanArrayList.get(position).photo);
            }
        });
        // Stored before the fetch task starts; the field is cleared in onDestroyView once this
        // view goes away.
        MainActivity.getInstance().fanListFragment=this;
        restoreStateFromArguments();

        // Uses the same friendType test as restoreStateFromArguments, so the task fetches the kind
        // of list the screen shows.
        if("star".equals(friendType)){
            UserManager.getInstance().StartGetUserStarsTask(name);
        }else{
            UserManager.getInstance().StartGetUserFansTask(name);
        }

        return rootView;
    }

    /**
     * Leaves the list as it was; a failed fetch changes nothing on screen.
     */
    public void OnGetFanListFailed(String username){

    }
    /**
     * Results for any other user are ignored, so a late reply for an earlier user cannot replace
     * the shown list.
     */
    public void OnGetFanListSucceed(String username){
       if(username.equals(name)){
           userFanArrayList="star".equals(friendType)?UserManager.getInstance().GetStarList(username):UserManager.getInstance().GetFanList(username);
          adapter.notifyDataSetChanged();
       }
    }

    @Override
    public void onDestroyView() {
        saveStateToArguments();
        // Cancels a pending web request only when a token was recorded; with the empty default
        // nothing is cancelled.
        if (token.length() > 0) {
            WebCacheManager.getInstance().CancelRequest(token);
        }
        if(MainActivity.getInstance()!=null){
            MainActivity.getInstance().fanListFragment=null;
        }
        super.onDestroyView();
    }

    /**
     * Static, so the holder keeps no reference to the fragment; it is stored in the row's tag and
     * reused when the row is recycled.
     */
    static
    class FanViewHolder{
        private ImageView iv_icon;
        private TextView tv_name;
        private ImageButton iv_guanorfan;

    }

    /**
     * Inner class, so it reads the fragment's current userFanArrayList, flag and options on every
     * call.
     */
    public  class RankAdapter extends BaseAdapter {
        private Context context;
        public RankAdapter(Context context) {
            this.context=context;
        }

        @Override
        public int getCount() {
            return userFanArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final FanViewHolder fanViewHolder;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView=inflater.inflate(R.layout.friend_list_item,null);
                fanViewHolder=new FanViewHolder();
               fanViewHolder.iv_icon=(ImageView)convertView.findViewById(R.id.photoImageView);
               fanViewHolder.tv_name=(TextView)convertView.findViewById(R.id.nameTextView);
               fanViewHolder.iv_guanorfan=(ImageButton)convertView.findViewById(R.id.followUnfollowImageButton);
                convertView.setTag(fanViewHolder);
            }else{
               fanViewHolder=(FanViewHolder)convertView.getTag();
            }

            // A nickname longer than 16 characters is cut to its first 14 plus "...": a
            // 20-character name shows as 17 characters.
            String userNickName = userFanArrayList.get(position).nickName;
            final String names = userFanArrayList.get(position).name;
            if(userNickName.length()>16){
                userNickName = userNickName.substring(0,14)+"...";
            }
          fanViewHolder.tv_name.setText(userNickName);

           // The avatar URL is the server base plus the download path, with the entry's photo file
           // name as the fileName query value.
           String photoExact = Constant.SERVER + "/smtweb/api2/user/downloadPhoto?fileName=" + userFanArrayList.get(position).photo;
          ImageLoader.getInstance().displayImage(photoExact, fanViewHolder.iv_icon, options);
           // For the followed list the button always shows the unfollow icon and only starts a
           // cancel task; its icon is not changed on tap.
           if(flag.equals("关注")){
               fanViewHolder.iv_guanorfan.setImageResource(R.drawable.unfollow_yellow);
               fanViewHolder.iv_guanorfan.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                     UserManager.getInstance().StartCancelFanTaskUsingLastCredentials(names);
                   }
               });
           }else if(flag.equals("粉丝")){
               // Looked up anew each time the row is bound, so a recycled row shows the follow
               // state of the user it now holds.
               final boolean attention = UserManager.getInstance().CurrentUserIsFanOfThisUser(names);
               if (attention) {
                   fanViewHolder.iv_guanorfan
                           .setImageResource(R.drawable.unfollow_yellow);
               } else {
                   fanViewHolder.iv_guanorfan
                           .setImageResource(R.drawable.follow);
               }
              fanViewHolder.iv_guanorfan.setOnClickListener(new View.OnClickListener() {
                  // Local to this listener and seeded from the lookup above; rebinding the row
                  // sets a new listener with a fresh value.
                  private boolean following = attention;

                  @Override
                  public void onClick(View v) {
                      if (following) {
                          UserManager.getInstance().StartCancelFanTaskUsingLastCredentials(names);
                          fanViewHolder.iv_guanorfan.setImageResource(R.drawable.follow);
                      } else {
                          UserManager.getInstance().StartBecomeFanTaskUsingLastCredentials(names);
                          fanViewHolder.iv_guanorfan.setImageResource(R.drawable.unfollow_yellow);
                      }
                      // Flipped after the task starts, so the next tap on the same button does the
                      // opposite action and the icon stays in step.
                      following = !following;
                  }
              });
           }

            return convertView;
        }
    }
}
