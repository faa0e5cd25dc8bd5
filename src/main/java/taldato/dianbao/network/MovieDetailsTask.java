/*
 * Fetches movie details for each URL in a list with one HTTP GET at a time, and publishes the
 * growing map from URL to details after each one. getMoveDetails reads the response through
 * PerformHttpGetRequest and takes the detailMovie value from the JSON. Gson turns that value into
 * MoveDetails, and an empty object is used when parsing fails. The same map instance is published
 * each time and is cleared at the start of a run.
 */
package taldato.dianbao.network;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import taldato.dianbao.bean.MoveDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MovieDetailsTask extends AsyncTask<ArrayList<String>, HashMap<String, MoveDetails>, Long> {

    private MoveDetails moveDetails;
    /**
     * Shared across progress updates, so a receiver holding it sees later entries added to the
     * same object.
     */
    HashMap<String, MoveDetails> moveDetailsHashMap = new HashMap<>();
    @Override
    protected Long doInBackground(ArrayList<String>... params) {
        ArrayList<MoveDetails> moveDetailsList= new ArrayList<>();
        // Each entry is used directly as the request URL and as the map key; a duplicate entry
        // overwrites the earlier value.
        ArrayList<String> moveIdList = params[0];
        moveDetailsHashMap.clear();
        for (int i = 0; i < moveIdList.size(); i++) {
            moveDetails = getMoveDetails(moveIdList.get(i));
            moveDetailsHashMap.put(moveIdList.get(i),moveDetails);
            // Publishes after every entry: with three URLs, progress fires three times with 1, 2
            // and 3 mapped items.
            publishProgress(moveDetailsHashMap);
        }
        // Returns null, so onPostExecute receives null rather than a Long.
        return null;
    }

    /*
     * 视频信息
     */
    public MoveDetails getMoveDetails(String moveidUrl) {
        // An empty string comes back on a bad URL, an I/O error or cancellation; parsing it throws
        // JSONException, which leaves the empty default object.
        String result = PerformHttpGetRequest(moveidUrl, this);
        MoveDetails moveDetails = new MoveDetails();
        try {
            JSONObject jsonObjet = new JSONObject(result);
            // The detailMovie value is read as a string and then parsed a second time by Gson.
            String detailMovie = jsonObjet.getString("detailMovie");
            Gson gson = new Gson();
            moveDetails = gson.fromJson(detailMovie,new TypeToken<MoveDetails>(){}.getType());
            // If Gson yields null, this toString throws, and the Throwable handler replaces the
            // result with an empty object.
            Log.i("movieDetails",moveDetails.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // Any other parse failure is logged and an empty details object is returned
            Log.e("movieDetails", "Failed to parse movie details", e);
            if (moveDetails == null) {
                moveDetails = new MoveDetails();
            }
        }
        return moveDetails;
    }

    // Perform HTTP Request
    private String PerformHttpGetRequest(String url, MovieDetailsTask task) {
        String result = "";
        // Create URL和HttpUrlConnection
        URL requestUrl = null;
        try {
            requestUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if(requestUrl != null) {
            try {
                HttpURLConnection urlConnection = (HttpURLConnection)requestUrl.openConnection();
                try {
                    // Read contents
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String inputLine;
                    StringBuilder resultBuilder = new StringBuilder();
                    while ((inputLine = in.readLine()) != null) {
                        resultBuilder.append(inputLine);
                        // Return on task cancelled
                        if(task.isCancelled()) {
                            return "";
                        }
                    }

                    result = resultBuilder.toString();
                    in.close();
                } finally {
                    urlConnection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }


    @Override
    protected void onProgressUpdate(HashMap<String, MoveDetails>... values) {
        super.onProgressUpdate(values);
    }
}
