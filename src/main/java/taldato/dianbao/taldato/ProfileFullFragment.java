/*
 * Shows a read-only profile for the user whose name is stored in the fragment arguments.
 * onCreateView reads that name, loads the profile from the local data source and fills the labels.
 * It then asks WebCacheManager for the photo and starts UserManager's fetch for the same name.
 * OnUserProfileUpdated reloads the profile from the data source and redraws it while a view
 * exists, and UpdateResourceMap delivers the photo bitmap. onDestroyView saves the name back into
 * the arguments, cancels any pending photo request and unregisters the fragment from MainActivity.
 */
package taldato.dianbao.taldato;

import taldato.dianbao.bean.Constant;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import taldato.dianbao.R;
import taldato.dianbao.db.UserProfileStruct;
import taldato.dianbao.state.ImagePopulateCallback;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.state.WebCacheManager;

import java.util.ArrayList;
import java.util.HashMap;

public class ProfileFullFragment extends BaseFragment implements ImagePopulateCallback {
    /**
     * Null whenever no view exists; OnUserProfileUpdated checks it before touching the views.
     */
    View rootView = null;    
    ImageButton photoImageButton;
    TextView userNickNameTextView;
    TextView trueNameValueTextView;
    TextView englishNameValueTextView;
    TextView nickNameValueTextView;
    TextView sexValueTextView;
    TextView birthdayValueTextView;
    TextView emailValueTextView;
    TextView phoneValueTextView;
    TextView createTimeValueTextView;
    TextView addressValueTextView;
    TextView bloodTypeValueTextView;
    TextView starValueTextView;
    TextView educationValueTextView;
    TextView cellPhoneValueTextView;
    TextView cityValueTextView;
    TextView professionValueTextView;
    TextView signatureValueTextView;
    ImageView sexImageView;

    UserProfileStruct userProfileStruct;

    
    /**
     * Name of the profile being shown, kept in the arguments under "name" so it survives view
     * recreation.
     */
    String name = "";

    private void saveStateToArguments() { 
        // Requires arguments to have been set on the fragment; writing the name back lets the next
        // onCreateView restore it.
        getArguments().putString("name", name);
    }

    private void restoreStateFromArguments() {
        // A missing "name" entry yields null, which becomes the empty string so later lookups
        // never receive null.
        name = getArguments().getString("name");
        if (name == null) {
            name = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.fragment_profile_full, container, false);

        photoImageButton = (ImageButton) rootView.findViewById(R.id.photoImageButton);
        userNickNameTextView = (TextView) rootView.findViewById(R.id.userNickNameTextView);
        trueNameValueTextView = (TextView) rootView.findViewById(R.id.trueNameValueTextView);
        englishNameValueTextView = (TextView) rootView.findViewById(R.id.englishNameValueTextView);
        nickNameValueTextView = (TextView) rootView.findViewById(R.id.nickNameValueTextView);
        sexValueTextView = (TextView) rootView.findViewById(R.id.sexValueTextView);
        birthdayValueTextView = (TextView) rootView.findViewById(R.id.birthdayValueTextView);
        emailValueTextView = (TextView) rootView.findViewById(R.id.emailValueTextView);
        phoneValueTextView = (TextView) rootView.findViewById(R.id.phoneValueTextView);
        createTimeValueTextView = (TextView) rootView.findViewById(R.id.createTimeValueTextView);
        addressValueTextView = (TextView) rootView.findViewById(R.id.addressValueTextView);
        bloodTypeValueTextView = (TextView) rootView.findViewById(R.id.bloodTypeValueTextView);
        starValueTextView = (TextView) rootView.findViewById(R.id.starValueTextView);
        educationValueTextView = (TextView) rootView.findViewById(R.id.educationValueTextView);
        cellPhoneValueTextView = (TextView) rootView.findViewById(R.id.cellPhoneValueTextView);
        cityValueTextView = (TextView) rootView.findViewById(R.id.cityValueTextView);
        professionValueTextView = (TextView) rootView.findViewById(R.id.professionValueTextView);
        signatureValueTextView = (TextView) rootView.findViewById(R.id.signatureValueTextView);
        sexImageView = (ImageView) rootView.findViewById(R.id.sexImageView);
        ImageButton backImageButton = (ImageButton) rootView.findViewById(R.id.backImageButton);

        backImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity.getInstance().onBackPressed();
            }
        });

        restoreStateFromArguments();

        // Shows the locally stored copy first; StartGetUserTask below asks UserManager to fetch
        // the same name.
        userProfileStruct = DianbaoApplication.userProfileDataSource.GetUserProfile(name);

        UpdateProfile();

        PopulateResources();

        MainActivity.getInstance().profileFullFragment = this;

        // Runs after profileFullFragment is set on MainActivity, so the fragment is registered
        // before the fetch begins.
        UserManager.getInstance().StartGetUserTask(name);

        return rootView;
    }

    public void onDestroyView() {
        // Cleared first, so a later OnUserProfileUpdated reloads the data but leaves the discarded
        // views alone.
        rootView = null;

        saveStateToArguments();

        if (token.length() > 0) {
            WebCacheManager.getInstance().CancelRequest(token);
        }
        synchronized(ResourceMap) {
            ResourceMap.clear();
        }

        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().profileFullFragment = null;
        }

        super.onDestroyView();
    }


    public void OnUserProfileUpdated() {
        // Reloads even when no view exists; only the redraw is skipped then.
        userProfileStruct = DianbaoApplication.userProfileDataSource.GetUserProfile(name);
        if (rootView != null) {
            UpdateProfile();        
        }
    }

    public void RefreshUserPhoto(){
        if (userProfileStruct.photo.length() > 0) {
            UserManager.getInstance();
            // Must match the URL built in PopulateResources, since it is the key into ResourceMap.
            String imageUrl = Constant.SERVER + "/smtweb/api2/user/downloadPhoto?fileName="
                    + userProfileStruct.photo;

            synchronized(ResourceMap) {
                if (ResourceMap.get(imageUrl) != null) {
                    photoImageButton.setImageBitmap(ResourceMap.get(imageUrl));
                }
                else {
                    photoImageButton.setImageResource(R.drawable.photo_default);
                }
            }
        }
    }

    /**
     * Sex and birthday codes are turned into string resources and createTime is formatted; every
     * other field is shown exactly as stored.
     */
    public void UpdateProfile() {
        userNickNameTextView.setText(userProfileStruct.nickName);
        trueNameValueTextView.setText(userProfileStruct.trueName);
        englishNameValueTextView.setText(userProfileStruct.englishName);
        nickNameValueTextView.setText(userProfileStruct.nickName);

        int sexStrId;
        // Codes 1 and 2 pick male and female with their icons. Any other code, such as 3 or 0,
        // shows the unknown label and a transparent image.
        if (userProfileStruct.sex == 1) {
            sexStrId = R.string.male;
            sexImageView.setImageResource(R.drawable.boy);
        }
        else if (userProfileStruct.sex == 2){
            sexStrId = R.string.female;
            sexImageView.setImageResource(R.drawable.girl);
        }
        else {
            sexStrId = R.string.unknown_sex;
            sexImageView.setImageResource(R.drawable.transparent);
        }
        sexValueTextView.setText(sexStrId);

        birthdayValueTextView.setText(birthdayValueToStringResource(userProfileStruct.birthday));

        emailValueTextView.setText(userProfileStruct.email);
        phoneValueTextView.setText(userProfileStruct.phone);

        String createTimeText = "";
        // A null createTime leaves the label empty instead of being formatted.
        if (userProfileStruct.createTime != null) {
            createTimeText = DianbaoApplication.LocalDateFormat.format(userProfileStruct.createTime);
        }
        createTimeValueTextView.setText(createTimeText);

        addressValueTextView.setText(userProfileStruct.address);
        bloodTypeValueTextView.setText(userProfileStruct.bloodType);
        starValueTextView.setText(userProfileStruct.star);
        educationValueTextView.setText(userProfileStruct.education);
        cellPhoneValueTextView.setText(userProfileStruct.cellPhone);
        cityValueTextView.setText(userProfileStruct.city);

        professionValueTextView.setText(userProfileStruct.profession);
        signatureValueTextView.setText(userProfileStruct.signature);

    }

    HashMap<String, Bitmap> ResourceMap = new HashMap<String, Bitmap>();
    String token = "";
    @Override
    public void UpdateResourceMap(HashMap<String, Bitmap> newResourceMap) {
        synchronized(ResourceMap) {
            ResourceMap.clear();
            ResourceMap.putAll(newResourceMap);
        }
        // Marks the request as finished, so onDestroyView does not cancel it.
        token = "";        
        RefreshUserPhoto();
    }

    /**
     * Skipped when no photo name is stored, so the token stays empty and there is nothing to
     * cancel.
     */
    public void PopulateResources(){
        if (userProfileStruct.photo.length() > 0) {
            ArrayList<String> imageUrlArr = new ArrayList<String>();
            UserManager.getInstance();
            String imageUrl = Constant.SERVER + "/smtweb/api2/user/downloadPhoto?fileName="
                    + userProfileStruct.photo;
            imageUrlArr.add(imageUrl);
            token = WebCacheManager.getInstance().RequestPopulateImage(this, imageUrlArr, false, false);
        }
    }    

    /**
     * "70", "80", "90" and "00" get their decade labels. Anything else, such as the "0" that
     * ProfileEditFragment saves for a birthday not set, gets birthday_not_setup. A null value
     * throws.
     */
    public static int birthdayValueToStringResource(String value) {
        return value.equals("70") ? R.string.birthday_70s: 
            (value.equals("80") ? R.string.birthday_80s : 
             (value.equals("90") ? R.string.birthday_90s : 
              (value.equals("00") ? R.string.birthday_00s : R.string.birthday_not_setup)));
    }
}
