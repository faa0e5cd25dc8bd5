/*
 * Shows the friends of the user named by the fragment's "name" argument as a list. Each row has a
 * photo, a nickname and a follow or unfollow button. onCreateView restores the name, loads
 * UserManager's cached friend list, starts a fetch and requests photos from WebCacheManager.
 * MainActivity holds the fragment so that OnGetFriendListSucceed can swap in the fetched list, and
 * UpdateResourceMap delivers photos keyed by URL. The inner adapter reads userFriendArrayList and
 * ResourceMap directly, so each update needs only notifyDataSetChanged. onDestroyView saves the
 * name, cancels the pending photo request and unregisters from MainActivity.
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

import taldato.dianbao.R;
import taldato.dianbao.db.UserFriendRecordStruct;
import taldato.dianbao.state.ImagePopulateCallback;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.state.WebCacheManager;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendListFragment extends Fragment implements ImagePopulateCallback{
    /**
     * The user whose friends are shown. It is read from and written back to the arguments bundle
     * under "name", and after restore it is never null: a missing value becomes the empty string.
     */
    String name = "";
    ArrayList<UserFriendRecordStruct> userFriendArrayList = new ArrayList<>();
    ListView listView = null;
    RankAdapter adapter = null;
    /**
     * Photo bitmaps keyed by the same URL string that PopulateResources and getView build.
     * UpdateResourceMap replaces it wholesale while rows read it, so every access locks the map.
     */
    HashMap<String,Bitmap> ResourceMap = new HashMap<>();
    /**
     * Id of the outstanding WebCacheManager photo request, or empty when none is pending. It is
     * used to cancel that request before a new one starts or when the view is destroyed.
     */
    String token = "";

    private TextView tv_warn;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView =  inflater.inflate(R.layout.fragment_friend_list, container, false);

        //listview
        listView = (ListView)rootView.findViewById(R.id.listView);

        //search people
        rootView.findViewById(R.id.set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().OpenSearchUserFragment();
            }
        });

        adapter = new RankAdapter(getContext());
        listView.setAdapter(adapter);

        // warning shown when the friend list is empty
        tv_warn=(TextView)rootView.findViewById(R.id.tv_friend_warn);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes the same list that the adapter counts, so the clicked row maps
                // to the friend drawn there.
                RankMainFragment.TryOpenPageOfUser(userFriendArrayList.get(position).name,userFriendArrayList.get(position).nickName,userFriendArrayList.get(position).photo);
            }
        });


        //register as a callback for user manager
        MainActivity.getInstance().friendListFragment = this;

        //restore information
        restoreStateFromArguments();
        // Runs after the restore so that the fetch targets the restored name. The cached list
        // loaded by the restore lets PopulateResources below request photos before the fetch
        // returns.
        UserManager.getInstance().StartGetUserFriendsTask(name);

        //populate image resources
        PopulateResources();


        rootView.findViewById(R.id.set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().OpenSearchUserFragment();
            }
        });

        return rootView;
    }

    public void OnGetFriendListFailed(String name){

    }

    public void OnGetFriendListSucceed(String name){
        // A result for any user other than the one shown is ignored.
        if(name.equals(this.name)){
            userFriendArrayList = UserManager.getInstance().GetFriendList(name);
            // An empty list replaces the list view with the warning text. Otherwise the list is
            // shown, redrawn and its photos requested.
            if(userFriendArrayList.size()==0)
            {
                tv_warn.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
            else{
                tv_warn.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
                PopulateResources();
            }

        }
    }

    private void saveStateToArguments() {
        // getArguments() is used without a null check here and in restoreStateFromArguments, so
        // the fragment must be created with an arguments bundle.
        getArguments().putString("name", name);

    }

    private void restoreStateFromArguments() {
        // Retrieve the user name from the arguments bundle
        name = getArguments().getString("name");
        if(name == null)
            name = "";
        userFriendArrayList = UserManager.getInstance().GetFriendList(name);
    }


    @Override
    public void onDestroyView()
    {
        // Saving the name first lets the next onCreateView restore the same user when the view is
        // rebuilt.
        saveStateToArguments();
        //cancel previous request
        if(token.length()>0)
            WebCacheManager.getInstance().CancelRequest(token);

        synchronized (ResourceMap){
            ResourceMap.clear();
        }
        // MainActivity is unregistered only while it still exists, so it stops holding this
        // fragment once the view is gone.
        if(MainActivity.getInstance() != null){
            MainActivity.getInstance().friendListFragment = null;
        }
        super.onDestroyView();
    }

    @Override
    public void UpdateResourceMap(HashMap<String,Bitmap> newResourceMap)
    {
        synchronized (ResourceMap) {
            ResourceMap.clear();
            ResourceMap.putAll(newResourceMap);
        }
        // The request that produced this map has finished, so there is nothing left to cancel.
        token = "";
        if(adapter!=null)
            adapter.notifyDataSetChanged();
    }

    public void PopulateResources()
    {
        ArrayList<String> imageUrlArr = new ArrayList<>();
        for(int i=0;i<userFriendArrayList.size();i++){
            // One URL per friend, in list order. getView rebuilds exactly this string to look the
            // bitmap up in ResourceMap.
            String imageUrl = "small_" + Constant.SERVER + "/smtweb/api2/user/downloadPhoto?fileName="+userFriendArrayList.get(i).photo;
            imageUrlArr.add(imageUrl);
        }
        //cancel previous request
        if(token.length()>0)
            WebCacheManager.getInstance().CancelRequest(token);
        // Cancelling first keeps token tied to one live request at a time.
        token = WebCacheManager.getInstance().RequestPopulateImage(this,imageUrlArr,false,false);
    }



    public void ReloadFanList(){
        adapter.notifyDataSetChanged();
        PopulateResources();
    }

    /**
     * Row adapter over the outer userFriendArrayList. getItem and getItemId carry no data; each
     * row is built from its position alone.
     */
    public class RankAdapter extends BaseAdapter {

        private Context context;

        public RankAdapter(Context c)
        {
            context = c;
        }

        @Override
        public int getCount(){return userFriendArrayList.size();}

        @Override
        public Object getItem(int position){return null;}

        @Override
        public long getItemId(int position){return 0;}

        @Override
        public View getView(int position, View convertView, ViewGroup parent){

            View view;
            LayoutInflater inflater;
            // Reuses convertView when one is given. The code below sets text, image, button
            // visibility and listener on every call, because a recycled row still carries the
            // previous row's state.
            if (convertView == null){
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.friend_list_item,null);
            }
            else{
                view = convertView;
            }

            TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);
            ImageView photoImageView = (ImageView)view.findViewById(R.id.photoImageView);
            final ImageButton followUnfollowImageButton = (ImageButton) view.findViewById(R.id.followUnfollowImageButton);


            String userNickName = userFriendArrayList.get(position).nickName;
            // Names longer than 16 characters are cut to their first 14 plus "...". For example, a
            // 20-character name shows as 17 characters.
            if(userNickName.length()>16)
                userNickName = userNickName.substring(0, 14) + "...";
            nameTextView.setText(userNickName);

            //set photo
            final String userName = userFriendArrayList.get(position).name;
            String imageUrl = "small_" + Constant.SERVER + "/smtweb/api2/user/downloadPhoto?fileName="+userFriendArrayList.get(position).photo;
            synchronized (ResourceMap) {
                // The default photo shows until the bitmap for this URL has arrived.
                if (ResourceMap.get(imageUrl) != null) {
                    photoImageView.setImageBitmap(ResourceMap.get(imageUrl));
                } else {
                    photoImageView.setImageResource(R.drawable.photo_default);
                }
            }

            //set fan info
            if(userName.equals(UserManager.getInstance().getCurrentUserName())){
                // On the current user's own row the button is hidden and its listener dropped, so
                // a recycled row cannot act on another user.
                followUnfollowImageButton.setVisibility(View.INVISIBLE);
                followUnfollowImageButton.setOnClickListener(null);
            }
            else if(UserManager.getInstance().CurrentUserIsFanOfThisUser(userName)){
                // Already a fan: the button shows the unfollow icon. One tap starts the cancel-fan
                // task, then hides the button and removes its listener so it cannot fire twice.
                followUnfollowImageButton.setVisibility(View.VISIBLE);
                followUnfollowImageButton.setImageResource(R.drawable.unfollow);
                followUnfollowImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UserManager.getInstance().StartCancelFanTaskUsingLastCredentials(userName);
                        followUnfollowImageButton.setVisibility(View.INVISIBLE);
                        followUnfollowImageButton.setOnClickListener(null);
                    }
                });
            }
            else{
                // Not yet a fan: the same one-tap pattern, with the follow icon and the become-fan
                // task.
                followUnfollowImageButton.setVisibility(View.VISIBLE);
                followUnfollowImageButton.setImageResource(R.drawable.follow);
                followUnfollowImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UserManager.getInstance().StartBecomeFanTaskUsingLastCredentials(userName);

                        followUnfollowImageButton.setVisibility(View.INVISIBLE);
                        followUnfollowImageButton.setOnClickListener(null);
                    }
                });
            }
            return view;
        }
    }
}
