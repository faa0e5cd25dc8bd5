/*
 * Base AsyncTask that takes Bundle arguments and returns a Long, with a slot for an after-task
 * action; its own background step only returns 0.
 */
package taldato.dianbao.network;

import android.os.AsyncTask;
import android.os.Bundle;

import taldato.dianbao.state.aftertaskactions.AfterTaskActionInterface;

public class HttpAsyncTask extends AsyncTask<Bundle, Integer, Long>
{
    public AfterTaskActionInterface afterTaskAction = null;

    @Override
    protected Long doInBackground(Bundle... args)
    {
        return 0L;
    }
}
