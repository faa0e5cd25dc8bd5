/*
 * Applies a sync download from the server. The reply is parsed as JSON and, when its result flag
 * is true, the favorites, learn and unlocked-unit arrays are handed in that order to their data
 * sources on the application object. A missing array or any parse failure makes the result false,
 * but data sources that already received their array before the failure have been called. The
 * bundle carries only the boolean under "result".
 */
package taldato.dianbao.state.aftertaskactions;

import android.os.Bundle;

import taldato.dianbao.taldato.DianbaoApplication;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AfterGetServerSyncAction implements AfterTaskActionInterface {

    @Override
    public Bundle performAction(String jsonResult) {
        Bundle bundle = new Bundle();

        boolean fResult = false;

        // A null reply skips all parsing, and the bundle reports false.
        if (jsonResult != null) {
            JSONObject js = null;
            try {
                js = new JSONObject(jsonResult);
                if (js == null) {
                    fResult = false;
                } else {
                    fResult = js.getBoolean("result");
                }


                /*
                    The Json Format returned by server:
                    {
                        "visibleWordFavoritesList": [...],

                        "visibleWordLearnList": [...],

                        "visibleUnlockedUnitList": [...],

                        "result": true
                    }
                 */

                if (fResult) {
                    // Each getJSONArray throws JSONException if its key is absent. A reply lacking
                    // only the learn list therefore still has its favorites passed on before the
                    // result turns false.
                    JSONArray jsonWordFavoritesArr = js.getJSONArray("visibleWordFavoritesList");
                    DianbaoApplication.wordFavoritesDataSource.ParseJsonWordFavoritesList(jsonWordFavoritesArr);

                    JSONArray jsonWordLearnArr = js.getJSONArray("visibleWordLearnList");
                    DianbaoApplication.wordLearnDataSource.ParseJsonWordLearnList(jsonWordLearnArr);

                    JSONArray jsonUnlockedUnitArr = js.getJSONArray("visibleUnlockedUnitList");
                    DianbaoApplication.unlockedUnitDataSource.ParseJsonUnitUnlockedList(jsonUnlockedUnitArr);
                }



            } catch (JSONException e) {
                e.printStackTrace();
                fResult = false;
            } catch (ParseException e) {
                // ParseException is declared by the data-source parse calls, since building the
                // JSONObject throws only JSONException.
                e.printStackTrace();
                fResult = false;
            }
        }

        bundle.putBoolean("result", fResult);

        return bundle;
    }

}
