/*
 * Shows a ranking list of users, each row giving rank, a shortened nickname, a profile photo and a
 * follow or unfollow button. onCreateView registers the fragment on MainActivity and starts a rank
 * request through UserManager; when OnRankUpdated is called, the list is refilled from
 * UserManager's last rank and redrawn. Photos are shown through Universal Image Loader. A separate
 * WebCacheManager request, started by PopulateResources, delivers bitmaps to UpdateResourceMap and
 * can be cancelled through the saved token. Tapping a row opens another user's profile page, which
 * is refused for the current user.
 */
package taldato.dianbao.taldato;

import taldato.dianbao.bean.Constant;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import taldato.dianbao.R;
import taldato.dianbao.db.RankElementStruct;
import taldato.dianbao.state.ImagePopulateCallback;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.state.WebCacheManager;

import java.util.ArrayList;
import java.util.HashMap;

public class RankMainFragment extends BaseFragment implements ImagePopulateCallback
    {
    /**
     * Backing data for RankAdapter; it is replaced in full in OnRankUpdated.
     */
    ArrayList<RankElementStruct> rankElementStructArrayList = new ArrayList<>();
    ListView listView = null;
    RankAdapter adapter = null;
    /**
     * Receives bitmaps through UpdateResourceMap and is emptied under its own lock in
     * onDestroyView.
     */
    HashMap<String, Bitmap> ResourceMap = new HashMap<>();
    /**
     * Holds the id of the pending WebCacheManager image request; an empty string means no request
     * is pending, which onDestroyView checks before cancelling.
     */
    String token = "";

    ProgressBar progressBar;

    //定义options
    private DisplayImageOptions options;

    /**
     * Draws one row per RankElementStruct in the fragment's list, reading user state from
     * UserManager each time a row is bound.
     */
    public class RankAdapter extends BaseAdapter
        {
        private Context context;
        public RankAdapter( Context context )
            {
            this.context = context;
            }
        @Override
        public int getCount()
            {
            return rankElementStructArrayList.size();
            }
        @Override
        public Object getItem( int i )
            {
            return null;
            }
        @Override
        public long getItemId( int i )
            {
            return 0;
            }
        @Override
        public View getView( int position, View convertView, ViewGroup viewGroup )
            {
            ViewHolder viewHolder;
            // A view holder caches the four child views on the row's tag, so recycled rows skip
            // repeated findViewById calls.
            if (convertView == null) {
                convertView = View.inflate( RankMainFragment.this.getActivity(), R.layout.rank_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.nameTextView = ( TextView ) convertView.findViewById ( R.id.nameTextView );
                viewHolder.rankTextView = ( TextView ) convertView.findViewById ( R.id.rankTextView );
                viewHolder.photoImageView = ( ImageView ) convertView.findViewById ( R.id.photoImageView);
                viewHolder.followUnfollowImageButton = ( ImageButton ) convertView.findViewById ( R.id.followUnfollowImageButton );
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.rankTextView.setText( Integer.toString ( rankElementStructArrayList.get( position ).userRank ));
            String userNickName = rankElementStructArrayList.get( position ).nickName;
            // Names longer than 16 characters become their first 14 characters plus "..."; a
            // 20-character nickname is shown as 17 characters.
            if (userNickName.length() > 16)
                {
                userNickName = userNickName.substring(0, 14) + "...";
                }
            viewHolder.nameTextView.setText( userNickName );

            final String userName = rankElementStructArrayList.get( position ).name;
            // Three cases: own row hides the button, a user already followed gets the unfollow
            // action, and anyone else gets the follow action.
            if ( userName.equals(UserManager.getInstance().getCurrentUserName() ))
                {
                viewHolder.followUnfollowImageButton.setVisibility ( View.INVISIBLE );
                // The listener is cleared because a recycled row may still carry a listener for
                // another user.
                viewHolder.followUnfollowImageButton.setOnClickListener ( null );
                }
            else if( UserManager.getInstance().CurrentUserIsFanOfThisUser( userName ))
                {
                viewHolder.followUnfollowImageButton.setVisibility ( View.VISIBLE );
                viewHolder.followUnfollowImageButton.setImageResource ( R.drawable.unfollow );
                final ViewHolder holder = viewHolder;
                viewHolder.followUnfollowImageButton.setOnClickListener ( new View.OnClickListener()
                    {
                    @Override
                    public void onClick( View view )
                        {
                            // The button is hidden and its listener removed at once, so a second
                            // tap cannot start the task twice; the next redraw picks its state
                            // from UserManager.
                            holder.followUnfollowImageButton.setVisibility ( View.INVISIBLE );
                            UserManager.getInstance().StartCancelFanTaskUsingLastCredentials ( userName );
                            holder.followUnfollowImageButton.setOnClickListener ( null );
                    }
                });
                }
            else
                {
                viewHolder.followUnfollowImageButton.setVisibility ( View.VISIBLE );
                viewHolder.followUnfollowImageButton.setImageResource ( R.drawable.follow );
                final ViewHolder holder = viewHolder;
                viewHolder.followUnfollowImageButton.setOnClickListener ( new View.OnClickListener()
                    {
                    @Override
                    public void onClick(View view)
                        {
                            holder.followUnfollowImageButton.setVisibility ( View.INVISIBLE );
                            UserManager.getInstance().StartBecomeFanTaskUsingLastCredentials( userName );
                            holder.followUnfollowImageButton.setOnClickListener ( null );
                        }
                    });
                }

            //设置显示图片
            String realImageUrl = Constant.SERVER + "/smtweb/api2/user/downloadPhoto?fileName="+rankElementStructArrayList.get( position ).photo;
            ImageLoader.getInstance ().displayImage(realImageUrl, viewHolder.photoImageView, options);

            return convertView;
            }

        class ViewHolder
            {
            TextView nameTextView;
            TextView rankTextView;
            ImageView photoImageView;
            ImageButton followUnfollowImageButton;
            }
        }

    @Override
    public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
        View rootView = inflater.inflate( R.layout.fragment_rank_main, container, false );
        listView = (ListView) rootView.findViewById( R.id.listView );
        progressBar = (ProgressBar)rootView.findViewById( R.id.progressBar );
        adapter = new RankAdapter( getContext() );
        // setItemsCanFocus(false) keeps row clicks reaching the list's item listener even though
        // each row holds an ImageButton.
        listView.setItemsCanFocus( false );
        listView.setAdapter ( adapter );

        ImageButton back_imagebutton=(ImageButton)rootView.findViewById( R.id.back_imagebutton );
        back_imagebutton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });


        listView.setOnItemClickListener( new android.widget.AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Passes name, nickname and photo of the tapped row; the static helper below
                    // ignores the current user's own row.
                    RankMainFragment.TryOpenPageOfUser(rankElementStructArrayList.get( position ).name, rankElementStructArrayList.get( position ).nickName, rankElementStructArrayList.get( position ).photo );
                }
            });

        // Registers this instance on MainActivity before the rank request starts.
        MainActivity.getInstance().rankMainFragment = RankMainFragment.this;
        Pair<String, String> namePassword = UserManager.getInstance().getCurrentUserNameAndPassword();
        // Uses the stored name and password of the current user; the result is then shown through
        // OnRankUpdated.
        UserManager.getInstance().StartGetRankTask( namePassword.first, namePassword.second );

        //初始化图片加载
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(getActivity());

        // Initialises Universal Image Loader with default settings each time the view is created.
        ImageLoader.getInstance().init(configuration);

        // Shows the default photo while loading and on failure, caches in memory and on disk, and
        // decodes as RGB_565.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.photo_default)
                .showImageOnFail(R.drawable.photo_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        return rootView;
        }

    /**
     * Hides the progress bar, copies UserManager's last rank into the list and redraws it.
     */
    public void OnRankUpdated()
        {
        progressBar.setVisibility( View.GONE );
        rankElementStructArrayList.clear();
        rankElementStructArrayList.addAll( UserManager.getInstance().GetLastRank() );
        adapter.notifyDataSetChanged();
        ReloadFanList ();
        }

    /**
     * Redrawing makes getView ask UserManager again, so each follow button shows the current fan
     * state.
     */
    public void ReloadFanList ()
        {
            adapter.notifyDataSetChanged();
            Log.e("dfadsfasdasdsdfa","刷新了   " );
        }

    @Override
    public void onDestroyView()
        {
        // Cancels an image request still pending for this fragment, known by a non-empty token.
        if ( token.length() > 0 ) WebCacheManager.getInstance().CancelRequest( token );
        synchronized ( ResourceMap )
            {
            ResourceMap.clear();
            }
        // MainActivity.getInstance() is checked for null before the reference is cleared.
        if ( MainActivity.getInstance() != null ) MainActivity.getInstance ().rankMainFragment = null;
        super.onDestroyView();
        }

    /**
     * Merges the delivered bitmaps into ResourceMap, marks the request as finished by clearing the
     * token, and redraws the list if the adapter exists.
     */
    @Override
    public void UpdateResourceMap(HashMap<String, Bitmap> newResourceMap)
        {
        ResourceMap.putAll(newResourceMap);
        token = "";

        if ( adapter != null ) adapter.notifyDataSetChanged();
        }

    public void PopulateResources()
        {
        ArrayList<String> imageUrlArr = new ArrayList<String>();
        int count=0;
        for ( int ii = 0; ii < rankElementStructArrayList.size(); ++ ii )
            {
            // Each URL is prefixed with "small_", unlike the URL getView passes to ImageLoader.
            String imageUrl = "small_" + Constant.SERVER + "/smtweb/api2/user/downloadPhoto?fileName="+rankElementStructArrayList.get( ii ).photo;

            imageUrlArr.add(imageUrl);
            Log.e("dfadsfasdasdsdfa","dasfsafasdf    "+count++);
            }

        // Requests all URLs at once and keeps the returned token so onDestroyView can cancel the
        // request.
        token = WebCacheManager.getInstance().RequestPopulateImage( RankMainFragment.this, imageUrlArr, false, false );
        }

    /**
     * Opens another user's profile through MainActivity; if userName is the current user's name,
     * it returns without doing anything.
     */
    public static void TryOpenPageOfUser (String userName, String userNickName, String photo)
        {
        //门面类，尝试打开用户的某个主页
        if (userName.equals(UserManager.getInstance().getCurrentUserName()))
            {
            //只能打开别人的页面，不能打开自己的页面
            return;
            }
        else
            {
            MainActivity.getInstance().OpenProfileOtherFragment(userName, userNickName, photo);
            }
        }
    }
