/*
 * Holds the word page's state in one shared instance: the current search results, the index of the
 * selected result, and the detail fetched for that word. Selecting or paging through results drops
 * the cached detail and starts background tasks on AsyncTask's thread pool executor. The fetched
 * detail is stored through UpdateWord, and the getters read clip, sentence and timing data from
 * it, returning empty defaults while it is null. Status, favourite, history and comment changes
 * are sent as tasks for the current user name. Methods that index searchResultArr with
 * searchResultPos need a valid selection first, because -1 throws.
 */
package taldato.dianbao.state;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import taldato.dianbao.bean.SubtitleStruct;
import taldato.dianbao.db.WordCommentDataSource;
import taldato.dianbao.db.WordExtendedRecordStruct;
import taldato.dianbao.db.WordLibraryDataSource;
import taldato.dianbao.db.WordLibraryRecordStruct;
import taldato.dianbao.taldato.DianbaoApplication;
import taldato.dianbao.network.AddMovieWordLearnTask;
import taldato.dianbao.network.AddWordToHistoryTask;
import taldato.dianbao.network.ChangeFavoritesTask;
import taldato.dianbao.network.ChangeWordStatusTask;
import taldato.dianbao.network.RequestWordTask;
import taldato.dianbao.state.realmrelated.SentencesStruct;

import java.util.ArrayList;
import java.util.Date;

public class WordPageDataManager {
    /**
     * Created on the first getInstance call and then reused for the life of the process.
     */
    static WordPageDataManager instance = null;

    /**
     * The pending detail request, if any; a new request cancels and replaces it, and UpdateWord
     * clears it.
     */
    RequestWordTask requestWordTask = null;
    /**
     * Detail for the selected word; null means not loaded yet, which the getters below turn into
     * empty values and MovieShouldShowProgressBar turns into true.
     */
    RequestWordTask.ResultStruct wordResultStruct = null;
    /**
     * Index into searchResultArr of the selected word; -1 means none, and it is reset to -1
     * whenever the list is cleared or replaced.
     */
    public int searchResultPos = -1;
    public ArrayList<WordExtendedRecordStruct> searchResultArr = new ArrayList<>();
    /**
     * Kept apart from searchResultArr.size(): only setLibrarySearchResultSize changes it, so the
     * two need not match.
     */
    int size = 0;//库页 搜索到的单词有几个

    // 整个库有几个单词
    WordLibraryDataSource.LibraryCountStruct libraryCount = new WordLibraryDataSource.LibraryCountStruct();


    public static WordPageDataManager getInstance() {
        if (instance == null) {
            instance = new WordPageDataManager();
        }
        return instance;
    }

    /**
     * Needs searchResultPos inside searchResultArr, otherwise get throws. Starts the comment and
     * memory-way loads, then replaces any pending detail request; cancel(false) does not interrupt
     * a running task, but AsyncTask then calls onCancelled instead of onPostExecute.
     */
    public void RequestCurrentWord() {
        UserManager.getInstance().StartGetCommentsTask(searchResultArr.get(searchResultPos).id);
        UserManager.getInstance().StartGetMemoryWaysTask(searchResultArr.get(searchResultPos).id);

        if(requestWordTask != null) {
            requestWordTask.cancel(false);
            requestWordTask = null;
        }

        requestWordTask = new RequestWordTask(searchResultArr.get(searchResultPos).id,
                                              searchResultArr.get(searchResultPos).word,
                                              UserManager.getInstance().getCurrentUserName());
        requestWordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same sequence for an explicit id and word, so it works without a selected result and leaves
     * searchResultPos unchanged.
     */
    public void RequestCurrentWord(String word,int wordId) {
        UserManager.getInstance().StartGetCommentsTask(wordId);
        UserManager.getInstance().StartGetMemoryWaysTask(wordId);

        if(requestWordTask != null) {
            requestWordTask.cancel(false);
            requestWordTask = null;
        }

        requestWordTask = new RequestWordTask(wordId, word,
                UserManager.getInstance().getCurrentUserName());
        requestWordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stores the fetched detail and drops the finished request, so the next request has nothing to
     * cancel.
     */
    public void UpdateWord(RequestWordTask.ResultStruct newWordResultStruct) {
        wordResultStruct = newWordResultStruct;

        requestWordTask = null;
    }

    public RequestWordTask.ResultStruct getWordWithSentences() {
        return wordResultStruct;
    }

    /**
     * The old index and detail would refer to the previous list, so both are reset along with it.
     */
    public void ClearSearchResult() {
        searchResultPos = -1;
        searchResultArr.clear();
        wordResultStruct = null;
    }

    /**
     * Copies into the existing list, so anyone holding the list from getSearchResultArr sees the
     * new content. Passing searchResultArr itself would leave it empty, since clear runs before
     * addAll.
     */
    public void UpdateSearchResult(ArrayList<WordExtendedRecordStruct> newSearchResultArr) {
        searchResultPos = -1;
        searchResultArr.clear();
        searchResultArr.addAll(newSearchResultArr);
        wordResultStruct = null;
    }

    public ArrayList<WordExtendedRecordStruct> getSearchResultArr() {
        // Returns null rather than an empty list, so callers must null-check; a non-empty result
        // is the live list, not a copy.
        return searchResultArr.size() > 0 ? searchResultArr : null;
    }

    public int getSearchResultSize() {
        return searchResultArr.size();
    }

    public void setLibrarySearchResultSize(int size){//设置库页搜索到的单词数
        this.size = size;
    }
    public int getLibrarySearchResultSize(){//获取库页搜索到的单词数
        return size;
    }

    public WordExtendedRecordStruct getSearchResultItem(int i) {
        // Only the empty case returns null; an index outside a non-empty list throws.
        if(searchResultArr == null || searchResultArr.size() == 0) {
            return null;
        } else {
            return searchResultArr.get(i);
        }
    }

    public WordExtendedRecordStruct GetCurrentSearchResultItem() {
        // Throws when nothing is selected (position -1).
        return searchResultArr.get(searchResultPos);
    }

    public void ChangeSearchResultStatus(int position, int status, boolean isMovie) {
        // The local status changes first so the list shows it at once, then the task sends the
        // record, the status, the current time and the movie flag.
        searchResultArr.get(position).status = status;

        ChangeWordStatusTask task = new ChangeWordStatusTask(UserManager.getInstance()
                .getCurrentUserName(), searchResultArr.get(position), status, new Date(),isMovie);

        Log.e("tablewordlearn","     "+searchResultArr.get(position).word);

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void ChangeCurrentSearchResultStatus(int status) {
        // Always sends the movie flag as false.
        ChangeSearchResultStatus(searchResultPos, status, false);
    }

    public void SelectSearchResult(int position) {
        // Drops the old detail so getters report "not loaded"; it does not start the detail
        // request itself, RequestCurrentWord does. It also records the word in history with the
        // current time.
        searchResultPos = position;
        wordResultStruct = null;

        AddWordToHistoryTask task = new AddWordToHistoryTask(UserManager.getInstance().getCurrentUserName(),
                searchResultArr.get(position).id, new Date());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void AddCommentToCurrentWord(String comment, int commentType) {
        // 类型 1 为记忆方法，其余为评论
        if(commentType == 1 ) {
            UserManager.getInstance().AddWordMemoryWayUsingLastCredentials(
                    searchResultArr.get(searchResultPos).id, comment);
        } else {
            UserManager.getInstance().AddWordCommentUsingLastCredentials(
                    searchResultArr.get(searchResultPos).id, comment);
        }
    }

    public String getSelectedWord() {
        // An out-of-range position yields "" here and 0 in GetSelectedWordId instead of throwing.
        return (searchResultPos >= 0 && searchResultPos < searchResultArr.size() ) ?
                searchResultArr.get(searchResultPos).word : "";
    }

    public int GetSelectedWordId() {
        return (searchResultPos >= 0 && searchResultPos < searchResultArr.size() ) ?
                searchResultArr.get(searchResultPos).id : 0;
    }

    public boolean SelectedWordIsFirst() {
        // With no selection (-1) this is true. For an empty list both checks are true: -1 <= 0,
        // and -1 >= 0 - 1.
        return (searchResultPos <= 0);
    }

    public boolean SelectedWordIsLast() {
        return (searchResultPos >= searchResultArr.size() - 1);
    }

    public ArrayList<WordCommentDataSource.WordComment> GetCommentList(int commentType) {
        // Type 0 reads comments and any other value reads memory ways, the reverse of
        // AddCommentToCurrentWord, where 1 means memory way; so type 2 reads memory ways here but
        // adds a comment there.
        if( wordResultStruct == null ) {
            return new ArrayList<WordCommentDataSource.WordComment>();
        } else  if (commentType == 0){
            return wordResultStruct.wordCommentList;
        } else {
            return wordResultStruct.wordMemoryWaysList;
        }
    }

    public int GetMovieCount() {
        // Reads wordWithSentences without a null check, so a loaded detail is assumed to carry it.
        if( wordResultStruct == null || wordResultStruct.wordWithSentences.wordClipArr == null ) {
            return 0;
        } else {
            return wordResultStruct.wordWithSentences.wordClipArr.size();
        }
    }

    public boolean GetCurrentWordFavoritesStatus() {
        if( wordResultStruct == null ) {
            return false;
        } else {
            return wordResultStruct.favoritesStatus;
        }
    }

    public void ChangeCurrentWordFavoritesStatus(boolean checked) {
        // The local flag changes only when a detail is loaded, but the task is sent either way and
        // needs a valid selection.
        if( wordResultStruct != null) {
            wordResultStruct.favoritesStatus = checked;
        }
        ChangeFavoritesTask task = new ChangeFavoritesTask(UserManager.getInstance()
                .getCurrentUserName(), searchResultArr.get(searchResultPos).id, checked);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
        // 在搜索结果中往后翻
    public void MoveToNextSearchResult() {
        // Stops at the last index: with 5 results and position 4, 4 < 4 is false and nothing
        // happens. Otherwise it advances, drops the old detail and fetches the new one; unlike
        // SelectSearchResult it adds no history entry.
        if(searchResultPos < searchResultArr.size() - 1) {
            searchResultPos++;
            wordResultStruct = null;
            RequestCurrentWord();
        }
    }

    public void MoveToPrevSearchResult() {
        // Position 0 or -1 stays put; otherwise it steps back and refetches.
        if(searchResultPos > 0) {
            searchResultPos--;
            wordResultStruct = null;
            RequestCurrentWord();
        }
    }

    public String GetMovieNameAtPos(int pos) {
        // Only pos >= size falls back to ""; pos must be non-negative. The same guard is used by
        // the clip getters below.
        if( wordResultStruct != null &&
                wordResultStruct.wordWithSentences.wordClipArr != null &&
                wordResultStruct.wordWithSentences.wordClipArr.size() > pos) {

            return wordResultStruct.wordWithSentences.wordClipArr.get(pos).wordClip.getMovieName();
        } else {
            return "";
        }
    }

    public int GetSentenceIdxAtPos(int pos) {
        if( wordResultStruct != null &&
                wordResultStruct.wordWithSentences.wordClipArr != null &&
                wordResultStruct.wordWithSentences.wordClipArr.size() > pos) {

            return wordResultStruct.wordWithSentences.wordClipArr.get(pos).wordClip.getSentenceIdx();
        } else {
            return 0;
        }
    }

    /**
     * Returns the selected base word followed by each non-empty form in fixed order: plural, third
     * person, past simple, present participle, past participle, comparative, superlative. For
     * "run" with only thirdPers "runs" set, the result is ["run", "runs"].
     */
    public ArrayList<String> GetPossibleWordForms(int pos) {
        ArrayList<String> possibleWordForms = new ArrayList<>();

        WordLibraryRecordStruct wordLibraryRecordStruct = searchResultArr.get(searchResultPos);

        possibleWordForms.add(wordLibraryRecordStruct.word);

        if( wordLibraryRecordStruct.plural != null && wordLibraryRecordStruct.plural.length() > 0 ) {
            possibleWordForms.add(wordLibraryRecordStruct.plural);
        }

        if( wordLibraryRecordStruct.thirdPers != null && wordLibraryRecordStruct.thirdPers.length() > 0 ) {
            possibleWordForms.add(wordLibraryRecordStruct.thirdPers);
        }

        if( wordLibraryRecordStruct.pastSimple != null && wordLibraryRecordStruct.pastSimple.length() > 0 ) {
            possibleWordForms.add(wordLibraryRecordStruct.pastSimple);
        }

        if( wordLibraryRecordStruct.presentParticiple != null &&
                wordLibraryRecordStruct.presentParticiple.length() > 0 ) {
            possibleWordForms.add(wordLibraryRecordStruct.presentParticiple);
        }

        if( wordLibraryRecordStruct.pastParticiple != null &&
                wordLibraryRecordStruct.pastParticiple.length() > 0 ) {
            possibleWordForms.add(wordLibraryRecordStruct.pastParticiple);
        }

        if( wordLibraryRecordStruct.comparative != null && wordLibraryRecordStruct.comparative.length() > 0 ) {
            possibleWordForms.add(wordLibraryRecordStruct.comparative);
        }

        if( wordLibraryRecordStruct.superlative != null && wordLibraryRecordStruct.superlative.length() > 0 ) {
            possibleWordForms.add(wordLibraryRecordStruct.superlative);
        }

        return possibleWordForms;
    }

    public SentencesStruct getFirstSentenceOf1(int pos) {
        if( wordResultStruct != null &&
                wordResultStruct.wordWithSentences.wordClipArr != null &&
                wordResultStruct.wordWithSentences.wordClipArr.size() > pos) {

            return wordResultStruct.wordWithSentences.wordClipArr.get(pos).sentence1;
        } else {
            // A fresh empty SentencesStruct is returned instead of null, so callers can read it
            // without checks.
            return new SentencesStruct();
        }
    }

    public SentencesStruct getSentenceOf3(int pos, int sentence) {
        if( wordResultStruct != null &&
                wordResultStruct.wordWithSentences.wordClipArr != null &&
                wordResultStruct.wordWithSentences.wordClipArr.size() > pos) {

            // The sentence index is not checked against sentence3's size.
            return wordResultStruct.wordWithSentences.wordClipArr.get(pos).sentence3.get(sentence);
        } else {
            return new SentencesStruct();
        }
    }

    public int GetMsToClearSentence1(int pos) {
        if( wordResultStruct != null &&
                wordResultStruct.wordWithSentences.wordClipArr != null &&
                wordResultStruct.wordWithSentences.wordClipArr.size() > pos) {

            // Length of the first of the three sentences: start 12000 and end 15500 gives 3500 ms.
            return wordResultStruct.wordWithSentences.wordClipArr.get(pos).sentence3.get(0).getTimeEndMS() -
                    wordResultStruct.wordWithSentences.wordClipArr.get(pos).sentence3.get(0).getTimeStartMS();
        } else {
            return 0;
        }
    }

    public int GetMsToStartSentence2(int pos) {
        if( wordResultStruct != null &&
                wordResultStruct.wordWithSentences.wordClipArr != null &&
                wordResultStruct.wordWithSentences.wordClipArr.size() > pos) {

            // Offset from the first sentence's start to the second's: 12000 and 16000 gives 4000.
            // The offsets below also count from the first start, and need two or three entries in
            // sentence3.
            return wordResultStruct.wordWithSentences.wordClipArr.get(pos).sentence3.get(1).getTimeStartMS() -
                    wordResultStruct.wordWithSentences.wordClipArr.get(pos).sentence3.get(0).getTimeStartMS();
        } else {
            return 0;
        }
    }

    public int GetMsToClearSentence2(int pos) {
        if( wordResultStruct != null &&
                wordResultStruct.wordWithSentences.wordClipArr != null &&
                wordResultStruct.wordWithSentences.wordClipArr.size() > pos) {

            // End of the second sentence measured from the first start: 18500 - 12000 = 6500.
            return wordResultStruct.wordWithSentences.wordClipArr.get(pos).sentence3.get(1).getTimeEndMS() -
                    wordResultStruct.wordWithSentences.wordClipArr.get(pos).sentence3.get(0).getTimeStartMS();
        } else {
            return 0;
        }
    }

    public int GetMsToStartSentence3(int pos) {
        if( wordResultStruct != null &&
                wordResultStruct.wordWithSentences.wordClipArr != null &&
                wordResultStruct.wordWithSentences.wordClipArr.size() > pos) {

            // Start of the third sentence measured from the first start, so sentence3 needs at
            // least three entries.
            return wordResultStruct.wordWithSentences.wordClipArr.get(pos).sentence3.get(2).getTimeStartMS() -
                    wordResultStruct.wordWithSentences.wordClipArr.get(pos).sentence3.get(0).getTimeStartMS();
        } else {
            return 0;
        }
    }

    public int GetWordClipArrSize() {
        // Same result as GetMovieCount.
        if( wordResultStruct != null &&
                wordResultStruct.wordWithSentences.wordClipArr != null ) {

            return wordResultStruct.wordWithSentences.wordClipArr.size();
        } else {
            return 0;
        }
    }

    public String GetMovieTitle(int pos) {
        if( wordResultStruct != null &&
                wordResultStruct.wordWithSentences.wordClipArr != null &&
                wordResultStruct.wordWithSentences.wordClipArr.size() > pos ) {

            return wordResultStruct.wordWithSentences.wordClipArr.get(pos).wordClip.getMovieTitle();
        } else {
            return "";
        }
    }

    public boolean MovieShouldShowProgressBar() {
        // Stays true when a loaded detail has no clip list.
        if( wordResultStruct == null ||
                wordResultStruct.wordWithSentences.wordClipArr == null ) {

            return true;
        } else {
            return false;
        }
    }

    public boolean WordClipLoaded() {
        // True once any detail is stored, even with no clips, unlike MovieShouldShowProgressBar.
        if( wordResultStruct == null ) {

            return false;
        } else {
            return true;
        }
    }

    public void addMovieWordLearn(ArrayList<SubtitleStruct.MediaWord> mInterimMediaWordList,String movieName){
        // Runs on its own and does not read or change the search state.
        AddMovieWordLearnTask addMovieWordLearnTask = new AddMovieWordLearnTask(mInterimMediaWordList,movieName);
        addMovieWordLearnTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setLibraryCountStruct(WordLibraryDataSource.LibraryCountStruct libraryCount){
        // Replaces the count, then posts message code 110110 with no object to the application's
        // main handler so it can react on that handler's thread.
        this.libraryCount=libraryCount;
        Message completeMessage=DianbaoApplication.mainHandler.obtainMessage(110110,null);
        completeMessage.sendToTarget();
    }
    /**
     * Starts as an empty struct rather than null, so callers get an object before the first set.
     */
    public WordLibraryDataSource.LibraryCountStruct getLibraryCountStruct(){
        return libraryCount;
    }

}
