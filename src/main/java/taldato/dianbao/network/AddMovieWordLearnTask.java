/*
 * Background task that records learning data for every word collected from a movie's subtitles,
 * stamping each word with the movie name, the current user and the time of that update.
 */
package taldato.dianbao.network;

import android.os.Bundle;

import taldato.dianbao.bean.SubtitleStruct;
import taldato.dianbao.taldato.DianbaoApplication;
import taldato.dianbao.state.UserManager;

import java.util.ArrayList;
import java.util.Date;

public class AddMovieWordLearnTask extends BaseAsyncTask{

    @Override
    public void OuterPublishProgress(float progress)
    {
        super.OuterPublishProgress(progress);
    }

    private ArrayList<SubtitleStruct.MediaWord> mInterimMediaWordList;
    private String movieName;

    public AddMovieWordLearnTask(ArrayList<SubtitleStruct.MediaWord> interimMediaWordList,String movieName){
        this.movieName=movieName;
        mInterimMediaWordList=interimMediaWordList;
    }
    @Override
    protected Long doInBackground(Bundle... params) {
        // Each word gets its own new Date, so the stamps can differ across a long list; an empty
        // list writes nothing.
        int size=mInterimMediaWordList.size();
        for(int i=0;i<size;i++){
            DianbaoApplication.wordLearnDataSource.updateMovieWordLearnData(mInterimMediaWordList.get(i), movieName, UserManager.getInstance().getCurrentUserName(),new Date());
        }
        // BaseAsyncTask returns null here, and the overridden callbacks only call through, so
        // nothing is reported when the task finishes.
        return super.doInBackground(params);
    }

    @Override
    protected void onPostExecute(Long aLong) {
        super.onPostExecute(aLong);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }
}
