/*
 * Handles a registration reply. As in the login handler, a true result flag makes the "user"
 * object supply the registration type, password and profile, which log the user in as current and
 * are stored in the profile data source. Unlike the login handler, a "returnMessage" string in the
 * reply is copied into the bundle even when the result flag is false. Callers therefore receive
 * the message for failed registrations too.
 */
package taldato.dianbao.state.aftertaskactions;

import android.os.Bundle;

import taldato.dianbao.db.UserProfileStruct;
import taldato.dianbao.taldato.DianbaoApplication;
import taldato.dianbao.state.UserManager;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class AfterRegisterAction implements AfterTaskActionInterface {
    @Override
    public Bundle performAction(String jsonResult) {
        Bundle bundle = new Bundle();

        boolean fResult = false;

        UserProfileStruct userProfileStruct = null;
        String password = "";
        String registType = "";
        String returnMessage = "";

        if (jsonResult != null) {
            JSONObject js = null;
            try {
                js = new JSONObject(jsonResult);
                if (js == null) {
                    fResult = false;
                } else {
                    fResult = js.getBoolean("result");
                }
                // The message is read before the result branch so it is kept when the flag is
                // false. A reply without "result" throws before this line, leaving the message
                // empty.
                if (js != null && js.has("returnMessage")) {
                    returnMessage = js.getString("returnMessage");
                }

                // A missing "user", "registType" or "password" key, or a ParseException from
                // CreateFromJson, turns the result false and skips the login below.
                if (fResult) {
                    JSONObject ujs = js.getJSONObject("user");
                    registType = ujs.getString("registType");

                    ujs = js.getJSONObject("user");
                    password = ujs.getString("password");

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
            UserManager.getInstance().LoginAsCurrentUser(userProfileStruct, password, registType);

            DianbaoApplication.userProfileDataSource.AddUserProfile(userProfileStruct);
        }

        // returnMessage is always put. It stays empty when the reply was null, lacked the key, or
        // failed before the key was read.
        bundle.putString("returnMessage", returnMessage);
        bundle.putBoolean("result", fResult);

        return bundle;
    }
}
