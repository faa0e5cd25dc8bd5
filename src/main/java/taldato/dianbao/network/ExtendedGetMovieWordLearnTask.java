/*
 * Loads word-learning records for one movie on a background thread and hands them to the main
 * handler with message code 104. The number of entries in the argument bundle picks the query. A
 * bundle with exactly three entries uses the three-string lookup. A bundle of any other size
 * restores ExtendedSearchParams and uses the five-argument lookup. The list size is stored in
 * WordPageDataManager before the message is sent.
 */
package taldato.dianbao.network;

import android.os.Bundle;
import android.os.Message;

import taldato.dianbao.db.WordExtendedRecordStruct;
import taldato.dianbao.taldato.DianbaoApplication;
import taldato.dianbao.state.ExtendedSearchParams;
import taldato.dianbao.state.WordPageDataManager;

import java.util.ArrayList;

public class ExtendedGetMovieWordLearnTask extends BaseAsyncTask {
    /**
     * Written on the worker thread in doInBackground and read on the main thread in onPostExecute,
     * which relies on AsyncTask running them in that order.
     */
    ArrayList<WordExtendedRecordStruct> resultArr;

    ArrayList<String>   wordList = null;
    public ExtendedGetMovieWordLearnTask(ArrayList<String> temp){
        wordList = temp;
    }

    public ExtendedGetMovieWordLearnTask(){
        wordList = null;
    }

    protected Long doInBackground(Bundle... args) {
        Bundle params = args[0];
        // The entry count, not a flag, selects the branch: a bundle holding only wordList, library
        // and movieId has three entries.
        if(args[0].size() == 3) {
            resultArr = DianbaoApplication.wordLearnDataSource.getMovieWordLearnList(params.getString("wordList"), params.getString("library"), params.getString("movieId"));
        } else {
            ExtendedSearchParams extendedSearchParams = ExtendedSearchParams.restoreFromArguments(params);
            // Absent keys fall back to movieId "64", no first library, isWord false and status -1.
            resultArr = DianbaoApplication.wordLearnDataSource.getMovieWordLearnList(params.getString("movieId", "64"), params.getString("firstLibrary", null), params.getBoolean("isWord", false), params.getInt("status", -1), extendedSearchParams);
        }

        return super.doInBackground(args);
    }

    protected void onPostExecute(Long result) {
        Message completeMessage = DianbaoApplication.mainHandler.obtainMessage(104, resultArr);
        // Stored before sendToTarget, so the count is already set when the handler processes
        // message 104.
        WordPageDataManager.getInstance().setLibrarySearchResultSize(resultArr.size());
        completeMessage.sendToTarget();
        super.onPostExecute(result);
    }
}
