/*
 * Reports the outcome of a sync upload. The reply's "result" flag is parsed, the sync manager is
 * told of success or failure, and the flag is returned under "result".
 */
package taldato.dianbao.state.aftertaskactions;

import android.os.Bundle;

import taldato.dianbao.state.ServerSyncManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AfterServerSyncUploadAction implements AfterTaskActionInterface {
    @Override
    public Bundle performAction(String jsonResult) {
        Bundle bundle = new Bundle();

        boolean fResult = false;

        if (jsonResult != null) {
            JSONObject js = null;
            try {
                js = new JSONObject(jsonResult);
                if (js == null) {
                    fResult = false;
                } else {
                    fResult = js.getBoolean("result");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                fResult = false;
            }
        }

        // A null reply and malformed JSON both end in the failure callback, so each completed call
        // makes exactly one of the two manager calls.
        if (fResult) {
            ServerSyncManager.getInstance().OnSyncSuccess();
        } else {
            ServerSyncManager.getInstance().OnSyncFailed();
        }

        bundle.putBoolean("result", fResult);

        return bundle;
    }
}
