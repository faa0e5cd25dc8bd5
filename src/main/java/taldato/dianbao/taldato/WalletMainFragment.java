/*
 * Shows a user's wallet: lamp and gold counts and VIP status, from that user's profile as the server
 * last sent it. onCreateView reads the target user name from the fragment arguments, shows
 * placeholders, registers itself in MainActivity.walletMainFragment and starts a profile fetch for
 * that name. MainActivity later calls OnRequestProfileResultSuccess or OnUserProfileUpdated, which
 * fill in the numbers only while a view exists. onDestroyView clears the registration and writes
 * the name back into the arguments so a recreated view shows the same user.
 */
package taldato.dianbao.taldato;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import taldato.dianbao.R;
import taldato.dianbao.db.UserProfileStruct;
import taldato.dianbao.state.UserManager;

/**
 * The store button appears only when the wallet shown belongs to the logged-in user.
 */
public class WalletMainFragment extends Fragment {
    View rootView = null;

    TextView lampValueTextView;
    TextView goldValueTextView;
    TextView vipTitleTextView;
    TextView vipValueTextView;

    /**
     * Placeholder instance that OnUserProfileUpdated replaces with the shown user's profile.
     */
    UserProfileStruct userProfileStruct = new UserProfileStruct();
    String name = "";


    /**
     * Requires the fragment to have been created with an arguments bundle; getArguments()
     * returning null would throw here.
     */
    private void saveStateToArguments() {
        Bundle args = getArguments();
        args.putString("name", name);
    }

    /**
     * A missing "name" becomes "", so the equals check in onCreateView never sees null.
     */
    private void restoreStateFromArguments() {
        // Load saved state, if necessary
        Bundle args = getArguments();
        name = args.getString("name");
        if (name == null) {
            name = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_wallet_main, container, false);

        lampValueTextView = (TextView) rootView.findViewById(R.id.lampValueTextView);
        goldValueTextView = (TextView) rootView.findViewById(R.id.goldValueTextView);
        vipTitleTextView = (TextView) rootView.findViewById(R.id.vipTitleTextView);
        vipValueTextView = (TextView) rootView.findViewById(R.id.vipValueTextView);
        Button storeButton = (Button) rootView.findViewById(R.id.storeButton);
        ImageButton backImageButton = (ImageButton) rootView.findViewById(R.id.backImageButton);

        restoreStateFromArguments();

        // Someone else's wallet hides the store button and drops its listener so a hidden button
        // cannot open the store.
        if (name.equals(DianbaoApplication.getCurrentLogin())) {
            storeButton.setVisibility(View.VISIBLE);
            storeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.getInstance().OpenWalletStoreFragment();
                }
            });
        } else {
            storeButton.setVisibility(View.GONE);
            storeButton.setOnClickListener(null);
        }

        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().onBackPressed();
            }
        });

        // Registered before the fetch starts so MainActivity can route the profile callbacks to
        // this instance.
        MainActivity.getInstance().walletMainFragment = this;

        userProfileStruct = UserManager.getInstance().userProfileStruct;
        UserManager.getInstance().StartGetUserTask(name);

        DianbaoApplication.SendLastPurchases();


        // Placeholders until a profile callback runs UpdateUi with real values.
        lampValueTextView.setText("-");
        goldValueTextView.setText("-");
        vipTitleTextView.setText(getString(R.string.not_vip));
        vipValueTextView.setText("");

        return rootView;
    }

    /**
     * Writes the current profile into the views; it expects the views from onCreateView to exist.
     * VIP users see their vipEndDate formatted with LocalDateFormat, everyone else sees the
     * not-VIP title and an empty value.
     */
    public void UpdateUi() {
        int coins = userProfileStruct.coins;
        int golds = userProfileStruct.golds;

        lampValueTextView.setText(Integer.toString(coins));
        goldValueTextView.setText(Integer.toString(golds));

        if (UserManager.IsVip(userProfileStruct)) {
            vipTitleTextView.setText(getString(R.string.vip_s));
            vipValueTextView.setText(DianbaoApplication.LocalDateFormat.format(userProfileStruct.vipEndDate));
        } else {
            vipTitleTextView.setText(getString(R.string.not_vip));
            vipValueTextView.setText("");
        }
    }

    /**
     * Refreshes the profile reference even without a view, and skips UpdateUi after onDestroyView
     * has nulled rootView.
     */
    public void OnUserProfileUpdated() {
        userProfileStruct = DianbaoApplication.userProfileDataSource.GetUserProfile(name);

        if (rootView != null) {
            UpdateUi();
        }
    }

    public void OnRequestProfileResultSuccess() {
        OnUserProfileUpdated();
    }


    @Override
    public void onDestroyView() {
        // Nulling rootView first stops later profile callbacks from touching views that are being
        // torn down.
        rootView = null;

        saveStateToArguments();

        // MainActivity may already be gone during teardown, so the back-reference is cleared only
        // if it still exists.
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().walletMainFragment = null;
        }

        super.onDestroyView();
    }
}
