/*
 * Lets the user edit the profile object held by UserManager; the fragment keeps a reference to
 * that object rather than a copy. onCreateView first turns the stored sex, birthday and star into
 * spinner positions. It then fills the spinners and text fields and asks WebCacheManager for the
 * photo, which later arrives through UpdateResourceMap and is drawn by RefreshUserPhoto. Spinner
 * listeners keep the three current*Value positions in step with the user's choice, and the back
 * button calls Save, which writes every field back into the shared object and starts the server
 * update. onDestroyView cancels any pending photo request and unregisters the fragment from
 * MainActivity.
 */
package taldato.dianbao.taldato;

import taldato.dianbao.bean.Constant;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import taldato.dianbao.R;
import taldato.dianbao.db.UserProfileStruct;
import taldato.dianbao.state.ImagePopulateCallback;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.state.WebCacheManager;

import java.util.ArrayList;
import java.util.HashMap;

public class ProfileEditFragment extends Fragment implements ImagePopulateCallback {
    ImageButton photoImageButton;
    TextView userNickNameTextView;
    EditText trueNameEditText;
    EditText englishNameEditText;
    EditText nickNameEditText;
    Spinner sexSpinner;
    Spinner birthdaySpinner;
    EditText emailEditText;
    EditText phoneEditText;
    EditText addressEditText;
    EditText bloodTypeEditText;
    Spinner starSpinner;
    EditText educationEditText;
    EditText cellPhoneEditText;
    EditText cityEditText;
    EditText professionEditText;
    EditText signatureEditText;

    UserProfileStruct userProfileStruct;

    /**
     * These are spinner positions, not stored values, and ApplyCurrentUserProfile replaces all
     * three before the spinners are filled. 12 and 4 are the last positions of the star and
     * birthday lists: the unknown sign and the not-set birthday.
     */
    int currentSexValue = 3;
    int currentStarValue = 12;
    int currentBirthdayValue = 4;

    /**
     * Labels come from string resources in the current locale. A label's position is the index
     * kept in currentStarValue, so ApplyCurrentUserProfile and Save both depend on this order, and
     * the last entry, at index 12, stands for an unknown sign.
     */
    public String[] getStarStrArr() {
        String[] starValueArr = { getResources().getString(R.string.aries), getResources().getString(R.string.taurus), getResources().getString(R.string.gemini), getResources().getString(R.string.cancer),
                getResources().getString(R.string.leo), getResources().getString(R.string.virgo), getResources().getString(R.string.libra), getResources().getString(R.string.scorpio),
                getResources().getString(R.string.sagittarius), getResources().getString(R.string.capricorn), getResources().getString(R.string.aquarius), getResources().getString(R.string.pisces),
                getResources().getString(R.string.unknown_astrological_sign)
        };
        return starValueArr;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_profile_edit, container, false);

        photoImageButton = (ImageButton) rootView.findViewById(R.id.photoImageButton);
        userNickNameTextView = (TextView) rootView.findViewById(R.id.userNickNameTextView);
        trueNameEditText = (EditText) rootView.findViewById(R.id.trueNameEditText);
        englishNameEditText = (EditText) rootView.findViewById(R.id.englishNameEditText);
        nickNameEditText = (EditText) rootView.findViewById(R.id.nickNameEditText);
        sexSpinner = (Spinner) rootView.findViewById(R.id.sexSpinner);
        birthdaySpinner = (Spinner) rootView.findViewById(R.id.birthdaySpinner);
        emailEditText = (EditText) rootView.findViewById(R.id.emailEditText);
        phoneEditText = (EditText) rootView.findViewById(R.id.phoneEditText);
        addressEditText = (EditText) rootView.findViewById(R.id.addressEditText);
        bloodTypeEditText = (EditText) rootView.findViewById(R.id.bloodTypeEditText);
        starSpinner = (Spinner) rootView.findViewById(R.id.starSpinner);
        educationEditText = (EditText) rootView.findViewById(R.id.educationEditText);
        cellPhoneEditText = (EditText) rootView.findViewById(R.id.cellPhoneEditText);
        cityEditText = (EditText) rootView.findViewById(R.id.cityEditText);
        professionEditText = (EditText) rootView.findViewById(R.id.professionEditText);
        signatureEditText = (EditText) rootView.findViewById(R.id.signatureEditText);
        ImageButton backImageButton = (ImageButton) rootView.findViewById(R.id.backImageButton);

        // Runs before any adapter is set, so only the positions are computed here; UpdateProfile
        // moves the spinners to them later.
        ApplyCurrentUserProfile();

        String[] sexValueArr = { getResources().getString(R.string.male), getResources().getString(R.string.female),
                getResources().getString(R.string.unknown_sex)
        };
        String[] starValueArr = getStarStrArr();

        // Positions 0, 1 and 2 line up with stored sex codes 1, 2 and 3, because Save adds one to
        // the position.
        sexSpinner.setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, sexValueArr));
        sexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the position is recorded; Save turns it into the stored code.
                currentSexValue = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        starSpinner.setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, starValueArr));
        starSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                currentStarValue = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The order here must match the values array in Save and the mapping in
        // birthdayStrToValue, so all three change together.
        String[] birthdayValueArr = { getResources().getString(R.string.birthday_70s), getResources().getString(R.string.birthday_80s), getResources().getString(R.string.birthday_90s),
                getResources().getString(R.string.birthday_00s), getResources().getString(R.string.birthday_not_setup)
        };
        birthdaySpinner.setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, birthdayValueArr));
        birthdaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                currentBirthdayValue = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        backImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Save runs before navigating back, so the edits are read from the views and sent
                // first.
                Save();
                MainActivity.getInstance().onBackPressed();
            }
        });

        // Called only after all three adapters are in place, because setSelection needs an adapter
        // to select from.
        UpdateProfile();

        PopulateResources();

        // Registers this instance with MainActivity; onDestroyView clears the reference again.
        MainActivity.getInstance().profileEditFragment = this;

        return rootView;
    }


    public void onDestroyView() {
        // An empty token means no photo request is pending. Either none was made, or
        // UpdateResourceMap already received the result and reset it.
        if (token.length() > 0) {
            WebCacheManager.getInstance().CancelRequest(token);
        }
        synchronized(ResourceMap) {
            ResourceMap.clear();
        }

        // The null check lets teardown continue when no MainActivity instance is available.
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().profileEditFragment = null;
        }

        super.onDestroyView();
    }


    public void ApplyCurrentUserProfile() {
        // Keeps a reference to UserManager's own object, so the assignments in Save change the
        // profile that UserManager holds.
        userProfileStruct = UserManager.getInstance().userProfileStruct;

        currentBirthdayValue = birthdayStrToValue(userProfileStruct.birthday);
        // Stored sex codes 1, 2 and 3 become positions 0, 1 and 2; for example, a stored 2 selects
        // the female entry.
        currentSexValue = userProfileStruct.sex - 1;
        // Starts from the unknown sign, so a stored star that matches no label in the current
        // language falls back to index 12.
        currentStarValue = 12;
        String[] starValueArr = getStarStrArr();
        for (int i = 0; i < starValueArr.length; i++){
            // Matches on the full label text; for example, if the stored star equals the text of
            // R.string.leo, the loop sets index 4.
            if (starValueArr[i].equals(userProfileStruct.star)) {
                currentStarValue = i;
            }
        }
    }    

    public void RefreshUserPhoto(){
        // Does nothing when no photo name is stored, leaving the button's current image. The URL
        // must be built exactly as in PopulateResources because it is the key into ResourceMap.
        if (userProfileStruct.photo.length() > 0) {
            UserManager.getInstance();
            String imageUrl = Constant.SERVER + "/smtweb/api2/user/downloadPhoto?fileName="
                    + userProfileStruct.photo;

            synchronized(ResourceMap) {
                // When the map holds no bitmap for the URL, the default photo is shown instead.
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
     * Copies the stored text fields into the views and moves each spinner to its current*Value
     * position. nickName fills both the header label and the editable field.
     */
    public void UpdateProfile() {
        userNickNameTextView.setText(userProfileStruct.nickName);
        trueNameEditText.setText(userProfileStruct.trueName);
        englishNameEditText.setText(userProfileStruct.englishName);
        nickNameEditText.setText(userProfileStruct.nickName);

        UpdateSexButton();            
        UpdateBirthdayButton();            

        emailEditText.setText(userProfileStruct.email);
        phoneEditText.setText(userProfileStruct.phone);
        addressEditText.setText(userProfileStruct.address);
        bloodTypeEditText.setText(userProfileStruct.bloodType);

        UpdateStarButton();            
        educationEditText.setText(userProfileStruct.education);
        cellPhoneEditText.setText(userProfileStruct.cellPhone);
        cityEditText.setText(userProfileStruct.city);
        professionEditText.setText(userProfileStruct.profession);
        signatureEditText.setText(userProfileStruct.signature);
    }

    public void UpdateSexButton() {
        sexSpinner.setSelection(currentSexValue);
    }

    public void UpdateBirthdayButton() {
        birthdaySpinner.setSelection(currentBirthdayValue);
    }

    public void UpdateStarButton() {
        starSpinner.setSelection(currentStarValue);
    }

    public void Save() {
        userProfileStruct.trueName = trueNameEditText.getText().toString();
        userProfileStruct.englishName = englishNameEditText.getText().toString();
        userProfileStruct.nickName = nickNameEditText.getText().toString();
        // Reverses the minus one in ApplyCurrentUserProfile; position 2 (unknown) is saved as 3.
        userProfileStruct.sex = currentSexValue + 1;
        // Position 4 (not set) is saved as "0". For example, a stored "85" becomes position 4 on
        // load and is saved back as "0".
        String[] birthdayValues = { "70", "80", "90", "00", "0" };
        userProfileStruct.birthday = birthdayValues[currentBirthdayValue];
        userProfileStruct.email = emailEditText.getText().toString();
        userProfileStruct.phone = phoneEditText.getText().toString();
        userProfileStruct.address = addressEditText.getText().toString();
        userProfileStruct.bloodType = bloodTypeEditText.getText().toString();
        String[] starValueArr = getStarStrArr();
        // Stores the localized label rather than the index, so the saved value depends on the
        // language in use when saving.
        userProfileStruct.star = starValueArr[currentStarValue];
        userProfileStruct.education = educationEditText.getText().toString();
        userProfileStruct.cellPhone = cellPhoneEditText.getText().toString();
        userProfileStruct.city = cityEditText.getText().toString();
        userProfileStruct.profession = professionEditText.getText().toString();
        userProfileStruct.signature = signatureEditText.getText().toString();

        UserManager.getInstance().StartUpdateUserTaskUsingLastCredentials();
    }

    /**
     * Holds the bitmaps from the last image callback, keyed by URL, and every access locks the
     * map. token identifies the pending WebCacheManager request and is empty when none is pending.
     */
    HashMap<String, Bitmap> ResourceMap = new HashMap<String, Bitmap>();
    String token = "";
    @Override
    public void UpdateResourceMap(HashMap<String, Bitmap> newResourceMap) {
        synchronized(ResourceMap) {
            // Replaces the whole map rather than merging, so only the latest result's bitmaps
            // remain.
            ResourceMap.clear();
            ResourceMap.putAll(newResourceMap);
        }
        // Clearing token marks the request as finished, so onDestroyView does not cancel it.
        token = "";
        RefreshUserPhoto();
    }

    /**
     * Requests the photo only when a photo name is stored. The returned token is kept so
     * onDestroyView can cancel the request, and the result arrives through UpdateResourceMap.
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

    private int birthdayStrToValue(String birthday) {
        // "70", "80", "90" and "00" map to positions 0 to 3, and any other string, such as "0" or
        // "", maps to 4. A null birthday throws here.
        return birthday.equals("70") ? 0 : (birthday.equals("80") ? 1 : (birthday.equals("90") ? 2 : (birthday.equals("00") ? 3 : 4)));
    }
}
