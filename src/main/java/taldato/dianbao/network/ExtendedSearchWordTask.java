/*
 * Runs a word library search on a background thread using parameters restored from a bundle, then
 * posts the result list to the main handler with code 104. When isLimit is set, it does one
 * limited extended search. Otherwise it can first fetch word-learning records filtered by the
 * known-status parameter (when isTotalWord is set) and append them after the library hits. It
 * posts only when the task was not cancelled. The page data manager receives the size of the
 * learning-record list, not of the merged list.
 */
package taldato.dianbao.network;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import taldato.dianbao.db.WordExtendedRecordStruct;
import taldato.dianbao.taldato.DianbaoApplication;
import taldato.dianbao.state.ExtendedSearchParams;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.state.WordPageDataManager;

import java.util.ArrayList;

public class ExtendedSearchWordTask  extends BaseAsyncTask
{
    ArrayList<WordExtendedRecordStruct> resultArr = new ArrayList<WordExtendedRecordStruct>();
    /**
     * Starts empty, so when isTotalWord is false the addAll below adds nothing and the reported
     * size is 0.
     */
    ArrayList<WordExtendedRecordStruct> resultArr1 = new ArrayList<WordExtendedRecordStruct>();
    ExtendedSearchParams extendedSearchParams = new ExtendedSearchParams();

    //查询参数 -> 状态参数需要查询全部单词库，得到状态
    @Override
    public Long doInBackground(Bundle... args)
    {
        // Replaces the default instance created at the field declaration.
        extendedSearchParams       = ExtendedSearchParams.restoreFromArguments(args[0]);
        boolean isTotalWord        = args[0].getBoolean("isTotalWord", false);
        boolean isSearch           = args[0].getBoolean("isSearch", false);
        String library             = args[0].getString("library");
        // getBoolean without a default yields false for an absent key, so a missing isLimit takes
        // the click-to-search branch.
        boolean isLimit            = args[0].getBoolean("isLimit");

        String query = extendedSearchParams.query;
        if (isLimit){//动态搜索
            // The limited branch always passes true as the search flag, whereas the other branch
            // passes isSearch through.
            resultArr = DianbaoApplication.wordLibraryDataSource.SearchWordExtended(true, extendedSearchParams, UserManager.getInstance().getCurrentUserName(),library,isLimit);
        }else {//点击库搜索
            //根据状态取录像单词
            Log.e("lamofragments","查询单个分类单词  5 ");

            if (isTotalWord){
                //查询状态
                resultArr1 =  DianbaoApplication.wordLearnDataSource.getMovieWordLearnList(null,null,false,extendedSearchParams.wordKnownStatus, extendedSearchParams);

            }

            resultArr = DianbaoApplication.wordLibraryDataSource.SearchWordExtended(isSearch, extendedSearchParams, UserManager.getInstance().getCurrentUserName(),library,false);
            Log.e("lamofragments","查询单个分类单词         "+resultArr.size());
            // Learning records go after the library records: for example, 10 library hits plus 3
            // learning records give 13 entries, with the three at the end.
            resultArr.addAll(resultArr1);
            Log.e("lamofragments","查询单个分类单词         "+resultArr.size());
        }
        // Returns 1 when cancelled, so onPostExecute skips posting.
        return isCancelled()?1L:0L;
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
    }

    @Override
    protected void onPostExecute(Long result)
    {
        if(result == 0) {
            Message completeMessage = DianbaoApplication.mainHandler.obtainMessage(104, resultArr);
            // Uses the size of resultArr1, for example 3 in the case above, not the merged 13.
            WordPageDataManager.getInstance().setLibrarySearchResultSize(resultArr1.size());
            completeMessage.sendToTarget();
        }
    }
}
