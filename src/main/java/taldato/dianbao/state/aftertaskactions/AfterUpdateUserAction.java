/*
 * Applies a user update from the server reply. The "user" object becomes a profile struct, which
 * is stored in the profile data source. When its name matches the current user's name, it also
 * replaces the user manager's profile. A false result flag or any parse failure skips both steps
 * and returns false under "result".
 */
package taldato.dianbao.state.aftertaskactions;

import android.os.Bundle;

import taldato.dianbao.db.UserProfileStruct;
import taldato.dianbao.taldato.DianbaoApplication;
import taldato.dianbao.state.UserManager;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class AfterUpdateUserAction implements AfterTaskActionInterface {
    @Override
    public Bundle performAction(String jsonResult) {
        Bundle bundle = new Bundle();

        boolean fResult = false;

        UserProfileStruct userProfileStruct = null;

        if (jsonResult != null) {
            JSONObject js = null;
            try {
                js = new JSONObject(jsonResult);
                if (js == null) {
                    fResult = false;
                } else {
                    fResult = js.getBoolean("result");
                }
                // A missing "user" key or a ParseException from CreateFromJson turns the result
                // false, so nothing below is stored.
                if (fResult) {
                    JSONObject ujs = js.getJSONObject("user");
                    userProfileStruct = UserProfileStruct.CreateFromJson(ujs);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                fResult = false;
            } catch (ParseException e) {
                e.printStackTrace();
                fResult = false;
            }
        }

        if (fResult) {
            DianbaoApplication.userProfileDataSource.AddUserProfile(userProfileStruct);

            // Only a profile whose name equals the current user's name replaces the manager's
            // copy. A profile for any other user is stored but leaves the manager's profile as it
            // was.
            if (userProfileStruct.name.equals(UserManager.getInstance().getCurrentUserName())) {
                UserManager.getInstance().userProfileStruct = userProfileStruct;
            }
        }

        bundle.putBoolean("result", fResult);

        return bundle;
    }
}
