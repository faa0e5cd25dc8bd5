/*
 * A fragment where the user types a query, starts a user search through UserManager, and sees up
 * to 30 results, each with an avatar, a shortened nickname and friend/follow buttons. Results come
 * in only through SetSearchUserResultSucceed or SetSearchUserResultFailed.
 * MainActivity.searchUserFragment exposes this instance from onCreateView until onDestroyView.
 * After a successful result, PopulateResources asks WebCacheManager for avatar bitmaps. The
 * UpdateResourceMap callback stores them in ResourceMap, keyed by URL, and redraws the list. The
 * query text is written into the fragment arguments when the view is destroyed and read back when
 * it is created again.
 */
package taldato.dianbao.taldato;

import taldato.dianbao.bean.Constant;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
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

public class SearchUserFragment extends Fragment implements ImagePopulateCallback  {

    View rootView = null;
    EditText editText = null;
    ImageButton searchImageButton = null;
    /**
     * Backing data for RankAdapter, which reads this field directly. A successful search replaces
     * the reference, and a failed one clears the current list in place.
     */
    ArrayList<UserFriendRecordStruct> searchUserResultList = new ArrayList<UserFriendRecordStruct>();
    /**
     * Last submitted query. It is persisted into the arguments Bundle so it survives the view
     * being destroyed and recreated.
     */
    String searchRequest = "";

    ListView listView = null;
    RankAdapter adapter = null;
    /**
     * Avatar bitmaps keyed by the "small_"-prefixed download URL. Every read and write happens
     * while synchronized on this map, both in getView and in the WebCacheManager callback.
     */
    HashMap<String, Bitmap> ResourceMap = new HashMap<String, Bitmap>();
    /**
     * Handle of the pending WebCacheManager image request. An empty string means nothing is
     * pending; it is reset when UpdateResourceMap arrives and is used to cancel the request in
     * onDestroyView.
     */
    String token = "";

    /**
     * Relies on the fragment having been given an arguments Bundle; getArguments() would otherwise
     * be null here.
     */
    private void saveStateToArguments() {
        getArguments().putString("searchRequest",searchRequest);
    }

    /**
     * A missing key yields null, which is normalised to "" so later string use never meets null.
     * Only the field is restored; the edit text and the result list are not refilled.
     */
    private void restoreStateFromArguments() {
        Bundle b = getArguments();
        searchRequest = b.getString("searchRequest");
        if(searchRequest == null)
            searchRequest = "";
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching; the container only supplies layout parameters.
        rootView = inflater.inflate(R.layout.fragment_search_user, container,  false);

        listView = (ListView)rootView.findViewById(R.id.listView);

        editText = (EditText)rootView.findViewById(R.id.editText);
        searchImageButton = (ImageButton)rootView.findViewById(R.id.searchImageButton);

        searchImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InitSearch();
            }
        });

        // On key-down of Enter, this runs the same steps as InitSearch and returns true to consume
        // the event. All other keys and actions return false so the EditText handles them
        // normally.
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction()==KeyEvent.ACTION_DOWN){
                    if(keyCode == KeyEvent.KEYCODE_ENTER) //code for enter button
                    {
                        MainActivity.HideKeyboardFor(editText);
                        searchRequest = editText.getText().toString();
                        UserManager.getInstance().StartGetUserSearchTask(searchRequest);
                        return true;
                    }
                }
                return false;
            }
        });

        ImageButton backImageButton = (ImageButton)rootView.findViewById(R.id.backImageButton);
        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().onBackPressed();
            }
        });

        // The row index maps straight into searchUserResultList because the adapter shows the list
        // from its start. getItem returns null, so the list itself must be used here.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                RankMainFragment.TryOpenPageOfUser(searchUserResultList.get(i).name, searchUserResultList.get(i).nickName, searchUserResultList.get(i).photo);
            }
        });

        adapter = new RankAdapter(getContext());

        listView.setAdapter(adapter);

        // Exposes this instance through MainActivity so the result methods below can be reached.
        // onDestroyView clears the reference again.
        MainActivity.getInstance().searchUserFragment = this;

        restoreStateFromArguments();

        return rootView;
    }



    /**
     * Does not touch the list itself. The rows change only when one of the SetSearchUserResult
     * methods is called.
     */
    public void InitSearch(){
        MainActivity.HideKeyboardFor(editText);
        searchRequest = editText.getText().toString();
        UserManager.getInstance().StartGetUserSearchTask(searchRequest);
    }


    /**
     * Keeps the caller's list reference without copying it. It notifies first so rows appear with
     * the default photo, then requests avatars. Old bitmaps stay in ResourceMap until the next
     * UpdateResourceMap replaces them.
     */
    public void SetSearchUserResultSucceed(ArrayList<UserFriendRecordStruct> searchUserResultList_){
        searchUserResultList = searchUserResultList_;
        adapter.notifyDataSetChanged();
        PopulateResources();
    }


    /**
     * clear() empties the current list object in place, so a list earlier handed to
     * SetSearchUserResultSucceed is emptied too.
     */
    public void SetSearchUserResultFailed(){
        searchUserResultList.clear();
        adapter.notifyDataSetChanged();
    }


    /**
     * Redraws so getView re-evaluates each row's friend buttons against the current UserManager
     * state. OnFanListUpdated does the same for the follow buttons.
     */
    public void FriendListChanged(){
        adapter.notifyDataSetChanged();
    }


    public void OnFanListUpdated(){
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onDestroyView(){

        // Cancels the outstanding avatar request only when a token is pending.
        if(token.length()> 0)
            WebCacheManager.getInstance().CancelRequest(token);
        // Releases the cached bitmaps under the same lock that getView uses.
        synchronized (ResourceMap) {
            ResourceMap.clear();
        }
        rootView = null;
        // Saved before super.onDestroyView so the query is in the arguments when the view is
        // recreated.
        saveStateToArguments();
        if (MainActivity.getInstance() != null)
            MainActivity.getInstance().searchUserFragment = null;
        super.onDestroyView();
    }


    /**
     * Replaces the whole map contents rather than merging, so only bitmaps from the latest request
     * remain. The adapter null check covers a callback arriving before onCreateView has built the
     * adapter.
     */
    @Override
    public void UpdateResourceMap(HashMap<String, Bitmap> newResourceMap) {
        synchronized (ResourceMap) {
            ResourceMap.clear();
            ResourceMap.putAll(newResourceMap);
        }
        // Marks no request as pending, so onDestroyView will not cancel a finished request.
        token = "";
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }


    /**
     * Builds one URL per result, in result order, including results beyond the 30 rows shown. For
     * example, photo "a.jpg" gives "small_" + Constant.SERVER +
     * "/smtweb/api2/user/downloadPhoto?fileName=a.jpg". The returned token replaces any earlier
     * one.
     */
    public void PopulateResources(){
        ArrayList<String> imageUrlArr = new ArrayList<String>();

        for(int i = 0;i < searchUserResultList.size();i++){
            String imageUrl = "small_" + Constant.SERVER + "/smtweb/api2/user/downloadPhoto?fileName=" + searchUserResultList.get(i).photo;
            imageUrlArr.add(imageUrl);
        }
        token = WebCacheManager.getInstance().RequestPopulateImage(this, imageUrlArr, false, false);
    }



    /**
     * Inner adapter that reads searchUserResultList and ResourceMap straight from the enclosing
     * fragment.
     */
    public class RankAdapter extends BaseAdapter {

        private Context context;

        public RankAdapter(Context context) {
            this.context = context;
        }


        @Override
        public int getCount() {
            // Caps the rows at 30. For example, 45 results show 30 rows and 12 results show 12.
            return searchUserResultList.size() <= 30 ? searchUserResultList.size():30;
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
            View contentView = convertView;
            // Reuses a recycled row when one is given. For that reason every view state and
            // listener below is set on each call, so nothing from a previous row leaks through.
            if(contentView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                contentView = layoutInflater.inflate(R.layout.search_user_list_item, null);
            }
            TextView nameTextView = (TextView)contentView.findViewById(R.id.nameTextView);
            ImageView photoImageView = (ImageView)contentView.findViewById(R.id.photoImageView);
            ImageButton chatImageButton = (ImageButton)contentView.findViewById(R.id.chatImageButton);
            final ImageButton addRemoveFriendImageButton = (ImageButton)contentView.findViewById(R.id.addRemoveFriendImageButton);
            final ImageButton followUnfollowImageButton = (ImageButton)contentView.findViewById(R.id.followUnfollowImageButton);

            String userNickName = searchUserResultList.get(position).nickName;
            // Nicknames longer than 8 characters become their first 6 plus "...". For example,
            // "abcdefghij" becomes "abcdef...", while an 8-character name is shown as is.
            if (userNickName.length() > 8)
                userNickName = userNickName.substring(0, 6) + "...";
            nameTextView.setText(userNickName);
            final String userName = searchUserResultList.get(position).name;
            // Must match the URL form in PopulateResources exactly, or the ResourceMap lookup
            // misses.
            String imageUrl = "small_" + Constant.SERVER + "/smtweb/api2/user/downloadPhoto?fileName=" + searchUserResultList.get(position).photo;
            // Falls back to the default photo when no bitmap is cached, which also clears any
            // avatar left on a recycled row.
            synchronized (ResourceMap) {
                if (ResourceMap.get(imageUrl) != null)
                    photoImageView.setImageBitmap(ResourceMap.get(imageUrl));
                else
                    photoImageView.setImageResource(R.drawable.photo_default);
            }
            int userId = searchUserResultList.get(position).userId;
            // The chat button is hidden for the current user's own row and whenever the current
            // user is not registered. The listener is removed so a recycled row keeps no stale
            // handler.
            if (searchUserResultList.get(position).name.equals(UserManager.getInstance().getCurrentUserName()) || UserManager.getInstance().userIsRegistered() == false) {
                chatImageButton.setVisibility(View.GONE);
                chatImageButton.setOnClickListener(null);
            } else {
                chatImageButton.setVisibility(View.VISIBLE);
                chatImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
            // The friend button's state is chosen in this order: own row is hidden; a pending
            // outgoing request shows cancel_friend and deletes on click; an existing friend shows
            // delete_friend and deletes on click; anyone else shows add_friend and adds on click.
            // A user who is both pending and a friend therefore gets the cancel icon.
            if (userName.equals(UserManager.getInstance().getCurrentUserName())) {
                addRemoveFriendImageButton.setVisibility(View.INVISIBLE);
                addRemoveFriendImageButton.setOnClickListener(null);
            } else if (UserManager.getInstance().FriendIsInOutcomingFriendRequestList(userName)) {
                addRemoveFriendImageButton.setVisibility(View.VISIBLE);
                addRemoveFriendImageButton.setImageResource(R.drawable.cancel_friend);
                addRemoveFriendImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hides the button right after starting the task. The next redraw, such as
                        // FriendListChanged, shows it again with an icon based on UserManager's
                        // state at that time.
                        UserManager.getInstance().StartDeleteFriendTaskUsingLastCredentials(userName);
                        addRemoveFriendImageButton.setVisibility(View.INVISIBLE);
                        addRemoveFriendImageButton.setOnClickListener(null);
                    }
                });
            } else if (UserManager.getInstance().FriendIsInMyFriendList(userName)) {
                addRemoveFriendImageButton.setVisibility(View.VISIBLE);
                addRemoveFriendImageButton.setImageResource(R.drawable.delete_friend);
                addRemoveFriendImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserManager.getInstance().StartDeleteFriendTaskUsingLastCredentials(userName);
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
                        UserManager.getInstance().StartAddFriendTaskUsingLastCredentials(userName);
                        addRemoveFriendImageButton.setVisibility(View.INVISIBLE);
                        addRemoveFriendImageButton.setOnClickListener(null);
                    }
                });
            }
            // Follow state uses the same pattern: own row is hidden; a user already followed shows
            // unfollow_yellow and cancels on click; anyone else shows follow and follows on click.
            if (userName.equals(UserManager.getInstance().getCurrentUserName())) {
                followUnfollowImageButton.setVisibility(View.INVISIBLE);
                followUnfollowImageButton.setOnClickListener(null);
            } else if (UserManager.getInstance().CurrentUserIsFanOfThisUser(userName)) {
                followUnfollowImageButton.setVisibility(View.VISIBLE);
                followUnfollowImageButton.setImageResource(R.drawable.unfollow_yellow);
                followUnfollowImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserManager.getInstance().StartCancelFanTaskUsingLastCredentials(userName);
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
                        UserManager.getInstance().StartBecomeFanTaskUsingLastCredentials(userName);
                        followUnfollowImageButton.setVisibility(View.INVISIBLE);
                        followUnfollowImageButton.setOnClickListener(null);
                    }
                });
            }



            return contentView;
        }
    }
}
