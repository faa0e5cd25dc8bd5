/*
 * Gathers what is shown for one word on a background thread: whether the user has it in favorites,
 * the word with its sentences, and two comment lists. It then posts them together to the main
 * handler with code 110 unless cancelled. The word id, text and user name are fixed at
 * construction, and the bundle arguments are not read.
 */
package taldato.dianbao.network;

import android.os.Bundle;
import android.os.Message;

import taldato.dianbao.db.WordCommentDataSource;
import taldato.dianbao.taldato.DianbaoApplication;
import taldato.dianbao.taldato.MainActivity;
import taldato.dianbao.state.realmrelated.WordWithSentencesStruct;

import java.util.ArrayList;

public class RequestWordTask extends BaseAsyncTask
{
    /**
     * Passed as the message object; its fields hold null, false and empty lists until
     * doInBackground fills them.
     */
    public static class ResultStruct {
        public WordWithSentencesStruct wordWithSentences = null;
        public boolean favoritesStatus = false;
        public ArrayList<WordCommentDataSource.WordComment> wordCommentList = new ArrayList<WordCommentDataSource.WordComment>();
        public ArrayList<WordCommentDataSource.WordComment> wordMemoryWaysList = new ArrayList<WordCommentDataSource.WordComment>();
    }

    int wordId = 0;
    String word = "";
    String userName = "";
    ResultStruct resultStruct = new ResultStruct();


    //查询参数
    public RequestWordTask(int wordId, String word, String userName)
    {
        this.wordId = wordId;
        this.word = word;
        this.userName = userName;
    }

    @Override
    public Long doInBackground(Bundle... args)
    {
        resultStruct.favoritesStatus = DianbaoApplication.wordFavoritesDataSource.WordIsInFavorites(userName, wordId);
        resultStruct.wordWithSentences = MainActivity.getInstance().GetWordWithSentences(word, wordId, this);
        // The second argument selects the list: 0 fills wordCommentList and 1 fills
        // wordMemoryWaysList.
        resultStruct.wordCommentList = DianbaoApplication.wordCommentDataSource.GetComments(wordId, 0);
        resultStruct.wordMemoryWaysList = DianbaoApplication.wordCommentDataSource.GetComments(wordId, 1);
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
            Message completeMessage = DianbaoApplication.mainHandler.obtainMessage(110, resultStruct);
            completeMessage.sendToTarget();
        }
    }
}
