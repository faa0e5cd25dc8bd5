/*
 * Lists incoming friend requests, each row with a photo, nickname and add-friend button.
 * onCreateView registers the fragment with MainActivity, starts UserManager's request fetch with
 * the last credentials and requests photos for the list already held.
 * OnGetFriendRequestListSucceed then takes the list from GetIncomingFriendRequestList, redraws and
 * requests photos again. Photos arrive through UpdateResourceMap keyed by URL, and the adapter
 * reads the outer list and map directly. onDestroyView cancels any pending photo request, drops
 * the bitmaps and unregisters from MainActivity.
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
import android.widget.Button;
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

public class FriendRequestListFragment extends Fragment implements ImagePopulateCallback{

    /**
     * Starts empty and is replaced wholesale on each successful fetch; positions in the list view
     * index into it.
     */
    ArrayList<UserFriendRecordStruct> userFriendArrayList = new ArrayList<>();
    ListView listView = null;
    RankAdapter adapter = null;
    /**
     * Bitmaps keyed by photo URL. UpdateResourceMap writes them and getView reads them, both under
     * the map's own lock.
     */
    HashMap<String,Bitmap> ResourceMap = new HashMap<>();
    /**
     * Id of the latest photo request. It is emptied when a result arrives and cancelled in
     * onDestroyView if still set.
     */
    String token = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_friend_request_list, container, false);

        //listview
        listView = (ListView)rootView.findViewById(R.id.listView);

        adapter = new RankAdapter(getContext());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RankMainFragment.TryOpenPageOfUser(userFriendArrayList.get(position).name,userFriendArrayList.get(position).nickName,userFriendArrayList.get(position).photo);
            }
        });


        //register as a callback for user manager
        MainActivity.getInstance().friendRequestListFragment = this;

        //StartGetFriendRequestsTask
        UserManager.getInstance().StartGetFriendRequestsTaskUsingLastCredentials();

        //populate image resources
        PopulateResources();

        return rootView;
    }

    public void OnGetFriendRequestListFailed(){

    }

    public void OnGetFriendRequestListSucceed(){
        userFriendArrayList = UserManager.getInstance().GetIncomingFriendRequestList();
        // Guarded because the adapter is created only in onCreateView.
        if(adapter!=null)
            adapter.notifyDataSetChanged();
        PopulateResources();
    }

    @Override
    public void onDestroyView()
    {

        //cancel previous request
        if(token.length()>0)
            WebCacheManager.getInstance().CancelRequest(token);

        synchronized (ResourceMap){
            ResourceMap.clear();
        }

        if(MainActivity.getInstance() != null){
            MainActivity.getInstance().friendRequestListFragment = null;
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
        token = "";
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    public void PopulateResources()
    {
        ArrayList<String> imageUrlArr = new ArrayList<>();
        for(int i=0;i<userFriendArrayList.size();i++){
            // One URL per request in list order, the same string getView builds for its lookup.
            String imageUrl = "small_" + Constant.SERVER + "/smtweb/api2/user/downloadPhoto?fileName="+userFriendArrayList.get(i).photo;
            imageUrlArr.add(imageUrl);
        }
        // Each call stores the newest request id in token, replacing the previous one.
        token = WebCacheManager.getInstance().RequestPopulateImage(this,imageUrlArr,false,false);
    }


    /**
     * Row adapter over the outer userFriendArrayList; getItem and getItemId carry no data.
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
            if (convertView == null){
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.friend_request_list_item,null);
            }
            else{
                view = convertView;
            }

            TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);
            ImageView photoImageView = (ImageView)view.findViewById(R.id.photoImageView);
            final Button addFriendButton = (Button)view.findViewById(R.id.addFriendButton);
            // A fresh row stores the button's original label in its tag. A recycled row restores
            // the label from the tag, because a click earlier changed the text to "...".
            if (convertView == null) addFriendButton.setTag(addFriendButton.getText());
            else addFriendButton.setText((CharSequence) addFriendButton.getTag());

            nameTextView.setText(userFriendArrayList.get(position).nickName);

            //set photo
            final String userName = userFriendArrayList.get(position).name;
            final String nickName = userFriendArrayList.get(position).nickName;
            // Matches the URL built in PopulateResources, so the lookup finds the delivered bitmap
            // or falls back to the default photo.
            String imageUrl = "small_" + Constant.SERVER + "/smtweb/api2/user/downloadPhoto?fileName="+userFriendArrayList.get(position).photo;
            synchronized (ResourceMap) {
                if (ResourceMap.get(imageUrl) != null) {
                    photoImageView.setImageBitmap(ResourceMap.get(imageUrl));
                } else {
                    photoImageView.setImageResource(R.drawable.photo_default);
                }
            }


            // A new listener is attached on every getView, which re-arms buttons on recycled rows.
            // A click shows "..." and detaches itself before starting the add task, so repeated
            // taps start it only once.
            addFriendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addFriendButton.setText("...");
                    addFriendButton.setOnClickListener(null);
                    UserManager.getInstance().StartAddFriendTaskUsingLastCredentials(userName);
                }
            });
            return view;
        }
    }
}
