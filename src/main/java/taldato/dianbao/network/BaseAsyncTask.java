/*
 * Base for the app's background tasks: parameters are Bundles, progress is an integer percent and
 * results are Long. Progress is kept as a fraction from 0 to 1 that only grows.
 */
package taldato.dianbao.network;

import android.os.AsyncTask;
import android.os.Bundle;

public class BaseAsyncTask extends AsyncTask<Bundle, Integer, Long> {
    private float currentProgress=0.00f;
    //使得最新的publishProgress大于上一条
    public void OuterPublishProgress(float progress)
    {
        // Smaller or equal values are dropped; for example, 0.3 followed by 0.2 publishes only 30.
        if(progress>currentProgress){
            currentProgress=progress;
            publishProgress((int)(currentProgress*100));
        }
    }

    public void OuterPublishMoreProgress(){
        // Closes 5% of the remaining gap: from 0.6 it becomes 0.62 and publishes 62, approaching 1
        // without reaching it.
        float valueToAdd=(1-currentProgress)*0.05f;
        currentProgress+=valueToAdd;
        publishProgress((int)(currentProgress*100));
    }

    public void OuterPublishLittleMoreProgress(){
        // Same idea with 1%: 0.6 becomes 0.604, which truncates to 60.
        float valueToAdd=(1-currentProgress)*0.01f;
        currentProgress+=valueToAdd;
        publishProgress((int)(currentProgress*100));
    }

    @Override
    protected Long doInBackground(Bundle... params) {
        return null;
    }
}
