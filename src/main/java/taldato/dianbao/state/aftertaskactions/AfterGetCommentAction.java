/*
 * Stores the comments the server returns for one word. The reply string is parsed as JSON, and
 * each entry of its comment array is built into a word comment tagged with the reply's word id and
 * this action's comment type. Only when every entry parses are that word's stored comments of that
 * type cleared and then re-added from the list. The outcome goes back to the caller as a boolean
 * under "result" in the returned bundle.
 */
package taldato.dianbao.state.aftertaskactions;

import android.os.Bundle;

import taldato.dianbao.db.WordCommentDataSource;
import taldato.dianbao.taldato.DianbaoApplication;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AfterGetCommentAction implements AfterTaskActionInterface {
    /**
     * Handed, together with the word id, to every comment built from the reply and to the clear
     * call below.
     */
    int commentType = 0;

    public AfterGetCommentAction(int commentType) {
        this.commentType = commentType;
    }

    @Override
    public Bundle performAction(String strResult) {
        Bundle bundle = new Bundle();

        boolean fResult = false;

        int wordId = 0;

        ArrayList<WordCommentDataSource.WordComment> commentList = new ArrayList<WordCommentDataSource.WordComment>();

        // A null reply skips parsing and leaves fResult false, so nothing is written and the
        // bundle reports failure.
        if (strResult != null) {
            JSONObject js = null;
            try {
                js = new JSONObject(strResult);
                if (js == null) {
                    fResult = false;
                } else {
                    // getBoolean throws JSONException when "result" is missing or not a boolean,
                    // and the catch below turns that into a false result.
                    fResult = js.getBoolean("result");
                }

                /*
                    The Json Format returned by server:
                    {
                        "wordId": 1234,
                        "visibleWordCommentList": [...],

                        "result": true
                    }
                 */


                if (fResult) {
                    wordId = js.getInt("wordId");
                    JSONArray jsonCommentList = js.getJSONArray("visibleWordCommentList");

                    // Comments are collected in a local list rather than stored as they are
                    // parsed. A JSONException or ParseException on any entry therefore reaches the
                    // catch before anything is cleared or added.
                    for (int i = 0; i < jsonCommentList.length(); i++) {
                        WordCommentDataSource.WordComment wordComment =
                                WordCommentDataSource.WordComment
                                        .CreateFromJson(jsonCommentList.getJSONObject(i), wordId, commentType);
                        commentList.add(wordComment);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                fResult = false;
            } catch (ParseException e) {
                e.printStackTrace();
                fResult = false;
            }
        }

        if (fResult) {
            // Clearing comes before adding, so the stored comments for this word and type become
            // exactly those in the reply. An empty array still runs the clear, with nothing added
            // after it.
            DianbaoApplication.wordCommentDataSource.ClearComments(wordId, commentType);

            for (int i = 0; i < commentList.size(); i++) {
                DianbaoApplication.wordCommentDataSource.AddComment(commentList.get(i));
            }
        }

        bundle.putBoolean("result", fResult);

        return bundle;
    }
}
