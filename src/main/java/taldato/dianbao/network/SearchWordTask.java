/*
 * Searches one word library for a query on a background thread and, unless cancelled, posts the
 * matching records to the main handler with message code 102.
 */
package taldato.dianbao.network;

import android.os.Bundle;
import android.os.Message;

import taldato.dianbao.db.WordLibraryRecordStruct;
import taldato.dianbao.taldato.DianbaoApplication;

import java.util.ArrayList;

public class SearchWordTask extends BaseAsyncTask
{
    ArrayList<WordLibraryRecordStruct> resultArr = new ArrayList<>();

    //查询参数 （查询内容，library）
    @Override
    public Long doInBackground(Bundle... args)
    {
        String query = args[0].getString("query");
        // getInt gives 0 when libraryId is absent, and getString gives null when query is absent.
        int libraryId = args[0].getInt("libraryId");

        resultArr = DianbaoApplication.wordLibraryDataSource.SearchWord(query, libraryId);

        // A result of 1 marks cancellation, so onPostExecute posts nothing.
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
            Message completeMessage = DianbaoApplication.mainHandler.obtainMessage(102, resultArr);
            completeMessage.sendToTarget();
        }
    }
}
