/*
 * Builds the signed-in user's profile screen. It inflates a layout, wires the header areas and an
 * eight-row menu list to navigation calls on the MainActivity singleton, and fills in the
 * nickname, signature, sex icon, follow counts, unlocked-word count, avatar and background.
 * onCreateView registers this fragment on MainActivity and loads the profile snapshot from
 * UserManager through ReloadProfile before any method that reads userProfileStruct runs. The
 * public On… methods and SetCountUnlocked re-run UpdateProfileUi from outside. onDestroyView
 * clears the registration and cancels a pending web-cache request when a token is held.
 */
package taldato.dianbao.taldato;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import taldato.dianbao.R;
import taldato.dianbao.bean.Constant;
import taldato.dianbao.db.UserProfileStruct;
import taldato.dianbao.netease.RecentenActivity;
import taldato.dianbao.state.ExtendedSearchParams;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.state.WebCacheManager;
import taldato.dianbao.utils.MyBitmapUtils;
import taldato.dianbao.utils.SharedPreferencesUtils;

import java.io.File;
import java.util.HashMap;

public class ProfileMainAltFragment extends BaseFragment {
	private  HashMap<String,Bitmap> ResourceMap = new HashMap<String,Bitmap>();
	/**
	 * Each pair is (icon drawable, label string) for one menu row. A pair's index is the list
	 * position that onItemClick branches on, so reordering or inserting entries means changing
	 * that if-chain to match.
	 */
	@SuppressWarnings("unchecked")
	public static final Pair<Integer, Integer>[] menuResourceArr=new Pair[]{
			new Pair<Integer, Integer>(R.drawable.collect, R.string.collection),
	new Pair<Integer, Integer>(taldato.dianbao.R.drawable.friends, R.string.friends),
	
	new Pair<Integer, Integer>(taldato.dianbao.R.drawable.comment_mine, R.string.comments),
	new Pair<Integer, Integer>(taldato.dianbao.R.drawable.helpe_word, R.string.help_word),
	new Pair<Integer, Integer>(R.drawable.schedule, R.string.schedule),
	new Pair<Integer, Integer>(R.drawable.rank, R.string.rank),
	new Pair<Integer, Integer>(R.drawable.friend_request, R.string.friend_requests),
	new Pair<Integer, Integer>(R.drawable.wallet, R.string.wallet)};
	
		/**
		 * Nine flags, all true. They are passed unchanged to RequestLibraryCountUnlocked when the
		 * view is created.
		 */
		public static final boolean[] FullFilterEnabledArr=new boolean[]{
		true,
		true,
		true,
		true,
		true,
		true,
		true,
		true,
		true,};
		/**
		 * Static, so the value outlives this fragment. A recreated view shows the last count
		 * stored by SetCountUnlocked until a new one arrives, or 0 before any.
		 */
		public static int lastAllUnlockedWordCount=0;
		private  LinearLayout wordsTitleButton;
		private  LinearLayout sentencesTitleButton;	
		private  LinearLayout peopleIFollowTitleButton;
		private  LinearLayout peopleFollowMeTitleButton;
		private UserProfileStruct userProfileStruct;
private TextView wordsTitleTextView;
private TextView peopleIFollowTitleTextView;
private  ImageView iv_bg;
private Button bt_service;
private ImageView bt_service1;
private DisplayImageOptions options;
/**
 * onDestroyView cancels a web-cache request only when this is non-empty.
 */
private String token="";
private ProfileMenuAdapter profileMenuAdapter=null;
private ImageView photoImageButton=null;
private TextView nickNameTextView=null;
private ImageView sexImageView=null;
private TextView birthdayTextView=null;
private TextView statusTextView=null;
private TextView peopleIFollowValueTextView=null;
private TextView peopleFollowMeValueTextView=null;
private TextView wordsValueTextView=null;
/**
 * Filter flags handed to the extended search opened from the words title area.
 */
private boolean[] FilterEnabledArr=new boolean[]{true,true,true,true,true,true,true,true,true};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_main_alt, container, false);
		
		ListView listView=(ListView)view.findViewById(R.id.listView);
		
		photoImageButton=(ImageView)view.findViewById(R.id.photoImageButton);
		
		ImageButton messagesImageButton=(ImageButton)view.findViewById(R.id.messagesImageButton);
	
		nickNameTextView=(TextView)view.findViewById(R.id.nickNameTextView);
		
		sexImageView=(ImageView)view.findViewById(R.id.sexImageView);
		
		
		
		statusTextView=(TextView)view.findViewById(R.id.statusTextView);
		peopleIFollowValueTextView=(TextView)view.findViewById(R.id.peopleIFollowValueTextView);
		peopleFollowMeValueTextView=(TextView)view.findViewById(R.id.peopleFollowMeValueTextView);
		wordsValueTextView=(TextView)view.findViewById(R.id.wordsValueTextView);
		iv_bg=(ImageView)view.findViewById(R.id.iv_mine_bg);
		ImageButton  settingsImageButton=(ImageButton)view.findViewById(R.id.settingsImageButton);
		bt_service1=(ImageView)view.findViewById(R.id.bt_service);
		sentencesTitleButton=(LinearLayout)view.findViewById(R.id.sentencesTitleButton);
		wordsTitleButton=(LinearLayout)view.findViewById(R.id.wordsTitleButton);
		wordsTitleTextView=(TextView)view.findViewById(R.id.wordsTitleTextView);
		peopleIFollowTitleButton=(LinearLayout)view.findViewById(R.id.peopleIFollowTitleButton);
		peopleIFollowTitleTextView=(TextView)view.findViewById(R.id.peopleIFollowTitleTextView);
		
		
		
		peopleFollowMeTitleButton=(LinearLayout)view.findViewById(R.id.peopleFollowMeTitlebutton);
		sentencesTitleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override

			public void onClick(View v) {
				MainActivity.getInstance().openCollectSentenceFragment();
			}
		});
		
		peopleIFollowTitleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// "star" opens the list of people the current user follows; the followers button
				// below passes "fan" instead.
				MainActivity.getInstance().openFanListFragment(UserManager.getInstance().getCurrentUserName(),"star");
			}
		});
		
		peopleFollowMeTitleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MainActivity.getInstance().openFanListFragment(UserManager.getInstance().getCurrentUserName(),"fan");
			}
		});
		
		
		// Uses the application context, which the adapter only needs for getting a LayoutInflater.
		profileMenuAdapter=new ProfileMenuAdapter(getActivity().getApplication());
		listView.setAdapter(profileMenuAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions follow menuResourceArr order. For example, position 0 is the
				// collection row, so it opens an extended search limited to favorites; position 7
				// is the wallet row.
				if(position==0) {
					ExtendedSearchParams extendedSearchParams=new ExtendedSearchParams();
					extendedSearchParams.onlyInFavorites=true;
					MainActivity.getInstance().OpenExtendedSearchListFragment(extendedSearchParams,false);
				} else if(position==1) {
					// userProfileStruct is read at click time, so the handler uses whatever the
					// latest ReloadProfile assigned.
					MainActivity.getInstance().OpenFriendListFragment(userProfileStruct.name);
				} else if(position==2) {
					MainActivity.getInstance().OpenCommentListFragment(userProfileStruct.userId);
				} else if(position==3) {
					MainActivity.getInstance().OpenWordMemoryListFragment(userProfileStruct.userId);
				}
				else if(position==4) {
					MainActivity.getInstance().openMyScheduleFragment();
				} else if(position==5) {
					MainActivity.getInstance().OpenRankMainFragment();
				} else if(position==6) {
					MainActivity.getInstance().OpenFriendRequestListFragment();
				} else if(position==7) {
					MainActivity.getInstance().OpenWalletMainFragment(userProfileStruct.name);
				}
			}
		});

		photoImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity.getInstance().OpenProfileSetListFragment();
			}
		});

		messagesImageButton.setOnClickListener(new View.OnClickListener() {
						   @Override
						   public void onClick(View view) {

							   // Opens the recent-conversations activity for this user, with the
							   // news and service flags turned off.
							   Intent intent = new Intent(MainActivity.getInstance(), RecentenActivity.class);
							   intent.putExtra("userid", userProfileStruct.userId);
							   intent.putExtra("isNews", "no");
							   intent.putExtra("isService",false);
							   startActivity(intent);
						   }
					   });

		settingsImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity.getInstance().OpenProfileSetListFragment();
			}
		});

		// Registers this instance so MainActivity can reach it; onDestroyView sets it back to
		// null.
		MainActivity.getInstance().profileMainAltFragment=this;
		
		// Must run before everything below, because refreshBackground, the log, saveInt, the fetch
		// tasks and UpdateProfileUi all dereference userProfileStruct.
		ReloadProfile();
		refreshBackground();
		Log.e("profileMainaltUserId",""+userProfileStruct.userId);
		// Persists the current user id in shared preferences under the key "userId".
		SharedPreferencesUtils.saveInt(MainActivity.getInstance(),"userId",userProfileStruct.userId);
		
bt_service1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MainActivity.getInstance().openServiceFragment(userProfileStruct.userId);
			}
		});
		// Starts the fan and star fetches for this user. UpdateProfileUi below shows whatever the
		// lists already hold, and OnFanListUpdated and OnFriendListUpdated redraw the counts
		// later.
		UserManager.getInstance().StartGetUserFansTask(userProfileStruct.name);
		UserManager.getInstance().StartGetUserStarsTask(userProfileStruct.name);
		// The loader is configured here before RefreshUserPhoto, which may call displayImage with
		// the options built next.
		ImageLoaderConfiguration configuration = ImageLoaderConfiguration
				.createDefault(getActivity());
		ImageLoader.getInstance().init(configuration);
		// Both caches are off, so each display re-downloads the image. RGB_565 stores 2 bytes per
		// pixel instead of ARGB_8888's 4, halving bitmap memory.
		options = new DisplayImageOptions.Builder()
				//设置图片下载期间显示的图片
				.showImageOnLoading(R.drawable.photo_default)
				//设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.photo_default)
				//设置下载的图片是否缓存在内存中
				.cacheInMemory(false)
				//设置下载的图片是否缓存在SD卡中
				.cacheOnDisk(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				
				.build();
		RefreshUserPhoto();
		UpdateProfileUi();
		
		// Requests the unlocked-word count with every filter enabled. SetCountUnlocked stores a
		// new count and redraws it.
		MainActivity.getInstance().RequestLibraryCountUnlocked(1,FullFilterEnabledArr);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	
	/**
	 * Points userProfileStruct at UserManager's current profile. Call it again after the profile
	 * changes.
	 */
	public void ReloadProfile() {
		userProfileStruct=UserManager.getInstance().userProfileStruct;
	}
	
	/**
	 * Decodes a compressed bitmap from the given file and shows it as the header background.
	 */
	public void showPhoto(String path) {
	
		Bitmap photo=MyBitmapUtils.getCompressBitmap(path);
	
		new BitmapDrawable(photo);
	
		iv_bg.setImageBitmap(photo);
	}
	@Override
	public void onDestroyView() {
		// An empty token means there is no outstanding request to cancel.
		if(token.length()>0) {
			WebCacheManager.getInstance().CancelRequest(token);
		}
		// Guarded because the activity instance may already be gone when the view is torn down.
		if(MainActivity.getInstance()!=null) {
			MainActivity.getInstance().profileMainAltFragment=null;
		}
		super.onDestroyView();
	}
	
	/**
	 * Rows come straight from menuResourceArr. getItem and getItemId return placeholders, so click
	 * handling relies only on position.
	 */
	public class ProfileMenuAdapter extends BaseAdapter {
		private Context context;
		
		public ProfileMenuAdapter(Context context) {
			this.context=context;
		}
		
		@Override
		public int getCount() {
			return menuResourceArr.length;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			View view=convertView;
			// Inflates only when there is no recycled row. A reused view is valid because icon and
			// text are overwritten below for every position.
			if(view==null) {
				LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view=inflater.inflate(R.layout.profile_menu_item,null);
			}
			
			final ImageView imageView=(ImageView)view.findViewById(R.id.imageView);
			
			TextView textView=(TextView)view.findViewById(R.id.textView);

           imageView.setImageResource(menuResourceArr[position].first);
           
			textView.setText(menuResourceArr[position].second);
			
			return view;
		}
	}
	
	
	
	@Override
	public void onDestroy()
	{
		
		super.onDestroy();
		Log.e("sdfadfafefgds","5退出");
	}
	/**
	 * Copies profile fields into the views. Sex 1 shows the boy icon and 2 the girl icon; any
	 * other value, such as 0, hides the icon with GONE so it takes no space.
	 */
	public void UpdateProfileUi() {
		nickNameTextView.setText(userProfileStruct.nickName);
    	statusTextView.setText(userProfileStruct.signature);
    	if(userProfileStruct.sex==1) {
    		sexImageView.setVisibility(View.VISIBLE);
    		sexImageView.setImageResource(R.drawable.profile_boy);
    	} else if(userProfileStruct.sex==2) {
    		sexImageView.setVisibility(View.VISIBLE);
    		sexImageView.setImageResource(R.drawable.profile_girl);
    	} else {
    		sexImageView.setVisibility(View.GONE);
    	}
		
		ProfileFullFragment.birthdayValueToStringResource(userProfileStruct.birthday);

		// Counts are the current sizes of UserManager's star and fan lists. For example, three
		// followed users shows "3".
		peopleIFollowValueTextView.setText(Integer.toString(UserManager.getInstance().GetCurrentUserStarList().size()));
		peopleFollowMeValueTextView.setText(Integer.toString(UserManager.getInstance().GetCurrentUserFanList().size()));
		wordsValueTextView.setText(Integer.toString(lastAllUnlockedWordCount));
		// Setting the listener again on each call replaces the previous one, so repeated refreshes
		// don't stack handlers.
		wordsTitleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MainActivity.getInstance().OpenExtendedSearchListFragment(new ExtendedSearchParams("",FilterEnabledArr,1,1),false);
			}
		});


	}
	

	/**
	 * Prefers a local file named after the user. For name "amy" that is LOCAL_PHOTO_PATH +
	 * "amy.jpg". Only when that file is missing does it load from the server URL built from the
	 * profile's photo field, showing photo_default while loading or on failure.
	 */
	public void RefreshUserPhoto() {
    	UserManager userManager=UserManager.getInstance();
    	
    	String url=Constant.SERVER + "/smtweb/api2/user/downloadPhoto?fileName="+ userProfileStruct.photo;
    	
    	String path = Constant.LOCAL_PHOTO_PATH+userProfileStruct.name+".jpg";
		File f=new File(path);
		if(f.exists()){
			Bitmap btm=MyBitmapUtils.getCompressBitmap(path);//将其压缩
			
			photoImageButton.setImageBitmap(btm);
		}else{

			ImageLoader.getInstance().displayImage(url, photoImageButton, options);
		}
	}
	
	/**
	 * Re-reads the profile from UserManager and redraws the text, icon and counts.
	 */
	public void OnUploadPhotoResultSuccess() {
		ReloadProfile();
		UpdateProfileUi();
	}
	
	/**
	 * Shows an error alert using localized strings.
	 */
	public void OnUploadPhotoResultFailed() {
    	MainActivity.getInstance().ShowAlert(getString(R.string.error), getString(R.string.upload_photo_failed));
	}

	public void OnFriendListUpdated() {
		UpdateProfileUi();
	}
	
	public void OnFanListUpdated() {
		UpdateProfileUi();
	}
	
	/**
	 * Stores the count in the static field first, so the redraw and later views show it.
	 */
	public void SetCountUnlocked(int allUnlockedWordCount) {
		lastAllUnlockedWordCount=allUnlockedWordCount;
		UpdateProfileUi();
	}
	/**
	 * The background file name appends "backgr.jpg" directly to the user name with no separator.
	 * For example, "amy" gives "amybackgr.jpg". When that file is missing, the bundled background
	 * drawable is shown.
	 */
	public void refreshBackground(){
			String path = Constant.LOCAL_PHOTO_PATH+userProfileStruct.name+"backgr.jpg";
			File f=new File(path);
			if(f.exists()){
				showPhoto(path);
			}else{
				iv_bg.setImageResource(R.drawable.background);
			}
	}

}
