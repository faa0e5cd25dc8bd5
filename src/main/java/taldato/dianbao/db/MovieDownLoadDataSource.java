/*
 * Keeps movie download tasks in the movie_download table, one row per movieId. InsertOrUpdataDB
 * upserts a task, queryAllMovieDB loads every row into MovieDownLoadTask objects, and delMovieDB
 * removes rows by movieId. Each of these three gets a database from the shared helper, which takes
 * its semaphore permit, and ends with dbHelper.close() to give the permit back. InsertOrUpdata and
 * queryMovieDB work on a database the caller already opened, and they close nothing.
 */
package taldato.dianbao.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import taldato.dianbao.bean.MovieDownLoadTask;

import java.util.ArrayList;

public class MovieDownLoadDataSource {

    private MainDbSqliteHelper dbHelper = null;

    /**
     * The context is not kept; only the shared helper is used.
     */
    public MovieDownLoadDataSource(Context context, MainDbSqliteHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Any exception from the upsert is logged and swallowed, so callers get no sign of failure.
     */
    public void InsertOrUpdataDB(MovieDownLoadTask movieDownLoadTask)
    {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        try {
            InsertOrUpdata(database, movieDownLoadTask);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.e("exceptionInsert",ex.getMessage());
        }
        finally
        {
            // Runs on every path so the helper's permit is released; skipping it would leave every
            // later getter blocked.
            dbHelper.close();
            database.close();
        }
    }

    public void InsertOrUpdata(SQLiteDatabase database,MovieDownLoadTask movieDownLoadTask)
    {
        if (database != null) {


            ContentValues cv = new ContentValues();
            cv.put("movieId",movieDownLoadTask.getMovieId());
            cv.put("moviename",movieDownLoadTask.getName());
            cv.put("imageurl",movieDownLoadTask.getImageUrl());
            cv.put("moviestate",movieDownLoadTask.getState());
            cv.put("movieprogress",movieDownLoadTask.getProgress());
            cv.put("movieUrl",movieDownLoadTask.getMovieUrl());
            // Checks for the row first because movieId is the primary key and inserting a second
            // row with the same id would fail. For a task with id m1 already stored, the row is
            // updated; otherwise a new row is inserted.
            boolean isHas = false ;
            isHas = queryMovieDB(database,movieDownLoadTask.getMovieId());
            Log.e("添加更新数据了","添加数据录aaaa");
            if(isHas)
            {
                database.update(MainDbSqliteHelper.TABLE_MOVIEDOWNDLE_HISTORY,cv,"movieId=?",new String[]{movieDownLoadTask.getMovieId()});
            }
            else
            {
                database.insert(MainDbSqliteHelper.TABLE_MOVIEDOWNDLE_HISTORY,null,cv);
            }
        }
    }

    public boolean queryMovieDB(SQLiteDatabase database, String movieId)
    {
        boolean isHasData = false;
        // Only moviename is fetched because just the row count matters; the result is true when
        // one or more rows match.
        Cursor resultCursor = database.query(MainDbSqliteHelper.TABLE_MOVIEDOWNDLE_HISTORY,
                new String[]{"moviename"},
                "movieId" + "=?", new String[]{movieId},
                null,
                null,
                null,
                null);
        if(resultCursor != null)
        {
            if(resultCursor.getCount() > 0)
            {
                isHasData = true ;
            }
            resultCursor.close();
        }
        return isHasData;
    }

    public ArrayList<MovieDownLoadTask> queryAllMovieDB()
    {
        ArrayList<MovieDownLoadTask> movieList = new ArrayList<MovieDownLoadTask>();
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // With no selection, all rows come back in SQLite's order; an empty table gives an empty
        // list.
        Cursor resultCursor = database.query(MainDbSqliteHelper.TABLE_MOVIEDOWNDLE_HISTORY,
                new String[]{"movieId","moviename","imageurl","moviestate","movieprogress","movieUrl"},
                null,
                null,
                null,
                null,
                null);
        if(resultCursor.getCount() > 0)
        {
            while (resultCursor.moveToNext())
            {
                MovieDownLoadTask movieDownLoadTask = new MovieDownLoadTask();
                movieDownLoadTask.setMovieId(resultCursor.getString(0));
                movieDownLoadTask.setName(resultCursor.getString(1));
                movieDownLoadTask.setImageUrl(resultCursor.getString(2));
                movieDownLoadTask.setState(resultCursor.getString(3));
                movieDownLoadTask.setProgress(resultCursor.getInt(4));
                movieDownLoadTask.setMovieUrl(resultCursor.getString(5));
                movieList.add(movieDownLoadTask);
            }

            resultCursor.close();
        }
        dbHelper.close();
        database.close();
        return movieList;
    }

    public void  delMovieDB(ArrayList<MovieDownLoadTask> delList)
    {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // One delete per task, matched by movieId. Ids not in the table delete nothing, and an
        // empty list only opens and closes the database.
        for(int i = 0;i<delList.size();i++)
        {
           String movieId = delList.get(i).getMovieId();
           database.delete(MainDbSqliteHelper.TABLE_MOVIEDOWNDLE_HISTORY,
                   "movieId" +"=?",
                   new String[]{movieId});
        }
        dbHelper.close();
        database.close();
    }
}
