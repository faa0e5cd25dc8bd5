/*
 * Shows another user's profile. It takes the user's name, nickname and photo file from the
 * fragment arguments, wires the header buttons and a two-row menu, and starts UserManager fetches
 * for that user's profile, friends, fans and stars. It stores itself in
 * MainActivity.profileOtherAltFragment, which gives other code a handle to call the public
 * On…Updated methods. Those methods redraw the buttons and counters from UserManager state and the
 * local profile record. The messages button asks the server whether instant talk is allowed and
 * then opens a point-to-point session. onDestroyView clears the registration and writes the name
 * back into the arguments.
 */
package taldato.dianbao.taldato;

import taldato.dianbao.bean.Constant;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import taldato.dianbao.R;
import taldato.dianbao.db.RankElementStruct;
import taldato.dianbao.db.UserFriendRecordStruct;
import taldato.dianbao.db.UserProfileStruct;
import taldato.dianbao.netease.session.SessionHelper;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.utils.SharedPreferencesUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileOtherAltFragment extends Fragment {

    /**
     * Stays null until onCreateView runs; OnUserProfileUpdated checks it before touching any view.
     */
    View rootView = null;

    TextView nickNameTextView = null;
    ImageView photoImageButton;
    ImageButton addRemoveFriendImageButton;
    ImageButton followUnfollowImageButton;
    ImageView sexImageView;
    TextView statusTextView;
    TextView birthdayTextView;

    TextView peopleIFollowValueTextView = null;
    TextView peopleFollowMeValueTextView = null;
    TextView wordsValueTextView = null;

    LinearLayout wordsTitleButton;
    LinearLayout peopleIFollowTitleButton;
    LinearLayout peopleFollowMeTitleButton;

    ListView listView = null;

    /**
     * Key for every UserManager call and navigation request in this fragment; restored from the
     * "name" argument and set to "" when that argument is absent.
     */
    String name = "";
    /**
     * Shown in wordsValueTextView; only OnRankUpdated changes it, so it reads 0 until a rank entry
     * with this name arrives.
     */
    int rankValue = 0;

    /**
     * Starts with only nickName and photo filled from the arguments; OnUserProfileUpdated replaces
     * the whole object with the record from the profile data source.
     */
    UserProfileStruct userProfileStruct = new UserProfileStruct();
    private String photo;

    ProfileMenuAdapter profileMenuAdapter = null;

    /**
     * Each pair holds a drawable and a string resource for one menu row. The array order fixes the
     * click mapping: position 0 opens the friend list and position 1 opens the wallet. Its length
     * is the adapter's row count.
     */
    public static final Pair<Integer, Integer> menuResourceArr[] = new Pair[]{
            new Pair<Integer, Integer>(R.drawable.friends, R.string.friends_of_this_user),
            new Pair<Integer, Integer>(R.drawable.wallet, R.string.wallet)
    };

    String token = "";

    /**
     * Writes back only the name; the "nickName" and "icon" keys keep whatever values the arguments
     * were created with. getArguments() must be non-null here and in the restore method.
     */
    private void saveStateToArguments() {
        getArguments().putString("name", name);
    }

    /**
     * A null name or nickname becomes "", but photo may stay null; RefreshUserPhoto checks for
     * null and empty before using it.
     */
    private void restoreStateFromArguments() {
        this.name = getArguments().getString("name");
        String nickName = getArguments().getString("nickName");
        photo = getArguments().getString("icon");
        if (name == null) {
            name = "";
        }
        if (nickName == null) {
            nickName = "";
        }
        userProfileStruct.nickName = nickName;
        userProfileStruct.photo = photo;
    }


    /**
     * Built in onCreateView just before RefreshUserPhoto needs it. The default photo shows while
     * loading and on failure, and images are cached in memory only.
     */
    private DisplayImageOptions options;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_profile_other_alt, container, false);

        Button backButton = (Button) rootView.findViewById(R.id.backButton);
        nickNameTextView = (TextView) rootView.findViewById(R.id.nickNameTextView);
        photoImageButton = (ImageView) rootView.findViewById(R.id.photoImageButton);
        addRemoveFriendImageButton = (ImageButton) rootView.findViewById(R.id.addRemoveFriendImageButton);
        followUnfollowImageButton = (ImageButton) rootView.findViewById(R.id.followUnfollowImageButton);
        sexImageView = (ImageView) rootView.findViewById(R.id.sexImageView);
        statusTextView = (TextView) rootView.findViewById(R.id.statusTextView);
        birthdayTextView = (TextView) rootView.findViewById(R.id.birthdayTextView);
        peopleIFollowValueTextView = (TextView) rootView.findViewById(R.id.peopleIFollowValueTextView);
        peopleFollowMeValueTextView = (TextView) rootView.findViewById(R.id.peopleFollowMeValueTextView);
        wordsValueTextView = (TextView) rootView.findViewById(R.id.wordsValueTextView);
        ImageButton messagesImageButton = (ImageButton) rootView.findViewById(R.id.messagesImageButton);
        wordsTitleButton = (LinearLayout) rootView.findViewById(R.id.wordsTitleButton);
        peopleIFollowTitleButton = (LinearLayout) rootView.findViewById(R.id.peopleIFollowTitleButton);
        peopleFollowMeTitleButton = (LinearLayout) rootView.findViewById(R.id.peopleFollowMeTitleButton);

        // The "star" and "fan" arguments select which relation list the shared fan-list screen
        // shows for this user.
        peopleIFollowTitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().openFanListFragment(name, "star");
            }
        });

        peopleFollowMeTitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().openFanListFragment(name, "fan");
            }
        });

        listView = (ListView) rootView.findViewById(R.id.listView);

        messagesImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isVideoorAudio();
            }
        });

        photoImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().OpenProfileFullFragment(name);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().onBackPressed();
            }
        });

        profileMenuAdapter = new ProfileMenuAdapter(getContext());
        listView.setAdapter(profileMenuAdapter);

        // Only positions 0 and 1 exist, matching the two entries of menuResourceArr; any other
        // position is ignored.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        MainActivity.getInstance().OpenFriendListFragment(name);
                    } else if (position == 1) {
                        MainActivity.getInstance().OpenWalletMainFragment(name);
                    }
                }
            });



        // Must run before the update calls below, because they read name and UpdateProfileUi shows
        // the nickname taken from the arguments.
        restoreStateFromArguments();

        UpdateFriendRequestButton();

        UpdateFollowButton();

        // Registration happens after the views exist, so callbacks routed through MainActivity
        // find initialised widgets; onDestroyView removes it again.
        MainActivity.getInstance().profileOtherAltFragment = this;

        UpdateProfileUi();
        // The ImageLoader singleton is configured here, before the first displayImage call in
        // RefreshUserPhoto.
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(getActivity());
        ImageLoader.getInstance().init(configuration);
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.photo_default)        //设置图片在下载期间显示的图片
                .showImageOnFail(R.drawable.photo_default)        //设置图片Uri为空或是错误的时候显示的图片
                .cacheInMemory(true)                //设置下载的图片是否缓存在内存中
                .cacheOnDisk(false)                //设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        RefreshUserPhoto();

        // Four asynchronous requests keyed by name; their results reach the screen later through
        // the On…Updated methods, not through return values.
        UserManager.getInstance().StartGetUserTask(name);
        UserManager.getInstance().StartGetUserFriendsTask(name);
        UserManager.getInstance().StartGetUserFansTask(name);
        UserManager.getInstance().StartGetUserStarsTask(name);
        return rootView;
    }

    /**
     * Picks one of three states, in priority order: an outgoing request is pending (cancel icon),
     * already friends (delete icon), or neither (add icon). The first two both start the same
     * delete task. Every click hides the button and removes its listener, so it cannot fire twice;
     * the next call to this method shows it again with the state UserManager then reports.
     */
    public void UpdateFriendRequestButton() {

        if (UserManager.getInstance().FriendIsInOutcomingFriendRequestList(name)) {

            addRemoveFriendImageButton.setVisibility(View.VISIBLE);
            addRemoveFriendImageButton.setImageResource(R.drawable.cancel_friend);
            addRemoveFriendImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserManager.getInstance().StartDeleteFriendTaskUsingLastCredentials(name);
                    addRemoveFriendImageButton.setVisibility(View.INVISIBLE);
                    addRemoveFriendImageButton.setOnClickListener(null);
                }
            });

        } else if (UserManager.getInstance().FriendIsInMyFriendList(name)) {

            addRemoveFriendImageButton.setVisibility(View.VISIBLE);
            addRemoveFriendImageButton.setImageResource(R.drawable.delete_friend);
            addRemoveFriendImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserManager.getInstance().StartDeleteFriendTaskUsingLastCredentials(name);
                    addRemoveFriendImageButton.setVisibility(View.INVISIBLE);
                    addRemoveFriendImageButton.setOnClickListener(null);
                }
            });

        } else {

            addRemoveFriendImageButton.setVisibility(View.VISIBLE);
            addRemoveFriendImageButton.setImageResource(R.drawable.add_friend);
            addRemoveFriendImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserManager.getInstance().StartAddFriendTaskUsingLastCredentials(name);
                    addRemoveFriendImageButton.setVisibility(View.INVISIBLE);
                    addRemoveFriendImageButton.setOnClickListener(null);
                }
            });

        }
    }

    /**
     * Two states from CurrentUserIsFanOfThisUser: already following shows the unfollow icon and
     * cancels; otherwise the follow icon becomes a fan. A click hides the button until the next
     * refresh, the same way as the friend button.
     */
    public void UpdateFollowButton() {

        if (UserManager.getInstance().CurrentUserIsFanOfThisUser(name)) {

            followUnfollowImageButton.setVisibility(View.VISIBLE);
            followUnfollowImageButton.setImageResource(R.drawable.unfollow_yellow);
            followUnfollowImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserManager.getInstance().StartCancelFanTaskUsingLastCredentials(name);
                    followUnfollowImageButton.setVisibility(View.INVISIBLE);
                    followUnfollowImageButton.setOnClickListener(null);
                }
            });

        } else {

            followUnfollowImageButton.setVisibility(View.VISIBLE);
            followUnfollowImageButton.setImageResource(R.drawable.follow);
            followUnfollowImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserManager.getInstance().StartBecomeFanTaskUsingLastCredentials(name);
                    followUnfollowImageButton.setVisibility(View.INVISIBLE);
                    followUnfollowImageButton.setOnClickListener(null);
                }
            });

        }
    }

    /**
     * Friend-list changes can switch the friend button state, and UpdateProfileUi reloads the star
     * and fan counts.
     */
    public void OnFriendListUpdated() {

        UpdateFriendRequestButton();
        UpdateProfileUi();

    }

    /**
     * Fan-list changes alter the follow state and the follower count, so both are redrawn.
     */
    public void OnFanListUpdated() {

        UpdateFollowButton();
        UpdateProfileUi();

    }


    /**
     * The profile record is replaced even without a view. When rootView is null only the data
     * changes, and the next onCreateView restores only the name, nickname and photo from the
     * arguments.
     */
    public void OnUserProfileUpdated() {

        userProfileStruct = DianbaoApplication.userProfileDataSource.GetUserProfile(name);

        if (rootView != null) {
            UpdateProfileUi();
            UpdateFriendRequestButton();
            UpdateFollowButton();
        }
    }

    /**
     * Scans the latest rank list for the first entry whose name equals this user's name and stops
     * there. If there is no match, rankValue and the screen stay unchanged.
     */
    public void OnRankUpdated() {
        for (RankElementStruct rank : UserManager.getInstance().GetLastRank()) {
            if (rank.name.equals(name)) {
                rankValue = rank.userRank;
                UpdateProfileUi();
                break;
            }
        }
    }

    /**
     * Saving the name before super lets a recreated view restore it from the arguments; the null
     * check covers the case where the activity singleton is already gone.
     */
    @Override
    public void onDestroyView() {
        saveStateToArguments();
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().profileOtherAltFragment = null;
        }
        super.onDestroyView();
    }

    /**
     * Sex code 1 shows the boy icon, 2 the girl icon and any other value a transparent image. The
     * two counters are list sizes, so a star list of 3 entries shows "3". The birthday is
     * converted through ProfileFullFragment's helper.
     */
    public void UpdateProfileUi() {

        if (userProfileStruct.sex == 1) {
            sexImageView.setImageResource(R.drawable.boy);
        } else if (userProfileStruct.sex == 2) {
            sexImageView.setImageResource(R.drawable.girl);
        } else {
            sexImageView.setImageResource(R.drawable.transparent);
        }

        statusTextView.setText(userProfileStruct.signature);
        nickNameTextView.setText(userProfileStruct.nickName);
        birthdayTextView.setText(ProfileFullFragment.birthdayValueToStringResource(userProfileStruct.birthday));

        ArrayList<UserFriendRecordStruct> starList = UserManager.getInstance().GetStarList(name);
        ArrayList<UserFriendRecordStruct> fanList = UserManager.getInstance().GetFanList(name);

        peopleIFollowValueTextView.setText(Integer.toString(starList.size()));
        peopleFollowMeValueTextView.setText(Integer.toString(fanList.size()));

        wordsValueTextView.setText(Integer.toString(rankValue));

    }
    /**
     * Runs only when the photo file name is non-empty; for a file name "a.jpg" the request goes to
     * SERVER + "/smtweb/api2/user/downloadPhoto?fileName=a.jpg". Display uses the options built in
     * onCreateView.
     */
    public void RefreshUserPhoto() {

        if (userProfileStruct.photo != null && userProfileStruct.photo.length() > 0) {
            String imageUrl = Constant.SERVER + "/smtweb/api2/user/downloadPhoto?fileName=" + userProfileStruct.photo;
            Log.e("imageUrlURl",imageUrl);
            ImageLoader.getInstance().displayImage(imageUrl,photoImageButton, options);
        }
    }
    /**
     * 查询能否与该用户进行即时通话，然后打开点对点会话
     * */
    private void isVideoorAudio() {
        // The caller's id comes from shared preferences (0 if never stored), and the target is the
        // userId of the currently loaded profile record.
        String url = Constant.SERVER + "/smtweb/service/canDoImTalk";
        RequestParams params = new RequestParams();
        params.addBodyParameter("paraToken", UserManager.createToken());
        params.addBodyParameter("userId", String.valueOf(SharedPreferencesUtils.getInt(MainActivity.getInstance(),"userId",0)));
        params.addBodyParameter("targetId",String.valueOf(userProfileStruct.userId));
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST,url,params,new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    Log.e("ServiceTeacherJson", jsonObject.getString("returnInfo"));
                    // A session opens only when returnInfo is "success". A true resultFlag also
                    // stores the target as "TeacherId" and passes true to the session helper;
                    // false passes false. Any other returnInfo does nothing. A missing key throws
                    // JSONException, which is only printed.
                    if("success".equals(jsonObject.getString("returnInfo"))){
                        Log.e("resultFlaggg",String.valueOf(jsonObject.getBoolean("resultFlag")));
                        if (jsonObject.getBoolean("resultFlag")) {
                            SharedPreferencesUtils.saveInt(MainActivity.getInstance(),"TeacherId",userProfileStruct.userId);
                            SessionHelper.startP2PSession(getActivity(),userProfileStruct.userId+"",true);
                        } else {
                            SessionHelper.startP2PSession(getActivity(),userProfileStruct.userId+"",false);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The toast is shown only while the fragment is attached, since getActivity() returns
            // null after detach.
            @Override
            public void onFailure(HttpException e, String s) {
                Log.e("canDoImTalk", String.valueOf(s));
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.network_is_not_available, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Renders the rows of menuResourceArr; the list has no data objects, so rows are identified by
     * position alone.
     */
    public class ProfileMenuAdapter extends BaseAdapter {

        private Context context;

        public ProfileMenuAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return menuResourceArr.length;
        }

        /**
         * Returns no item; the click listener in onCreateView works from the position only.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        /**
         * Every row reports id 0; nothing in this fragment reads the id.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates profile_menu_item only when there is no recycled row, then sets the icon and
         * label for this position on either view.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View localView = convertView;
            if (localView == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                localView = vi.inflate(R.layout.profile_menu_item, null);
            }

            ImageView imageView = (ImageView) localView.findViewById(R.id.imageView);
            TextView textView = (TextView) localView.findViewById(R.id.textView);

            imageView.setImageResource(menuResourceArr[position].first);
            textView.setText(menuResourceArr[position].second);

            return localView;
        }
    }
}
